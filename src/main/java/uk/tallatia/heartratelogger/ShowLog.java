package uk.tallatia.heartratelogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;

// This class is for the list view for showing the log.
public class ShowLog extends AppCompatActivity {
    private static final String SHARED_PREFS = "heartratesettings";

    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showlog);

        // Here we're getting stuff from the shared preferences
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        // We then set the log switch to enabled or not depending on what's in SharedPrefs.
        final Switch logSwitch = (Switch)findViewById(R.id.switch_log);
        // Logging defaults to off when the preference has never been written.
        logSwitch.setChecked(prefs.getBoolean("logEnabled", false));
        // This is a listener on the switch that enables or disables the log in SharedPrefs
        logSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("logEnabled", isChecked);
                // apply() writes asynchronously, so a reader elsewhere may briefly see the old
                // value.
                ed.apply();
            }
        });

        // Clears the log when the "Clear Log" button is tapped.
        Button clearLogBtn = (Button) findViewById(R.id.button_clearlog);
        clearLogBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearLog();
            }
        });

    }

    // This reads the log database table and builds it into a listview
    public void readLogToList() {
        ListView listView = (ListView) findViewById(R.id.listview1);

        ArrayList<LogEntry> logList = new ArrayList<>();
        LogDbHelper db_helper = new LogDbHelper(getApplicationContext());
        SQLiteDatabase db = db_helper.getReadableDatabase();
        // Rows are read by position: column 0 as time in seconds and column 1 as the message, so
        // the log table's column order must stay that way.
        Cursor cursor = db.rawQuery("SELECT * FROM log ORDER BY time", null);

        while (cursor.moveToNext()) {
            long time = cursor.getLong(0);
            String message = cursor.getString(1);
            logList.add(new LogEntry(time, message));
        }
        cursor.close();

        LogEntryAdapter adapter = new LogEntryAdapter(this, logList);
        listView.setAdapter(adapter);

        // The database is closed only after the adapter has copied every row into logList, so the
        // list does not depend on the cursor.
        db.close();
        db_helper.close();
    }

    // Deletes the entire log.
    public void clearLog() {
        LogDbHelper db_helper = new LogDbHelper(getApplicationContext());
        SQLiteDatabase db = db_helper.getWritableDatabase();
        db.execSQL("DELETE FROM log");
        db.close();
        db_helper.close();
        // Reloading after the delete makes the list show the now-empty table straight away.
        readLogToList();
    }

    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up entries written while the screen was hidden.
        readLogToList();
    }
}
