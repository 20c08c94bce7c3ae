/*
 * Persists download pieces as rows of the Resource table and maps them to and from DownloadItem
 * objects. Each public method opens its own database handle and closes it in a finally block, so
 * no connection is held between calls. A row is identified by appid, filename, name and sequence
 * together, and the two mark methods use all four to flip the completed flag.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.utils.DebugLog;

import java.io.IOException;
import java.util.ArrayList;

// 이거 수정하면 update db override 부분도 같이 수정해야함
public final class ResourceStore {
	private SQLiteOpenHelper dbHelper;
	
	private static ArrayList<DownloadItem> downloadItems = new ArrayList<DownloadItem>();
	public ResourceStore(Context context) {
		this.dbHelper = new ResourceDbHelper(context);
	}
	
	/**
	 * Reads columns by position, so it relies on the column order in ResourceDbHelper's CREATE
	 * TABLE: completed is index 8 and joincrc index 9. A row without a joincrc column, or with a
	 * NULL joincrc, gets -1.
	 */
	static DownloadItem fromCursor(Cursor cursor) {
		// getColumnIndex returns -1 when the result set has no joincrc column, which selects the
		// fallback branch.
		if(cursor.getColumnIndex("joincrc")!=-1) {
			DebugLog.logDebug("joincrc is ok");
			// The constructor takes joinCrc before completed, the reverse of their column order.
			return new DownloadItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
					cursor.getFloat(6), cursor.getLong(7), cursor.isNull(9) ? -1 : cursor.getInt(9), cursor.getInt(8) != 0);
		}else {
			DebugLog.logDebug("joincrc is no");
			return new DownloadItem(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
					cursor.getFloat(6), cursor.getLong(7), -1, cursor.getInt(8) != 0);
		}
	}
	
	public final void insert(DownloadItem downloadItem) throws IOException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		try {
			ContentValues values = new ContentValues();
			values.put("appid", downloadItem.appId);
			values.put("filename", downloadItem.fileName);
			values.put("name", downloadItem.name);
			values.put("sequence", downloadItem.sequence);
			values.put("size", downloadItem.size);
			values.put("crc", downloadItem.crc);
			values.put("version", downloadItem.version);
			values.put("totalsize", downloadItem.totalSize);
			// A joinCrc of -1 leaves the column NULL, and fromCursor turns NULL back into -1.
			if(downloadItem.joinCrc!=-1) {
				values.put("joincrc", downloadItem.joinCrc);
				DebugLog.logDebug("joincrc insert value="+downloadItem.joinCrc);
			}
			// SQLite has no boolean type, so the flag is stored as 1 or 0.
			values.put("completed", downloadItem.completed ? 1 : 0);			
			db.insert("Resource", null, values);
		} finally {
			db.close();
		}
	}
	
	public final void deleteByAppId(String appId) throws IOException {
		DebugLog.logDebug(appId);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// String.valueOf turns a null appId into the text "null", so the query never matches
			// rows whose appid is SQL NULL.
			db.delete("Resource", "appid = ?", new String[] { String.valueOf(appId) });
		} finally {
			db.close();			
		}
	}
	
	/**
	 * Returns DownloadItem objects. The list is empty, not null, when no row matches.
	 */
	public final ArrayList queryByAppId(String appId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			ArrayList downloadItems = new ArrayList();
			// Sorting by name and then sequence groups each file's pieces in sequence order, for
			// example name a at 0 and 1 before name b at 0.
			cursor = db.rawQuery("SELECT * FROM Resource WHERE appid = ? ORDER BY name, sequence", new String[] { String.valueOf(appId) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					downloadItems.add(fromCursor(cursor));
				}
			}			
			return downloadItems;
		} finally {
			if(cursor!=null){
				cursor.close();
			}
			db.close();
		}
	}
	
	public final void markCompleted(DownloadItem downloadItem) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("completed", 1);
			// The sequence is an int joined straight into the clause, while the three text keys
			// are bound as arguments. An item with no matching row changes nothing.
			db.update("Resource", values,
					"appid = ? AND filename = ? AND name = ? AND sequence = " + downloadItem.sequence,
					new String[] { String.valueOf(downloadItem.appId), String.valueOf(downloadItem.fileName), String.valueOf(downloadItem.name) });
		} finally {
			db.close();
		}
	}
	
	public final void markIncomplete(DownloadItem downloadItem) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("completed", 0);
			// This uses the same four-part row key as markCompleted and only writes 0 instead of
			// 1.
			db.update("Resource", values,
					"appid = ? AND filename = ? AND name = ? AND sequence = " + downloadItem.sequence,
					new String[] { String.valueOf(downloadItem.appId), String.valueOf(downloadItem.fileName), String.valueOf(downloadItem.name) });
		} finally {
			db.close();
		}
	}
}
