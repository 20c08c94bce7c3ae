/*
 * Owns the SQLite file exdata.db at schema version 9. It holds one ExtraData table whose columns
 * come from the Column enum, and it builds SELECT statements for that table as plain strings. A
 * single shared instance is created lazily by getInstance. onCreate emits one column per enum
 * constant in declaration order. onUpgrade adds the two newest columns when moving from 8 to 9,
 * and otherwise drops and recreates the table, losing stored rows.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.utils.DebugLog;

public final class ExtraDataDbHelper extends SQLiteOpenHelper {
    private static ExtraDataDbHelper instance = null;

    /**
     * Declaration order becomes column order in CREATE TABLE. columnType 1 maps to TEXT and any
     * other value to INTEGER. Only APP_ID, built through the no-argument constructor, is the
     * primary key, named appid.
     */
    enum Column {
        APP_ID,
        PACKAGE_NAME("packageName", 1),
        VERSION("version", 2),
        GPU("gpu", 1),
        BASE_URL("baseUrl", 1),
        TITLE("title", 1),
        TITLE_KANA("title_kana", 1),
        SIZE("size", 2),
        IS_SMALL("isSmall", 2),
        COMPLETED("completed", 2),
        IS_SAVED_EXTERNAL("isSavedExternal", 2),
        EXTERNAL_URI("externalUri", 1);

        String columnName;
        int columnType;
        boolean primaryKey;

        Column(final String columnName, final int columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }

        Column() {
            this.columnName = "appid";
            this.columnType = 1;
            this.primaryKey = true;
        }
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder("CREATE TABLE ExtraData (");
        for (Column column : Column.values()) {
            sb.append(column.columnName);
            sb.append(" ");
            sb.append(column.columnType == 1 ? "TEXT" : "INTEGER");
            if (column.primaryKey) sb.append(" PRIMARY KEY");
            // A comma follows every column but the last, so the statement reads "CREATE TABLE
            // ExtraData (appid TEXT PRIMARY KEY,packageName TEXT,version INTEGER,...,externalUri
            // TEXT);".
            if (column.ordinal() < Column.values().length - 1) sb.append(",");
        }
        sb.append(");");
        db.execSQL(sb.toString());
    }

    private ExtraDataDbHelper(final Context context) {
        super(context, "exdata.db", null, 9);
    }

    /**
     * The context passed on the first call is kept for every later call. synchronized makes
     * concurrent first calls share one instance.
     */
    public static synchronized ExtraDataDbHelper getInstance(final Context context) {
        if (instance == null) {
            instance = new ExtraDataDbHelper(context);
        }
        return instance;
    }

    /**
     * A null appId gives no WHERE clause at all. For example, ("42", TITLE) traces to "SELECT
     * title FROM ExtraData WHERE appid = '42'".
     */
    public static String buildSelectByAppId(final String appId, final Column... columns) {
        if (appId == null) {
            return buildSelectSql(columns, null, null, null);
        }
        return buildSelectSql(columns, new Column[]{Column.APP_ID}, new String[]{appId}, null);
    }

    /**
     * An empty columns array selects "*". Columns are joined by commas and conditions by AND.
     * Values are trimmed before quoting.
     */
    public static String buildSelectSql(final Column[] columns, final Column[] whereColumns, final String[] whereValues, final Column orderBy) {
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        String columnPart = (columns.length < 1) ? "* " : "";
        if (columnPart.length() <= 0) {
            final StringBuilder columnList = new StringBuilder();
            for (Column col : columns) {
                if (columnList.length() > 0) columnList.append(", ");
                columnList.append(col.columnName);
            }
            columnPart = columnList.append(" ").toString();
        }
        sb.append(columnPart);
        sb.append("FROM ExtraData");
        if (whereValues != null && whereValues.length > 0) {
            sb.append(" WHERE ");
            // Columns and values are paired by index, and extra entries in the longer array are
            // ignored. whereColumns must be non-null whenever whereValues is non-empty.
            final int min = Math.min(whereColumns.length, whereValues.length);
            for (int i = 0; i < min; i++) {
                sb.append(whereColumns[i].columnName);
                sb.append(" = '");
                // クォートをエスケープして SQL インジェクションを防ぐ
                sb.append(whereValues[i].trim().replace("'", "''"));
                sb.append("'");
                if (i != min - 1) sb.append(" AND ");
            }
        }
        if (orderBy != null) {
            sb.append(" ORDER BY ").append(orderBy.columnName);
        }
        return sb.toString();
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        DebugLog.logDebug("database upgrade!");
        // Only the step from 8 to 9 migrates in place. The new isSavedExternal column is filled
        // with 1 for existing rows, and externalUri is left null.
        if (oldVersion != 8 || newVersion != 9) {
            db.execSQL("DROP TABLE IF EXISTS ExtraData");
            this.onCreate(db);
            return;
        }
        db.execSQL("ALTER TABLE ExtraData ADD COLUMN isSavedExternal INTEGER DEFAULT 1;");
        db.execSQL("ALTER TABLE ExtraData ADD COLUMN externalUri TEXT;");
    }
}
