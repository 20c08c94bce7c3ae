/*
 * Creates and versions the SQLite file resource.db, which holds the single Resource table that
 * ResourceStore reads and writes.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.utils.DebugLog;

final class ResourceDbHelper extends SQLiteOpenHelper {
	ResourceDbHelper(Context context) {
		// Raising this version number makes Android call onUpgrade on existing databases.
		super(context, "resource.db", null, 5);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// The column order here matters because ResourceStore.fromCursor reads columns by
		// position.
		db.execSQL("CREATE TABLE Resource (appid TEXT,filename TEXT,name TEXT,sequence INTEGER,size INTEGER,crc INTEGER,version FLOAT,totalsize LONG,completed INTEGER,joincrc INTEGER);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		DebugLog.logDebug("onUpgrade!! oldVersion="+oldVersion+"newVersion="+newVersion);
		// Only the step from 4 to 5 keeps existing rows, by adding the joincrc column. Any other
		// version change drops the table and recreates it empty.
		if(oldVersion==4 && newVersion==5) {
			db.execSQL("ALTER TABLE Resource ADD COLUMN joincrc INTEGER ;");
		}else {			
			db.execSQL("DROP TABLE IF EXISTS Resource");
			// This must stay identical to the statement in onCreate.
			db.execSQL("CREATE TABLE Resource (appid TEXT,filename TEXT,name TEXT,sequence INTEGER,size INTEGER,crc INTEGER,version FLOAT,totalsize LONG,completed INTEGER,joincrc INTEGER);");
		}
	}
}
