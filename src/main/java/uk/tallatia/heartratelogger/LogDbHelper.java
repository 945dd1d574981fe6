/*
 * Creates and versions the SQLite database that holds log entries, status rows and the last
 * reading, each stamped with an integer time. SQLiteOpenHelper calls onCreate for a new file, and
 * calls onUpgrade or onDowngrade when the file's version differs from DATABASE_VERSION. Both of
 * those paths drop all three tables and rebuild them, so a version change in either direction
 * discards every stored row.
 */
package uk.tallatia.heartratelogger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "Log.db";

    private static final String SQL_CREATE_LOG =
            "CREATE TABLE log (time INTEGER, entry TEXT)";
    private static final String SQL_CREATE_STATUS =
            "CREATE TABLE status (time INTEGER, status TEXT)";
    /**
     * MainActivity reads this table by column position, time first and value second, so the column
     * order here must not change.
     */
    private static final String SQL_CREATE_LASTREADING =
            "CREATE TABLE lastReading (time INTEGER, value INTEGER)";

    private static final String SQL_DELETE_LOG =
            "DROP TABLE IF EXISTS log";
    private static final String SQL_DELETE_STATUS =
            "DROP TABLE IF EXISTS status";
    private static final String SQL_DELETE_LASTREADING =
            "DROP TABLE IF EXISTS lastReading";

    public LogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Create the database schema
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_LOG);
        db.execSQL(SQL_CREATE_STATUS);
        db.execSQL(SQL_CREATE_LASTREADING);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If upgraded delete the table and start over
        db.execSQL(SQL_DELETE_LOG);
        db.execSQL(SQL_DELETE_STATUS);
        db.execSQL(SQL_DELETE_LASTREADING);
        onCreate(db);
    }

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
