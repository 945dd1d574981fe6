/*
 * Main screen of the heart rate logger. On creation it sets up banner and interstitial ads, checks
 * body sensor and Google Fit permissions, offers to open the battery optimisation settings, and
 * loads the saved interval and averaging switch. It then wires the buttons, shows the last stored
 * reading, and schedules the check alarm if none is pending. Settings live in the preferences file
 * named by SHARED_PREFS, which the snooze buttons, savePrefs, numRuns and the battery dialog all
 * write to. The run counter and the enableIAd flag together decide in onResume whether an
 * interstitial is shown.
 */
package uk.tallatia.heartratelogger;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before the first alarm scheduled at startup. 5000 ms places it five
     * seconds after the elapsed-realtime reading taken in onCreate.
     */
    private static final int PERIOD = 5000;
    private InterstitialAd mInterstitialAd;
    /**
     * Launch counter that numRuns loads from preferences and writes back; onResume compares it
     * with 25.
     */
    private int numRuns;
    Boolean haveFitPermission = false;
    Boolean haveBodyPermission = false;
    /**
     * Set true by the readings, log and privacy buttons before they open another screen, so the
     * next onResume may show an interstitial. It is cleared once an ad has been shown.
     */
    private Boolean enableIAd = false;

    /**
     * Passed to GoogleSignIn.requestPermissions; onActivityResult matches on it to know that the
     * Fit consent flow has returned.
     */
    private final static int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 13237;

    private static final String SHARED_PREFS = "heartratesettings";
    /**
     * Loaded from preferences in onCreate. The dialog's Don't ask button stores false under the
     * same key, so later launches skip the prompt.
     */
    private Boolean showBatteryWarning = true;
    /**
     * One listener serves all three buttons of the battery dialog and tells them apart by the
     * which value.
     */
    DialogInterface.OnClickListener batteryDialogClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    Intent intent = new Intent();
                    // Opens the system list of battery optimisation exemptions, where the user has
                    // to make the change.
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    MainActivity.this.startActivity(intent);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;

                case DialogInterface.BUTTON_NEUTRAL:
                    //Don't ask button clicked
                    SharedPreferences settings = getSharedPreferences(SHARED_PREFS ,Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("showBatteryWarning",false);
                    // The write is asynchronous and is read back only at the next onCreate, so the
                    // current session is unaffected.
                    editor.apply();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Context context = getApplicationContext();

        // Ads are initialised before any banner or interstitial is created or loaded.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The first interstitial is requested now, so one can be ready by the time onResume wants
        // to show it.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        mInterstitialAd.setAdListener(new AdListener()
                                      {
                                          @Override
                                          public void onAdClosed()
                                          {
                                              // After an ad closes, a new one is requested so that
                                              // a later onResume finds isLoaded true.
                                              mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                          }

                                          @Override
                                          public void onAdOpened()
                                          {
                                              // The next ad is also requested as soon as the
                                              // current one opens.
                                              mInterstitialAd.loadAd(new AdRequest.Builder().build());
                                          }
                                      }

        );

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Show the status of the Google fit connection and provide a button to connect / disconnect

        final TextView haveGoogleFit = (TextView) findViewById(R.id.textView);
        Button googleFitButton = (Button) findViewById(R.id.button_fit);

        // Asks for write access to heart rate and height. The Connect handler builds identical
        // options, so the check here and the later request cover the same data types.
        FitnessOptions fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_HEIGHT, FitnessOptions.ACCESS_WRITE)
                .build();

        int permissionBody = ContextCompat.checkSelfPermission(this, Manifest.permission.BODY_SENSORS);

        // If body sensor access is missing, it is requested with request code 1, and the answer
        // arrives in onRequestPermissionsResult.
        haveBodyPermission = permissionBody == PackageManager.PERMISSION_GRANTED;
        if(!haveBodyPermission) ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.BODY_SENSORS}, 1);

        // Fit counts as connected only while body sensor access is also held. Without that access
        // the Fit check is skipped and the screen offers Connect.
        if(haveBodyPermission)
            haveFitPermission = GoogleSignIn.hasPermissions(
                    GoogleSignIn.getLastSignedInAccount(this), fitnessOptions);
        else
            haveFitPermission = false;

        Log.d("Main",  "haveBody is " + haveBodyPermission + " haveFit is " + haveFitPermission);

        // The label and action are fixed here from the startup state. onActivityResult switches
        // them to the connected form once consent succeeds.
        if(!haveFitPermission) {
            haveGoogleFit.setText("Google fit is not connected");
            googleFitButton.setText("Connect");
            googleFitButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The permission must be requested before we sign on

                        haveBodyPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.BODY_SENSORS)
                                == PackageManager.PERMISSION_GRANTED;

                        // With body sensor access, the Fit consent screen is launched, and its
                        // outcome comes back through onActivityResult with
                        // GOOGLE_FIT_PERMISSIONS_REQUEST_CODE.
                        if(haveBodyPermission) {

                            FitnessOptions fitnessOptions = FitnessOptions.builder()
                                    .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                                    .addDataType(DataType.TYPE_HEIGHT, FitnessOptions.ACCESS_WRITE)
                                    .build();

                            GoogleSignIn.requestPermissions(
                                    MainActivity.this,
                                    GOOGLE_FIT_PERMISSIONS_REQUEST_CODE,
                                    GoogleSignIn.getAccountForExtension(MainActivity.this, fitnessOptions),
                                    fitnessOptions);
                        }
                        else {
                            // Without body sensor access, a dialog explains why it is needed, and
                            // its OK button asks for the permission again with the same request
                            // code 1.
                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                            alert.setTitle("Body sensor access needed");
                            alert.setMessage("The body sensor permission is required before connecting to Google Fit");
                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.BODY_SENSORS}, 1);
                                }
                            });
                            alert.setNegativeButton("Close", null);
                            alert.show();
                        }
                    }
                });
        }
        else {
            // Connected state: the label reads Disconnect and the button is disabled, while its
            // listener calls disableFit for the last signed-in account.
            haveGoogleFit.setText("Google fit is connected");
            googleFitButton.setText("Disconnect");
            googleFitButton.setEnabled(false);

            googleFitButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fitness.getConfigClient(MainActivity.this,
                                GoogleSignIn.getLastSignedInAccount(MainActivity.this)).disableFit();
                    }
                });
        }

        // Read settings from shared preferences

        SharedPreferences settings = getSharedPreferences(SHARED_PREFS ,Context.MODE_PRIVATE);

        // Counts this launch. onResume counts again, so one fresh start adds two to the stored
        // total, taking 0 to 2.
        numRuns();

        showBatteryWarning = settings.getBoolean("showBatteryWarning",true);

        // The prompt needs both the stored flag and API 23 or later, because
        // isIgnoringBatteryOptimizations exists only from that level.
        if(showBatteryWarning && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager powerManager = (PowerManager) getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            // The dialog appears only while the app is still subject to battery optimisation; once
            // the app is exempt, startup just logs.
            if(powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage("To work correctly the app Heart Monitor for Mi Band needs battery optimization turning off in the system settings.\n" +
                        "This cannot be done automatically, do you want to open the battery optimization settings?")
                        .setPositiveButton("Yes",batteryDialogClick)
                        .setNegativeButton("No",batteryDialogClick)
                        .setNeutralButton("Don't ask", batteryDialogClick)
                        .show();
            }
            else
                Log.d("batteryopt","We are not getting battery optimised");
        }

        final EditText et = (EditText) findViewById(R.id.editText);

        // Set a filter on the editable text, this way we can restrict the numbers that
        // can be entered
        et.setFilters(new InputFilter[] {new InputFilterMinMax("1","60")});

        // The interval defaults to 10 when nothing has been saved. setText runs before the watcher
        // is attached, so loading the value does not call savePrefs.
        int savedPeriod = settings.getInt("period",10);

        et.setText(String.valueOf(savedPeriod));

        et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e){
                // Every edit saves both the interval and the averaging switch through savePrefs.
                savePrefs();
            }
            public void beforeTextChanged(CharSequence id, int start, int count, int after){}
            public void onTextChanged(CharSequence id, int start, int before, int count){}
        });

        Switch averageSwitch = (Switch) findViewById(R.id.switch_average);
        // takeAverage defaults to false; switching it on shows a battery warning, and every change
        // of state is saved.
        averageSwitch.setChecked(settings.getBoolean("takeAverage",false));
        averageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) Toast.makeText(context,"Taking an average will reduce battery life.", Toast.LENGTH_SHORT).show();
                savePrefs();
            }
        });

        final Button readingsButton = (Button) findViewById(R.id.button_readings);
        readingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableIAd = true;
                Intent intent = new Intent(MainActivity.this, ShowReadings.class);
                startActivity(intent);
            }
        });

        final Button checkButton = (Button) findViewById(R.id.button_check);
        checkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(context, OnAlarmReceiver.class);
                // Same receiver, request code and intent as the startup alarm, so this
                // PendingIntent matches that one, and setting it replaces any pending alarm for
                // the receiver.
                PendingIntent pi = PendingIntent.getBroadcast(context,0,i,0);
                // Two seconds (2 * 1000 ms) from now on the elapsed-realtime clock. The WAKEUP
                // type wakes a sleeping device, and from API 23 the AllowWhileIdle form also fires
                // in idle mode.
                long startTime = SystemClock.elapsedRealtime() + 2 * 1000;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, pi);
                } else {
                    am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, pi);
                }
                Toast.makeText(context,"Starting heart rate check",Toast.LENGTH_SHORT).show();
            }
        });
        final Button snoozeButton30 = (Button) findViewById(R.id.button_s30);
        snoozeButton30.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 30 * 60 * 1000 = 1,800,000 ms, well inside int range before it is added to the
                // long wall-clock time.
                long snoozeUntil = System.currentTimeMillis() + 30*60*1000;
                Log.d("snooze","Snoozing until " + snoozeUntil);

                // Write to shared preferences
                SharedPreferences settings = getSharedPreferences(SHARED_PREFS ,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Each snooze button overwrites this one key, so the latest press wins even when
                // it ends sooner than an earlier snooze.
                editor.putLong("snoozeUntil",snoozeUntil);
                editor.apply();

                Toast.makeText(getApplicationContext(),"Snoozing 30 minutes", Toast.LENGTH_SHORT).show();
            }
        });
        final Button snoozeButton60 = (Button) findViewById(R.id.button_s60);
        snoozeButton60.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 60 * 60 * 1000 = 3,600,000 ms, stored the same way as the 30 minute snooze.
                long snoozeUntil = System.currentTimeMillis() + 60*60*1000;

                SharedPreferences settings = getSharedPreferences(SHARED_PREFS ,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("snoozeUntil",snoozeUntil);
                editor.apply();

                Toast.makeText(getApplicationContext(),"Snoozing 60 minutes", Toast.LENGTH_SHORT).show();
            }
        });
        final Button snoozeButton120 = (Button) findViewById(R.id.button_s120);
        snoozeButton120.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 120 * 60 * 1000 = 7,200,000 ms, still within int range before the addition.
                long snoozeUntil = System.currentTimeMillis() + 120*60*1000;

                SharedPreferences settings = getSharedPreferences(SHARED_PREFS ,Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("snoozeUntil",snoozeUntil);
                editor.apply();

                Toast.makeText(getApplicationContext(),"Snoozing 120 minutes", Toast.LENGTH_SHORT).show();
            }
        });
        final Button helpButton = (Button) findViewById(R.id.button_help);
        helpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the readings, privacy and log buttons, help does not set enableIAd, so
                // returning from help never triggers an interstitial.
                Intent intent = new Intent(MainActivity.this, ShowHelp.class);
                startActivity(intent);
            }
        });
        final Button privacyButton = (Button) findViewById(R.id.button_privacy);
        privacyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableIAd = true;
                Intent intent = new Intent(MainActivity.this, ShowPrivacy.class);
                startActivity(intent);
            }
        });

        // Get the last recorded reading from the database and display it

        TextView lastReadingNote = (TextView) findViewById(R.id.textView5);
        // Fills the note from the lastReading table; onResume repeats this, so a new reading shows
        // when the user returns.
        getLastReading(lastReadingNote);

        // Open the log

        Button buttonShowLog = (Button) findViewById(R.id.button_log);
        buttonShowLog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableIAd = true;
                Intent intent = new Intent(MainActivity.this, ShowLog.class);
                startActivity(intent);
            }
        });

        // Schedule the alarm if it is not already set

        if(!BandMonitor.checkAlarm(context))
        {
            // Reached only when BandMonitor.checkAlarm reports no alarm. The new alarm is
            // scheduled PERIOD (5 s) ahead, using the same receiver PendingIntent as the check
            // button.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, OnAlarmReceiver.class), 0);
            long startTime = SystemClock.elapsedRealtime() + PERIOD;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,startTime,pi);
            } else {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, pi);
            }
            Log.e("main","Started alarm");
        }
    }

    @Override
    protected void onResume() {
        // Runs right after onCreate and again on every return to this screen.
        super.onResume();
        // Get the last recorded reading from the database and display it
        TextView lastReading = (TextView) findViewById(R.id.textView5);
        getLastReading(lastReading);
        // Get the number of runs this time
        numRuns();
        // An interstitial needs both a flagged button press and more than 25 counted runs, that
        // is, at least 26. If no ad is loaded, the flag stays set and a load is requested, so a
        // later resume tries again.
        if(enableIAd && numRuns > 25) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                enableIAd = false;
            } else {
                Log.e("onResume", "Interstitial not loaded");
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        switch(requestCode)
        {
            // Request code 1 is used for every body sensor request in this class. Only the flag is
            // updated here; the Fit label stays as drawn, and the Connect handler checks the
            // permission again itself.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    haveBodyPermission = true;
                break;
            }
        }
    }

    /**
     * Reads numRuns, adds one and writes it back. With no stored value the count starts from 0, so
     * the first call stores 1.
     */
    void numRuns()
    {
        // Get/Set number of runs. Used for ads

        SharedPreferences settings = getSharedPreferences(SHARED_PREFS ,Context.MODE_PRIVATE);

        numRuns = settings.getInt("numRuns",0);
        numRuns++;
        settings.edit().putInt("numRuns",numRuns).apply();
    }

    /**
     * Writes the interval and the averaging switch through one editor. Empty text, or a value
     * outside 1 to 60, shows a toast and leaves the stored period unchanged. The switch state is
     * saved in every case.
     */
    void savePrefs()
    {
        // save the period
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS ,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        final EditText et = (EditText) findViewById(R.id.editText);
        String periodText = et.getText().toString();
        // Starts from the stored period, default 10, so if parsing fails the old value is kept and
        // written back unchanged after the toast.
        int period = getSharedPreferences(SHARED_PREFS ,Context.MODE_PRIVATE).getInt("period",10);

        if(periodText != null && !periodText.isEmpty()) {
            try {
                period = Integer.parseInt(periodText);
            } catch (NumberFormatException e) {
                Toast.makeText(getApplicationContext(),"Invalid number", Toast.LENGTH_SHORT).show();
            }
            // Same 1 to 60 bounds as the input filter; for example, 75 would toast and not be
            // stored.
            if ((period > 0) && (period <= 60)) {
                editor.putInt("period", period);
            }
            else {
                Toast.makeText(getApplicationContext(),"Interval must be between 1 and 60", Toast.LENGTH_SHORT).show();
            }
        }
        else{
            Toast.makeText(getApplicationContext(),"Interval must be between 1 and 60", Toast.LENGTH_SHORT).show();
        }

        // Save the average switch position

        Switch average = (Switch) findViewById(R.id.switch_average);
        editor.putBoolean("takeAverage",average.isChecked());

        // One apply commits both keys together.
        editor.apply();
    }

    /**
     * Opens its own helper and database on each call and closes both afterwards. Columns are read
     * by position, time at 0 and BPM at 1. Time is in seconds, so 1,000,000 becomes 1,000,000,000
     * ms before formatting. Each row overwrites the text, so the last row returned wins, and an
     * empty table leaves the text as it was.
     */
    void getLastReading(TextView header)
    {
        // Show the stored last reading from the database
        LogDbHelper mDbHelper = new LogDbHelper(this.getApplicationContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selectQuery = "SELECT * from lastReading";

        Cursor cursor = db.rawQuery(selectQuery, null);
        while(cursor.moveToNext()){
            long t = cursor.getLong(0)*1000L;
            Date d = new java.util.Date(t);
            java.text.SimpleDateFormat df2 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            header.setText( "Last reading was " + cursor.getInt(1) + " BPM, taken at " + df2.format(d));
        }
        cursor.close();
        db.close();
        mDbHelper.close();
    }

    /**
     * Same pattern on the status table, but the column is found by name, and getColumnIndexOrThrow
     * throws if it is absent. With no rows, the view keeps its current text.
     */
    void getStatus(TextView statusView){
        // Get the status from the database; the last row read is shown.
        LogDbHelper mDbHelper = new LogDbHelper(this.getApplicationContext());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selectQuery = "SELECT * from status";

        Cursor cursor = db.rawQuery(selectQuery, null);
        while(cursor.moveToNext()){
            statusView.setText(cursor.getString(cursor.getColumnIndexOrThrow("status")));
        }
        cursor.close();
        db.close();
        mDbHelper.close();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the Fit consent request changes anything. It sets the flag and
        // redraws the button in the connected form onCreate uses; other codes and cancelled
        // results leave the screen as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == GOOGLE_FIT_PERMISSIONS_REQUEST_CODE) {
                haveFitPermission = true;
                final TextView haveGoogleFit = (TextView) findViewById(R.id.textView);
                Button googleFitButton = (Button) findViewById(R.id.button_fit);
                haveGoogleFit.setText("Google fit is connected");
                googleFitButton.setText("Disconnect");
                googleFitButton.setEnabled(false);

                googleFitButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fitness.getConfigClient(MainActivity.this,
                                GoogleSignIn.getLastSignedInAccount(MainActivity.this)).disableFit();
                    }
                });
            }
        }
    }
}
