/*
 * Keeps a queue of statistics request strings in SQLite. addData inserts a row marked UNSEND,
 * query reads back every UNSEND row as a DBModel with its id, updateStatues or updateAllDate move
 * rows to SENDING, and deleteData removes a sent row, optionally copying it into the send table.
 * One shared instance owns a single writable database, and most of its public methods are
 * synchronized on that instance. Database failures are printed rather than thrown, so a failed
 * write leaves the tables as they were and the caller is not told.
 */
package com.snail.statistics.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.snail.statistics.SnailStatistics;
import com.snail.statistics.model.DBModel;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    // helper
    private DBHelper helper;
    // db object
    private SQLiteDatabase db;
    // db manager
    private static DBManager instance;

    /**
     * Schema shared with DBHelper: the queue table has an auto-increment _ID, the stored string
     * and a status integer, while the send table has only the id and the string.
     */
    interface StatistiscTableData {
        // table
        String TABLE_NAME = "statistics";
        // table
        String TABLE_SEND = "sendstatistics";
        // column
        String SEND_URL = "sendurl";
        // column
        String STATUEDS = "statues";
        // create table sql
        String TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + SEND_URL + " TEXT NOT NULL," + STATUEDS
                + " INTEGER)";
        // create table sql
        String TABLE_SEND_SQL = "CREATE TABLE " + TABLE_SEND + " (" + BaseColumns._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT," + SEND_URL + " TEXT NOT NULL)";
    }

    /**
     * Statuses are stored as ordinals, so UNSEND is 0 and SENDING is 1; reordering or inserting
     * constants changes the meaning of rows already saved.
     */
    public enum DataStatues {
        UNSEND, SENDING;
    }

    /**
     * get instance method
     */
    public synchronized static DBManager getInstancs(Context context) {
        // if db have been closed , new instance again
        if (instance == null || !instance.isDBOpen()) {
            // A new manager is also built when the previous database is no longer open; if opening
            // keeps failing, db stays null and every later call builds and retries again.
            instance = new DBManager(context);
        }

        return instance;
    }

    /**
     * constractor
     */
    private DBManager(Context context) {
        helper = new DBHelper(context);

        // On failure db stays null; the data methods then hit a NullPointerException inside their
        // own try blocks and do nothing, and query returns an empty list.
        try {
            // open db
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * insert data
     */
    public synchronized void addData(DBModel model) {
        addData(model, StatistiscTableData.TABLE_NAME);
    }

    /**
     * insert success send data
     */
    public synchronized void addSuccessData(DBModel model) {
        // not save
        if (!SnailStatistics.sSaveSendData) {
            // When saving of sent data is switched off, nothing is written to the send table.
            return;
        }
        addData(model, StatistiscTableData.TABLE_SEND);
    }

    /**
     * insert data to db
     */
    private void addData(DBModel model, String table) {
        try {
            ContentValues cv = new ContentValues();
            // The full stored string is kept, including any "-" POST marker or user-agent prefix,
            // so DBModel can rebuild the request when it is read back.
            cv.put(StatistiscTableData.SEND_URL, model.getsaveUrl());

            // Only the queue table has a status column, so the UNSEND marker is added just there;
            // the send table gets the string alone.
            if (table.equals(StatistiscTableData.TABLE_NAME)) {
                cv.put(StatistiscTableData.STATUEDS, DataStatues.UNSEND.ordinal());
            }

            db.insert(table, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * delete success send data,after delete the data ,then insert to send table
     */
    public synchronized void deleteData(DBModel model) {
        try {
            int row = db.delete(StatistiscTableData.TABLE_NAME, BaseColumns._ID + "=?",
                    new String[] {
                        String.valueOf(model.getId())
                    });

            // data deleted, so save it to send table if enabled
            if (row > 0 && SnailStatistics.sSaveSendData) {
                addData(model, StatistiscTableData.TABLE_SEND);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * update data
     */
    public synchronized void updateStatues(int dataID, DataStatues statues) {
        try {
            ContentValues cv = new ContentValues();
            cv.put(StatistiscTableData.STATUEDS, statues.ordinal());

            db.update(StatistiscTableData.TABLE_NAME, cv, BaseColumns._ID + " = ?",
                    new String[] {
                        String.valueOf(dataID)
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mark all unsent data as sending
     */
    public synchronized void updateAllDate() {
        try {
            ContentValues cv = new ContentValues();
            cv.put(StatistiscTableData.STATUEDS, DataStatues.SENDING.ordinal());

            // Only rows still at UNSEND change, so rows already SENDING are left as they are and a
            // second call finds nothing to update.
            db.update(StatistiscTableData.TABLE_NAME, cv, StatistiscTableData.STATUEDS + " = ?",
                    new String[] {
                        String.valueOf(DataStatues.UNSEND.ordinal())
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * query all data
     */
    public synchronized List<DBModel> query() {
        List<DBModel> datas = new ArrayList<DBModel>();
        Cursor c;
        try {
            // Rows at SENDING are skipped, so a row is returned again only after its status is set
            // back to UNSEND.
            c = db.rawQuery("SELECT * FROM " + StatistiscTableData.TABLE_NAME + " where "
                            + StatistiscTableData.STATUEDS + " = " + DataStatues.UNSEND.ordinal(),
                    null);

            while (c.moveToNext()) {
                String url = c.getString(c.getColumnIndexOrThrow(StatistiscTableData.SEND_URL));

                DBModel item = new DBModel(url);
                // The row id is copied into the model so deleteData and updateStatues can address
                // this exact row later.
                item.setId(c.getInt(c.getColumnIndexOrThrow(BaseColumns._ID)));

                datas.add(item);
            }

            if (c != null) {
                c.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return datas;
    }

    /**
     * the db is open ,return true
     */
    public boolean isDBOpen() {
        // A null db means the constructor could not open the database.
        if (db == null) {
            return false;
        } else {
            return db.isOpen();
        }
    }
}
