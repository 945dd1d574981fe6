/*
 * Holds the table and column names for the readings table, which other classes use to look up
 * cursor columns.
 */
package uk.tallatia.heartratelogger;

import android.provider.BaseColumns;

// This class holds static variables for the actual contents of the database.
public final class ReadingsContract {
    /**
     * The constructor is private so the class serves only as a holder of constants.
     */
    private ReadingsContract() {
    }

    public static class ReadingsEntry implements BaseColumns {
        public static final String TABLE_NAME = "readings";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_READING = "reading";
    }

    /**
     * This builds the same two INTEGER columns as the literal statement in ReadingsDbHelper.
     */
    private static final String SQL_CREATE_READINGS=
            "CREATE TABLE " + ReadingsEntry.TABLE_NAME + " ("+
                ReadingsEntry.COLUMN_NAME_TIME+" INTEGER,"+
                ReadingsEntry.COLUMN_NAME_READING + " INTEGER)";
    private static final String SQL_DELETE_READINGS=
            "DROP TABLE IF EXISTS "+ ReadingsEntry.TABLE_NAME;


}
