/*
 * Lists stored readings grouped by day in an expandable list, and lets the user clear the table or
 * export it as CSV. onResume rebuilds the list each time the screen is shown. After a clear,
 * readDbToList runs again so the view matches the now empty table. Each database method opens its
 * own ReadingsDbHelper and closes it before returning.
 */
package uk.tallatia.heartratelogger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import uk.tallatia.heartratelogger.ReadingsContract.ReadingsEntry;

// The class is for the expandablelistview for showing the stored readings.
public class ShowReadings extends AppCompatActivity {
    /**
     * The same name is used to write the file under getFilesDir and to build the shared content
     * URI, so the two always agree.
     */
    static String CSV_FILENAME="heartratelogger.csv";

    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showdb);

        // This is the clear local DB button
        Button clearDbBtn = (Button) findViewById(R.id.button_cleardb);
        clearDbBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // We don't want this button to be triggered by accident, so let's do a confirm Yes/No dialog here.
                new AlertDialog.Builder(ShowReadings.this)
                        .setTitle("Clear Readings")
                        .setMessage("Are you sure you want to delete the readings from the local database? (This won't remove them from Google Fit)")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            // This runs only on Yes, and the list is rebuilt after the deletion so
                            // it shows no groups.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                clearDb();
                                readDbToList();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            }
        });

        // This is the export button.
        Button exportDbBtn = (Button) findViewById(R.id.button_exportdb);
        exportDbBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exportDb();
            }
        });
    }

    // This builds the listview of readings from the local database.
    void readDbToList() {
        android.util.Log.e("readList", "Starting readDbToList()");
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.listview1);

        // listHeaders keeps the day strings in display order, and childrenLists maps each day
        // string to that day's readings.
        ArrayList<String> listHeaders = new ArrayList<>();
        HashMap<String, ArrayList<Reading>> childrenLists = new HashMap<>();

        ReadingsDbHelper db_helper = new ReadingsDbHelper(getApplicationContext());
        SQLiteDatabase db = db_helper.getReadableDatabase();
        ArrayList<Reading> tempList = null;
        String lastDate = null;

        // Rows come newest first, so days appear from the most recent back and readings within a
        // day run from latest to earliest.
        Cursor cursor = db.rawQuery("SELECT * FROM readings ORDER BY time DESC", null);

        while (cursor.moveToNext()) {
            long time = cursor.getLong(cursor.getColumnIndexOrThrow(ReadingsEntry.COLUMN_NAME_TIME));
            int reading = cursor.getInt(cursor.getColumnIndexOrThrow(ReadingsEntry.COLUMN_NAME_READING));
            // Times are stored in seconds. The day key comes from the default time zone, so the
            // same rows can group differently on a device set to another zone.
            Date timeDate = new Date(time * 1000);
            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
            String headerString = dateFormat.format(timeDate);
            android.util.Log.e("readList", "headerString: "+headerString+", lastHeader: "+lastDate);
            // The grouping relies on the sorted rows: each day's rows are contiguous, so a day
            // string gets only one header. For rows on day B, B, then day A, the headers become
            // [B, A], with B holding two readings.
            if (lastDate==null || !lastDate.equals(headerString)) {
                // New day begun - put the most recent tempList in to childrenList under the existing lastDate, and create a new tempList array for readings on the new day.
                if (lastDate!=null) {
                    android.util.Log.d("readList", "adding readings to header");
                    childrenLists.put(lastDate, tempList);
                }
                android.util.Log.d("readList", "Creating new header, tempReadings, and lastHeader");
                listHeaders.add(headerString);
                tempList=new ArrayList<>();
                lastDate=headerString;
            }
            // tempList is never null here, because the first row always enters the branch above
            // and creates it.
            tempList.add(new Reading(time, reading));
        }
        cursor.close();
        // Now we've finished reading the database in we put the last tempList into the child list children.
        if (lastDate!=null)
            childrenLists.put(lastDate, tempList);

        // With no rows, both collections stay empty and the adapter shows nothing.
        ExpandableReadingAdapter adapter=new ExpandableReadingAdapter(this, listHeaders, childrenLists);
        listView.setAdapter(adapter);

        db.close();
        db_helper.close();
    }

    // Clears the local database.
    void clearDb() {
        ReadingsDbHelper db_helper = new ReadingsDbHelper(getApplicationContext());
        SQLiteDatabase db = db_helper.getReadableDatabase();
        // Removes every row but keeps the table.
        db.execSQL("DELETE FROM readings");
        db.close();
        db_helper.close();
    }

    // Exports database to a CSV file and offers it for sharing.
    void exportDb() {
        ReadingsDbHelper db_helper = new ReadingsDbHelper(getApplicationContext());
        SQLiteDatabase db = db_helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM readings ORDER BY time DESC", null);

        try {
            // MODE_PRIVATE replaces any earlier export, so the file holds only this run's rows.
            FileOutputStream fos = openFileOutput(CSV_FILENAME, Context.MODE_PRIVATE);
            PrintStream ps = new PrintStream(fos);
            ps.printf("Time,Reading\n");

            while (cursor.moveToNext()) {
                long time = cursor.getLong(cursor.getColumnIndexOrThrow(ReadingsEntry.COLUMN_NAME_TIME));
                int reading = cursor.getInt(cursor.getColumnIndexOrThrow(ReadingsEntry.COLUMN_NAME_READING));
                // Time is written as raw seconds, not formatted. A row with reading 72 gives its
                // seconds value, a comma, then 72.
                ps.printf("%d,%d\n", time, reading);
            }
            ps.flush();
            ps.close();
            fos.close();
            cursor.close();
        } catch (IOException e) {
            // After an IOException the stack trace is printed, and the method goes on to close the
            // database and share the file.
            e.printStackTrace();
        }
        db.close();
        db_helper.close();

        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(this, "uk.tallatia.heartratelogger.fileprovider", new File(getFilesDir(), CSV_FILENAME));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard type lets any app that accepts a sent stream appear in the chooser.
        shareIntent.setType("*/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Readings exported from Heart Monitor");
        startActivity(Intent.createChooser(shareIntent, null));
    }

    protected void onResume() {
        super.onResume();

        // The list is built here rather than in onCreate, so it is refreshed whenever the activity
        // returns to the foreground.
        readDbToList();
    }
}
