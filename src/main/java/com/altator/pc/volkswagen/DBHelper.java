/*
 * Opens the app's SQLite database and creates the key/value Setter table on first use. It offers
 * thin helpers for statements, raw queries and a count check. One shared instance comes from
 * getInstance.
 */
package com.altator.pc.volkswagen;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    static final String DBName = "ALTATOR_DZ_MM.db";
    static final int ver = 1;

    /**
     * The key is declared NVARCHAR(64), a length SQLite does not enforce. Nothing makes key
     * unique, so uniqueness rests on callers checking Exist before they insert.
     */
    static final String SqlCreate_Jit_Setter = "CREATE TABLE IF NOT EXISTS [Setter] ([id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,[key] NVARCHAR(64)  NOT NULL,[value] NVARCHAR(8000) NULL)";

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private static DBHelper mInstance;

    public static synchronized DBHelper getInstance(Context context) {

        if (mInstance == null) {
            mInstance = new DBHelper(context);
        }
        return mInstance;
    }

    public static synchronized void destoryInstance() {
        if (mInstance != null) {
            mInstance.close();
        }
    }

    /**
     *  Constructor
     * @param context
     */
    public DBHelper(Context context) {
        // The name and version are fixed, so every caller shares one database file.
        super(context.getApplicationContext(), DBName, null, ver);
    }

    /**
     * Synchronized on this helper, so writes through the shared instance run one at a time.
     */
    public synchronized void Exec(String sql, Object[] objs) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql, objs);
    }

    public synchronized void Exec(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor Select(String sql, String[] objs) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, objs);
        return c;
    }

    public Cursor Select(String sql) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        return c;
    }

    /**
     * The query must return a column named n. The result is true when n in the last row is at
     * least 1. It is false when there are no rows, no cursor or any error.
     */
    public boolean Exist(String sql, String[] objs) {
        boolean s = false;
        Cursor c = null;
        try {
            c = Select(sql, objs);
            if (c != null) {
                int count = 0;
                while (c.moveToNext()) {
                    count = c.getInt(c.getColumnIndex("n"));
                }
                s = count >= 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                c.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return s;
    }

    public boolean Exist(String sql) {
        return Exist(sql, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL(SqlCreate_Jit_Setter);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
