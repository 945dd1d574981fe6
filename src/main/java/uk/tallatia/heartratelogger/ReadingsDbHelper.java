/*
 * Creates and opens Readings.db, whose single table stores one time and one reading per row.
 * SQLiteOpenHelper calls onCreate when the file is new, and calls onUpgrade or onDowngrade when
 * DATABASE_VERSION differs from the stored version.
 */
package uk.tallatia.heartratelogger;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// This class adapts the ReadingsContract class for use with the local SQLite database
public class ReadingsDbHelper extends SQLiteOpenHelper {
    private static final String SQL_CREATE_READINGS="CREATE TABLE readings (time INTEGER,reading INTEGER)";
    private static final String SQL_DELETE_READINGS="DROP TABLE IF EXISTS readings";

    public static final String DATABASE_NAME="Readings.db";
    public static final int DATABASE_VERSION=1;

    public ReadingsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_READINGS);
    }
    /**
     * Drops and recreates the table, so any version change, up or down, deletes every stored
     * reading.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SQL_DELETE_READINGS);
        onCreate(db);
    }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
