/*
 * Keeps a local SQLite log of uploads, with one row per call to addUpload holding an upload id and
 * a success flag, and SQLite stamps each row with the local time. getUploads reads every row back
 * as UploadEntry objects, newest insert first. Both methods open the database through the
 * SQLiteOpenHelper getters, which run onCreate on first use and onUpgrade when DB_VERSION rises.
 */
package dk.alvivia.cirk.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import dk.alvivia.cirk.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class UploadDatabase extends SQLiteOpenHelper {

    private static final String TAG = UploadDatabase.class.getSimpleName();

    // All Static variables
    // Database Version
    private static final int DB_VERSION = 1;

    // Database Name
    private static final String DB_NAME = "upload_db";

    // Upload log table name
    private static final String UPLOAD_TABLE = "uploads";

    // Upload Table Columns names
    private static final String COL_ID = "_id";
    private static final String COL_UPLOAD_ID = "upload_id";
    private static final String COL_UPLOAD_DATETIME = "datetime";
    private static final String COL_UPLOAD_STATUS = "status";

    public UploadDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id as INTEGER PRIMARY KEY takes the SQLite rowid, so each insert gets the next id, and
        // the newest-first ordering in getUploads rests on that.
        String DATABASE_DEFINITION = "CREATE TABLE " + UPLOAD_TABLE + "("
                + COL_ID + " INTEGER PRIMARY KEY,"
                + COL_UPLOAD_ID + " TEXT,"
                + COL_UPLOAD_STATUS + " BOOLEAN,"
                + COL_UPLOAD_DATETIME + " TIMESTAMP DEFAULT (datetime('now','localtime')))";

        // Log.d in this app's Log writes nothing, so the statement is not recorded anywhere.
        Log.d(TAG, DATABASE_DEFINITION);
        db.execSQL(DATABASE_DEFINITION);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop table if it exists
        db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_TABLE);

        // Create tables again
        onCreate(db);
    }

    // Getting all uploadEntries
    public UploadEntry[] getUploads() {
        List<UploadEntry> entries = new ArrayList<>();

        // Select All Query
        String selectQuery = "SELECT * FROM " + UPLOAD_TABLE + " ORDER BY " + COL_ID + " DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // Row contains value then add them all to the list
        if (cursor.moveToFirst()) {
            do {
                int dbId = cursor.getInt(cursor.getColumnIndex(COL_ID));
                String uploadId = cursor.getString(cursor.getColumnIndex(COL_UPLOAD_ID));
                // addUpload stores the Boolean as 1 or 0, so status > 0 below turns 1 back into
                // true.
                int status = cursor.getInt(cursor.getColumnIndex(COL_UPLOAD_STATUS));
                String time = cursor.getString(cursor.getColumnIndex(COL_UPLOAD_DATETIME));

                Log.d(TAG, "Upload | DB_ID:" + dbId + " | ID:" + uploadId + " | Time:" + time + " | Status:" + status + " |");
                entries.add(new UploadEntry(uploadId, status > 0, time));
            } while (cursor.moveToNext());
        }

        cursor.close();
        // return uploadEntry list
        return entries.toArray(new UploadEntry[entries.size()]);
    }

    // Adding new uploadEntry
    public void addUpload(String uploadId, Boolean status) {
        // Content Values
        ContentValues values = new ContentValues();
        values.put(COL_UPLOAD_ID, uploadId);
        values.put(COL_UPLOAD_STATUS, status);

        // Inserting Row
        SQLiteDatabase db = this.getWritableDatabase();
        // The datetime column is not set here, so its default records the local time of this
        // insert, and getUploads reads it back as text.
        db.insert(UPLOAD_TABLE, null, values);
    }
}
