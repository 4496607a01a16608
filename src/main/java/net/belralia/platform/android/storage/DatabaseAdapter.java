/*
 * Wraps an Android SQLite database that holds one Session table, with an autoincrement integer id,
 * an integer type and a blob of data. The constructor only builds the SQLiteOpenHelper. open()
 * must be called before close(), because close() uses the database field that open() sets. The
 * helper creates the table on first use and, when the version changes, drops and recreates it, so
 * any stored rows are lost.
 */
package net.belralia.platform.android.storage;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseAdapter {

	private static final String DATABASE_NAME = "binu.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TBL_SESSION  = "Session";
    
    // table Session
    public static final String TBL_SESSION_ID   = "id";
    public static final String TBL_SESSION_TYPE   = "type";
    public static final String TBL_SESSION_DATA   = "data";
    
    /**
     * These indexes follow the column order of the CREATE TABLE (id 0, type 1, data 2), so they
     * match a cursor only when its projection lists the columns in that same order.
     */
    public static final int    TBL_SESSION_ID_IDX   = 0;
    public static final int    TBL_SESSION_TYPE_IDX   = 1;
    public static final int    TBL_SESSION_DATA_IDX   = 2;

    private SQLiteDatabase database;
    private final Context context;
    private DatabaseHelper databaseHelper;
    
    
    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name,
                              SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
		
        @Override
        public void onCreate(SQLiteDatabase db) {
            createSessionTable(db);
        }

        private void createSessionTable(SQLiteDatabase db){
            // Any failure while building or running the statement is printed and not rethrown, so
            // onCreate still returns normally.
            try {
                StringBuffer buff = new StringBuffer();
                buff .append("CREATE TABLE ").append(TBL_SESSION).append(" (");
                buff .append(TBL_SESSION_ID) .append(" integer primary key autoincrement,");
                buff .append(TBL_SESSION_TYPE) .append(" integer not null,");
                buff .append(TBL_SESSION_DATA) .append(" blob not null");
                buff .append(");");
				String sql = buff.toString();
				db.execSQL(sql);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("DatabaseAdapter", "Upgrading from version " + 
                              oldVersion + " to " +
                              newVersion);
        
            // The CREATE statement has no IF NOT EXISTS, so the old table must be dropped first or
            // the create would fail inside createSessionTable.
            db.execSQL("DROP TABLE IF EXISTS "+ TBL_SESSION);
            onCreate(db);
        }
    }
    
    public DatabaseAdapter(Context context) {
        this.context = context;
        this.databaseHelper = new DatabaseHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);             
    }
	
    public DatabaseAdapter open() throws SQLException {
        // The first call creates the database or upgrades it through onCreate or onUpgrade.
        // Returning this lets a caller chain the calls, as in new DatabaseAdapter(ctx).open().
        this.database = this.databaseHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // database is still null here if open() was never called.
        this.database.close();
    }
}
