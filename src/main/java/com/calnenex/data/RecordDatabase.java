/*
 * Keeps one row per SDK record in a single SQLite table, record, at schema version 1. Writes map
 * every RecordEntry field but id through values(), and reads fill entries by column position
 * through select(); both must stay in step with the CREATE TABLE statement. Every public method is
 * synchronized on the helper, and insert writes the row id back into the entry so later update and
 * delete calls can find the row.
 */
package com.calnenex.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The records the SDK has made, one row each, in SQLite.
 */
public final class RecordDatabase extends SQLiteOpenHelper {
    private static final String NAME = "osdk_records.db";
    /**
     * Order matters: select reads by position, so index 5 must stay state and index 12
     * lost_percent.
     */
    private static final String[] COLUMNS = {"id", "start_time", "user_id", "duration", "sample_count",
            "state", "status", "serial", "file_name", "sample_rate", "ecg_count", "abnormal_count", "lost_percent"};

    public RecordDatabase(Context context) {
        super(context, NAME, null, 1);
    }

    /** Keeps the database file in the given folder. */
    public RecordDatabase(Context context, String dirPath) {
        // The name carries the folder, so the file is opened at that path rather than by the bare
        // name.
        super(context, dirPath + File.separator + NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only state and status are INTEGER, matching RecordEntry's int fields; every other value
        // is TEXT. AUTOINCREMENT keeps ids of deleted rows from being handed out again.
        db.execSQL("CREATE TABLE record (id INTEGER PRIMARY KEY AUTOINCREMENT, start_time TEXT, user_id TEXT,"
                + " duration TEXT, sample_count TEXT, state INTEGER, status INTEGER, serial TEXT, file_name TEXT,"
                + " sample_rate TEXT, ecg_count TEXT, abnormal_count TEXT, lost_percent TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores a new row and gives the entry its id. */
    public synchronized RecordEntry insert(RecordEntry entry) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, in which case the
        // entry's id becomes "-1".
        entry.id = String.valueOf(getWritableDatabase().insert("record", null, values(entry)));
        return entry;
    }

    public synchronized void update(RecordEntry entry) {
        // Rewrites every column but id from the entry, matching the row by its id text.
        getWritableDatabase().update("record", values(entry), "id = ?", new String[] {entry.id});
    }

    public synchronized void delete(String id) {
        getWritableDatabase().delete("record", "id = ?", new String[] {id});
    }

    /** Every row, oldest first. */
    public synchronized ArrayList<RecordEntry> listAll() {
        return select(null, null);
    }

    public synchronized ArrayList<RecordEntry> listByUser(String userId) {
        return select("user_id = ?", new String[] {userId});
    }

    /** Rows the repair pass has work for: unfinished, finished but not exported, or to delete. */
    public synchronized ArrayList<RecordEntry> loadPending() {
        // With RecordEntry's codes: state 11 is still being written, state 12 with no ecg_count
        // has not been exported, and status 41 or 42 is due for deletion; a row at state 12 and
        // status 41 matches through the last term alone.
        return select("state = 11 OR (state = 12 AND ecg_count IS NULL) OR status >= 41", null);
    }

    /** Rows of one record file. */
    public synchronized ArrayList<RecordEntry> query(String fileName) {
        return select("file_name = ?", new String[] {fileName});
    }

    private ArrayList<RecordEntry> select(String where, String[] args) {
        ArrayList<RecordEntry> entries = new ArrayList<RecordEntry>();
        // Ordering by the autoincremented id returns rows in insertion order.
        Cursor cursor = getReadableDatabase().query("record", COLUMNS, where, args, null, null, "id");
        while (cursor.moveToNext()) {
            RecordEntry entry = new RecordEntry();
            entry.id = cursor.getString(0);
            entry.startTime = cursor.getString(1);
            entry.userId = cursor.getString(2);
            entry.duration = cursor.getString(3);
            entry.sampleCount = cursor.getString(4);
            entry.state = cursor.getInt(5);
            entry.status = cursor.getInt(6);
            entry.serial = cursor.getString(7);
            entry.fileName = cursor.getString(8);
            entry.sampleRate = cursor.getString(9);
            entry.ecgCount = cursor.getString(10);
            entry.abnormalCount = cursor.getString(11);
            entry.lostPercent = cursor.getString(12);
            entries.add(entry);
        }
        cursor.close();
        return entries;
    }

    private static ContentValues values(RecordEntry entry) {
        // id is left out, so insert gets a fresh id and update never changes it.
        ContentValues values = new ContentValues();
        values.put("start_time", entry.startTime);
        values.put("user_id", entry.userId);
        values.put("duration", entry.duration);
        values.put("sample_count", entry.sampleCount);
        values.put("state", entry.state);
        values.put("status", entry.status);
        values.put("serial", entry.serial);
        values.put("file_name", entry.fileName);
        values.put("sample_rate", entry.sampleRate);
        values.put("ecg_count", entry.ecgCount);
        values.put("abnormal_count", entry.abnormalCount);
        values.put("lost_percent", entry.lostPercent);
        return values;
    }
}
