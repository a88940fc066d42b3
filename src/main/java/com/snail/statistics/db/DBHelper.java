/*
 * Creates the SQLite file that holds queued statistics request strings and a second table of
 * strings already sent, using the table SQL kept in DBManager.
 */
package com.snail.statistics.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.snail.statistics.db.DBManager.StatistiscTableData;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "statistics.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StatistiscTableData.TABLE_SQL);
        db.execSQL(StatistiscTableData.TABLE_SEND_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade does no migration: it drops both tables, losing any queued rows, and rebuilds
        // them through onCreate.
        dropAll(db);
        onCreate(db);
    }


    /**
     * erase all table
     */
    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + StatistiscTableData.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + StatistiscTableData.TABLE_SEND);
    }

}
