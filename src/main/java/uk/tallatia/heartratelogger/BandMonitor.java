/*
 * Runs on each wake-up alarm to take a heart-rate reading from a bonded Bluetooth LE band and
 * store it. doWakefulWork loads the settings, schedules the next alarm, honours a snooze time,
 * finds the band among bonded devices and opens a GATT connection. From there
 * bluetoothGattCallback drives the work: service discovery, two command writes to a control
 * characteristic, enabling notifications, and receiving the measurement. Each reading, or the
 * filtered average of three when averaging is on, goes to local SQLite tables and to Google Fit
 * before the wake lock is released. The static flags isListeningHeartRate and isStartingScan are
 * shared by the callbacks, the disconnect handler and a watchdog thread, which reschedule the
 * alarm when no reading arrives.
 */
package uk.tallatia.heartratelogger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Each run starts in doWakefulWork with the wake lock it is handed; the GATT callbacks carry the
 * work on later and end it by releasing that lock.
 */
public class BandMonitor extends WakefulIntentService{
    private static final String SHARED_PREFS = "heartratesettings";
    /**
     * Interval between runs in milliseconds; loadPrefs overwrites it from the "period" setting,
     * which is given in minutes, so 10 minutes becomes 600000.
     */
    private int PERIOD = 600000; //in milliseconds
    private static final int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = 1337;

    /**
     * loadPrefs sets this back to false on every run; it is not read from the preferences.
     */
    private Boolean autoTurnOnBT = false; // If true, Bluetooth is turned on when this runs and turned off afterwards

    /**
     * Static so the watchdog thread and later callbacks see one value; it is true from the moment
     * listenHeartRate requests notifications until a final reading is handled or the connection
     * drops.
     */
    private static Boolean isListeningHeartRate = false;
    /**
     * True while startScanHeartRate's two control commands are being written; the watchdog and
     * stateDisconnected treat it, like isListeningHeartRate, as a reading still pending.
     */
    private static Boolean isStartingScan = false;
    /**
     * Set when a measurement notification arrives; onServicesDiscovered starts a scan only while
     * it is false, and avgReadingTaken clears it before each further scan.
     */
    private Boolean alreadyReadThisTime=false;
    private Boolean takeAverage = true;
    private Boolean logEnabled = false;
    /**
     * Wall-clock time in milliseconds until which runs only reschedule the alarm; 0 means not
     * snoozing.
     */
    private long snoozeUntil = 0;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothDevice bluetoothDevice;
    private String mbAddress; // MAC address of the band
    /**
     * Records whether the adapter was already on at the start of the run, so the reading handlers
     * only switch off Bluetooth that this run switched on.
     */
    private Boolean BTwasOn;

    /**
     * Next free slot in avgList; it runs from 0 to 3, and reaching 3 marks the average as done.
     */
    private int avgIndex = 0;
    /**
     * The three readings collected for one average; a 0 entry is treated as a missing reading.
     */
    private int[] avgList;

    /**
     * Kept because the reading handlers release it only after the asynchronous GATT work ends,
     * long after doWakefulWork has returned.
     */
    private PowerManager.WakeLock mWakeLock;

    public BandMonitor() {
        super("BandMonitor");
    }

    @Override
    protected void doWakefulWork(Intent intent, PowerManager.WakeLock wakeLock) {
        // Stored first so that every later exit path in the callbacks can release it.
        mWakeLock = wakeLock;
        Log.e("", "work time");
        logMessage("Work time");
        // The static flags may still hold values from an earlier run, so all three are cleared
        // before a new connection starts.
        isListeningHeartRate = false;
        alreadyReadThisTime = false;
        isStartingScan = false;

        // Must run before rescheduleAlarm below, which reads PERIOD, and before the snooze check,
        // which reads snoozeUntil.
        loadPrefs(); //This will get PERIOD and takeAverage and autoTurnOnBT
        logMessage("takeAverage is "+takeAverage+" and period is "+PERIOD);

        Log.d("prefs","takeAverage is "+takeAverage+" and period is "+PERIOD);
        //Since we got the above prefs, we can reschedule the alarm
        rescheduleAlarm(getApplicationContext());

        //We can snooze it after setting the next alarm too
        long snoozetime = snoozeUntil-System.currentTimeMillis(); //This is negative or 0 if already passed
        // Returning here still leaves the next alarm set, so while snoozing the service wakes
        // every PERIOD and returns at once. For example, with snoozeUntil 25 minutes ahead and a
        // 10 minute period, this run and the next two return here and the fourth one reads.
        if(snoozetime>0) // prob won't be 0
        {
            Log.d("monitorsnooze","snoozing for "+snoozetime+"");
            return;
        }
        //Otherwise we can carry on with the service...
        mBluetoothAdapter = ((BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // getAdapter gives null on devices without Bluetooth; the run ends here, and the alarm set
        // above provides the next try.
        if (mBluetoothAdapter == null) {
            Log.e("", "No bluetooth adapter");
            logMessage("Bluetooth not supported");
            return;
        }

        // BTwasOn keeps the starting state so the reading handlers can undo an automatic
        // switch-on.
        if (mBluetoothAdapter.isEnabled()) {
            Log.d("onoff", "Bluetooth is on");
            BTwasOn = true;
        } else {
            if (autoTurnOnBT) {
                Log.d("onoff", "Bluetooth is off");
                BTwasOn = false;
                // enable() only starts the switch-on and returns at once, which is why the thread
                // waits a fixed 5 seconds before bonded devices are read.
                mBluetoothAdapter.enable();
                //Give it a few seconds to turn on before going on
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                BTwasOn = false;
            }
        }

        // A fresh three-slot list for each run; avgReadingTaken fills it one reading per scan.
        if (takeAverage) {
            avgList = new int[3];
            avgIndex = 0;
        }

        // findBand fills mbAddress, which startConnecting needs.
        if (findBand()) {
            Log.e("main", "going to do startConnecting() with mbAddress " + mbAddress);
            logMessage("going to startConnecting to "+mbAddress);
            startConnecting();
        } else {
            Log.e("main", "No MI Band 2 found, skipping this check");
            logMessage("No MI Band found");
            // Without a band the run ends here; this second rescheduleAlarm replaces the alarm set
            // above with one a full PERIOD from now.
            rescheduleAlarm(getApplicationContext());
        }
        //The rest happens in the GATT callbacks:
        //startConnecting leads to stateConnected or stateDisconnected
        //in stateConnected, discoverServices is called, which leads to onServicesDiscovered
        //in onServicesDiscovered, startScanHeartRate is called, when this finishes it calls listenHeartRate and the reading goes to readingTaken or avgReadingTaken
        //avgReadingTaken alternates between adding the reading to its list and doing startScanHeartRate until an average can be taken
        //it finishes by releasing the wake lock and closing the bluetoothgatt
    }

    /**
     * Reads all settings afresh on each run, so a change made elsewhere takes effect from the next
     * alarm. The defaults are a 10 minute period, no averaging, no logging and no snooze.
     */
    void loadPrefs()
    {
        autoTurnOnBT = false;
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        PERIOD = settings.getInt("period", 10)*60*1000; // 10 minutes is default
        takeAverage = settings.getBoolean("takeAverage",false); // false by default
        logEnabled = settings.getBoolean("logEnabled",false); // false by default
        snoozeUntil = settings.getLong("snoozeUntil",0); // 0, which is in the past so not snoozing, by default
    }

    /**
     * Google Fit writes need the signed-in account to have granted heart-rate and height write
     * access; without it the reading stays only in the local database.
     */
    void saveToGoogleFit(long timeseconds,int reading)
    {
        FitnessOptions fitnessOptions =
                FitnessOptions.builder()
                        .addDataType(DataType.TYPE_HEART_RATE_BPM,FitnessOptions.ACCESS_WRITE)
                        .addDataType(DataType.TYPE_HEIGHT,FitnessOptions.ACCESS_WRITE)
                        .build();
        // getAccountForExtension returns an account object for these options that hasPermissions
        // can then check.
        GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(this,fitnessOptions);
        if (!GoogleSignIn.hasPermissions(account,fitnessOptions)) {
            Log.e("","We don't have permission to save to google fit!!");
            logMessage("We dont have permissions to save to google fit");
        }
        else{
            //call method that accesses google fit and saves the reading with the given timestamp
            accessGoogleFit(timeseconds,reading);
        }
    }

    /**
     * Builds a one-point data set: a raw heart-rate source tied to this app's package, with one
     * point at the given epoch second whose float value is the reading, so 72 is stored as 72.0.
     */
    private void accessGoogleFit(long timeSeconds, int reading)
    {
        DataSource ds =
                new DataSource.Builder()
                        .setDataType(DataType.TYPE_HEART_RATE_BPM)
                        .setType(DataSource.TYPE_RAW)
                        .setAppPackageName(this)
                        .build();
        DataSet dataSet = DataSet.create(ds);
        // The timestamp is in seconds, matching the epoch seconds passed in by the reading
        // handlers.
        DataPoint dp = dataSet.createDataPoint().setTimestamp(timeSeconds, TimeUnit.SECONDS);
        dp.setFloatValues(reading);
        dataSet.add(dp);

        // The insert runs asynchronously and the listeners below only log the outcome, so a failed
        // upload is not retried and the local copy remains the only record of that reading.
        Fitness.getHistoryClient(this, GoogleSignIn.getLastSignedInAccount(this))
                .insertData(dataSet)
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        Log.d("accessFit","onSuccess()");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("accessFit","onFailure()",e);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        Log.d("accessFit","onComplete()");
                    }
                });
    }

    /**
     * Called once per measurement notification when averaging is on. The first two calls store the
     * reading and start another scan. The third stores its reading, drops zeros and outliers,
     * averages the rest and saves the result. A reading counts as an outlier when it lies outside
     * the mean of the non-zero readings plus or minus half their spread, with a minimum of 10.
     * Example: 70, 72 and 120 give a mean of 87 and a tolerance of 25, so the range is 62 to 112;
     * 120 is dropped, and 70 and 72 average to 71.
     */
    void avgReadingTaken(byte[] values)
    {
        // In the standard heart-rate measurement layout byte 0 holds flags and byte 1 the 8-bit
        // rate; the mask maps Java's signed byte to 0..255, so a byte of -106 reads as 150.
        int result = values[1] & 0xFF;
        int avgResult = 0;

        // avgIndex is 2 on the third reading; this branch stores it in slot 2 and leaves avgIndex
        // at 3, which onCharacteristicChanged checks before closing the connection.
        if(avgIndex > 1) {
            // The last reading has arrived, so the radio can go off if this run turned it on.
            if (!BTwasOn && autoTurnOnBT) //If it was off before and we turned it on automatically
                mBluetoothAdapter.disable(); //turn it off
            logMessage("Adding " + result + " to avgList index " + avgIndex);
            avgList[avgIndex++] = result;
            int[] initList = new int[3];
            int initListCount=0;
            int highestReading=0;
            // 9999 is above any 8-bit reading, so the first non-zero value replaces it.
            int lowestReading=9999;
            for(int i=0;i<3;i++)
                if(avgList[i]!=0) {
                    initList[initListCount++] = avgList[i];
                    if (avgList[i] > highestReading)
                        highestReading = avgList[i];
                    if (avgList[i] < lowestReading)
                        lowestReading = avgList[i];
                }
                else
                    logMessage("initList discarding 0");

            //try to remove any readings that are too far from the average
            int avg=0;
            for(int i=0;i<initListCount;i++)
                avg += initList[i];
            // Avoids a division by zero when all three readings were 0.
            if(initListCount != 0) avg /= initListCount;
            // If every reading was 0, highest stays 0 and lowest stays 9999, which gives a
            // negative range that the floor below lifts to 10; the cleaned list is then empty and
            // the result is 0.
            int toleranceRange = (highestReading-lowestReading)/2;
            // The floor stops close readings from being dropped. With 70, 72 and 74 the spread
            // gives 2, which is raised to 10, so all three are kept and the average is 72.
            if(toleranceRange<10) toleranceRange = 10;
            int[] cleanedList = new int[3]; //The cleaned list
            int cleanedListCount=0;
            for(int i=0;i<initListCount;i++) //For each element in the read list
            {
                if((initList[i]<avg-toleranceRange)||(initList[i]>avg+toleranceRange)) //If it is outside of the tolerance range
                    logMessage("Removing bad reading "+initList[i]);
                else //Otherwise it is acceptible
                    cleanedList[cleanedListCount++] = initList[i];
            }
            avgResult=0;

            for(int i=0;i<cleanedListCount;i++)
                avgResult += cleanedList[i];
            // Integer division truncates, so 70 and 73 average to 71.
            if(cleanedListCount != 0) avgResult /= cleanedListCount;
            logMessage("Got average of "+avgResult+" from "+cleanedListCount+" good readings");
            //Anything 0 or lower counts as a failed reading
            if(avgResult > 0) {
                updateStatus("Saving average reading");
                // Seconds since the epoch, the unit that both stores expect.
                long timeNow = System.currentTimeMillis() / 1000L;
                saveToLocalDB(timeNow,avgResult);
                saveToGoogleFit(timeNow,avgResult);
                logMessage("Average reading taken");

                // The lock is released on both outcomes because this is the last step of an
                // averaging run; the isHeld check avoids releasing a lock that is no longer held.
                if (mWakeLock != null) {
                    Log.d("handleIntent", "Releasing lock");
                    if(mWakeLock.isHeld()) mWakeLock.release();
                }
            }
            else
            {
                updateStatus("Could not get average reading");
                logMessage("Average reading taken but was 0");
                Log.d("readingTaken", "No heart rate could be read, 0 returned on average");
                if (mWakeLock != null) {
                    Log.d("handleIntent", "Releasing lock");
                    if(mWakeLock.isHeld()) mWakeLock.release();
                }
            }
        }
        else //avgIndex 0 or 1 theres still more to read so go again
        {
            // First or second reading: store it, then clear alreadyReadThisTime before scanning
            // again, so the flag once more means that no reading has come in this round.
            logMessage("Adding " + result + " to avgList index " + avgIndex);
            avgList[avgIndex++] = result;
            alreadyReadThisTime = false;
            // Repeats the two control writes on the same connection; notifications stay enabled
            // from the first round, so onCharacteristicWrite finds isListeningHeartRate true and
            // does not enable them again.
            startScanHeartRate();
        }
    }

    /**
     * Handles the single notification of a non-averaging run: it switches Bluetooth off if this
     * run switched it on, saves a positive reading to both stores, and releases the wake lock
     * either way. The caller has already closed the GATT connection and reschedules the alarm
     * afterwards.
     */
    void readingTaken(byte[] values)
    {
        if(!BTwasOn && autoTurnOnBT) //If it was off before and we turned it on automatically
            mBluetoothAdapter.disable(); //turn it off

        // Same byte layout as in avgReadingTaken: byte 1 is the rate, masked to 0..255.
        int reading = values[1] & 0xFF;

        //Anything 0 or lower counts as a failed reading
        if(reading > 0) {
            updateStatus("Saving reading");
            long timeNow = System.currentTimeMillis() / 1000L;
            // Saved locally first, so the reading is kept even when the Google Fit permission
            // check or upload fails.
            saveToLocalDB(timeNow,reading);
            saveToGoogleFit(timeNow,reading);
            logMessage("Reading taken");
            if (mWakeLock != null) {
                Log.d("handleIntent", "Releasing lock");
                if(mWakeLock.isHeld()) mWakeLock.release();
            } else {
                Log.d("handleIntent", "mWakeLock is null");
            }
        }
        else
        {
            updateStatus("Could not get reading");
            logMessage("Reading taken but was 0");
            Log.d("readingTaken", "No heart rate could be read, 0 returned");
            if (mWakeLock != null) {
                Log.d("handleIntent", "Releasing lock");
                if(mWakeLock.isHeld()) mWakeLock.release();
            } else {
                Log.d("handleIntent", "mWakeLock is null");
            }
        }
    }

    /**
     * Keeps the status table at a single row holding the latest state text and its epoch second:
     * all rows are deleted, then one row is inserted. The values go in as bound arguments, so
     * quotes in the status text do not break the statement; the query string built above is only
     * logged.
     */
    void updateStatus(String status)
    {
        long timeNow = System.currentTimeMillis() / 1000L;
        LogDbHelper mDbHelper = new LogDbHelper(getApplicationContext());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.execSQL("DELETE FROM status"); //There should only ever be 1 row in this table
        String query = "INSERT INTO status (time, status) values(" + timeNow + ", '"+status+"')";
        Log.d("updateStatus",query);
        db.execSQL("INSERT INTO status (time, status) values(?, ?)", new Object[]{timeNow, status});
        // The database and helper are closed on each call, so every status update opens the
        // database afresh.
        db.close();
        mDbHelper.close();
    }

    /**
     * Appends the reading to the readings history in one database, then empties lastReading in the
     * log database and inserts this reading as its only row. Both values are numbers, so the
     * INSERT built by concatenation needs no quoting.
     */
    void saveToLocalDB(long timeSeconds, int reading)
    {
        Log.d("saveToLocalDB","INSERT INTO readings values("+timeSeconds+","+reading+")");
        ///SAVE INTO SQLITE
        ReadingsDbHelper mDbHelper = new ReadingsDbHelper(getApplicationContext());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", timeSeconds);
        values.put("reading", reading);
        db.insert("readings", null, values);
        db.close();
        mDbHelper.close();
        //SAVE INTO LAST READING TABLE
        LogDbHelper mlDbHelper = new LogDbHelper(getApplicationContext());
        SQLiteDatabase ldb = mlDbHelper.getWritableDatabase();
        ldb.execSQL("DELETE FROM lastReading"); //There should only ever be one row in this table
        ldb.execSQL("INSERT INTO lastReading (time, value) values(" + timeSeconds + "," + reading + ")");
        ldb.close();
        mlDbHelper.close();
    }

    /**
     * Writes to the log table only when logging is enabled in the settings. Each entry is prefixed
     * with the process and thread ids, as in "[1234:1240] Work time", which separates entries from
     * the main work and from the watchdog thread.
     */
    void logMessage(String message)
    {
        if(!logEnabled) return;
        long time = System.currentTimeMillis() / 1000L;
        //The following will get the thread id and PID
        message = String.format("[%d:%d] %s", android.os.Process.myPid(), android.os.Process.myTid(), message);

        String query = "INSERT INTO log values(" + time + ", '"+message+"')";
        Log.d("logMessage",query);
        LogDbHelper mDbHelper = new LogDbHelper(getApplicationContext());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Bound arguments keep quotes in the message from breaking the insert; the concatenated
        // query above is only for logcat.
        db.execSQL("INSERT INTO log values(?, ?)", new Object[]{time, message});
        db.close();
        mDbHelper.close();
    }

    /**
     * With FLAG_NO_CREATE, getBroadcast returns null instead of creating a PendingIntent, so a
     * non-null result means a matching one (same receiver, request code 0) already exists, and
     * that is taken to mean the alarm is set.
     */
    public static boolean checkAlarm(Context context)
    {
        boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
                new Intent(context, OnAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE) != null);

        if (alarmUp)
        {
            Log.d("checkAlarm", "Alarm is already active");
        }
        return alarmUp;
    }

    /**
     * Sets one exact wake-up alarm PERIOD from now. Every call uses the same receiver intent and
     * request code 0, so AlarmManager replaces any earlier alarm rather than adding another;
     * several calls in one run just move the next run to PERIOD after the last call.
     */
    void rescheduleAlarm(Context context)
    {
        Log.d("rescheduleAlarm","Rescheduling...");
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, OnAlarmReceiver.class);
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);

        // Elapsed realtime keeps counting during sleep and ignores clock changes; the wall-clock
        // Date below serves only the log line.
        long time = SystemClock.elapsedRealtime() + PERIOD;
        Date nextAlarm = new Date(System.currentTimeMillis() + PERIOD);

        logMessage("rescheduling alarm for "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nextAlarm));
        // From API 23 onward, setExactAndAllowWhileIdle lets the alarm fire during Doze; older
        // versions use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, alarmPendingIntent);
        }
        else {
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, alarmPendingIntent);
        }
    }


    /**
     * Looks only at already bonded devices, with no discovery, and matches on a name substring; if
     * several devices match, the last one iterated sets mbAddress. It returns false and leaves
     * mbAddress untouched when none match.
     */
    boolean findBand()
    {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        boolean foundDevice = false;
        // Guards against a null set from getBondedDevices.
        if (pairedDevices == null) {
            return false;
        }
        for (BluetoothDevice device : pairedDevices) {
            //if we find the heartratemonitor that is paired then use it
            if (device.getName() != null && device.getName().contains("MI Band 2")) {
                mbAddress = device.getAddress();
                Log.d("", "MI band address: " + mbAddress);
                foundDevice = true;
            }
        }
        return foundDevice;
    }

    /**
     * Drives the reading sequence after connectGatt. A connection leads to service discovery,
     * discovery leads to the first control write, each write completion leads to the next write
     * and finally to listenHeartRate, and each measurement notification goes to the reading
     * handlers. The remaining overrides only log.
     */
    final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.v("test", "onConnectionStateChange");
            // Other states, such as connecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logMessage("Connection state changed connected");
                stateConnected(gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logMessage("Connection state changed disconnected");
                stateDisconnected(gatt);
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.v("test", "onServicesDiscovered");
            logMessage("Services discovered");
            // Skips starting a scan when a measurement has already arrived in this run.
            if (!alreadyReadThisTime) {
                startScanHeartRate();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.v("test", "onCharacteristicRead");
            Log.d("Charac", Arrays.toString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.v("test", "onCharacteristicWrite");
            // The control characteristic is looked up again on each write completion, because
            // blistIndex alone decides what is sent next.
            BluetoothGattCharacteristic bchar = bluetoothGatt.getService(CustomBluetoothProfile.HeartRate.service)
                    .getCharacteristic(CustomBluetoothProfile.HeartRate.controlCharacteristic);
            Log.e("iswrite", Boolean.toString(isCharacteristicWriteable(bchar)));
            if (gatt != bluetoothGatt) {
                Log.e("gattCB", "Different GATTS?");
            }
            // Now check the rest of blist, and write whatever is left
            if (blistIndex < 2) {
                // blistIndex is 1 after startScanHeartRate's first write, so this sends the second
                // command and moves to 2; if the write is refused, the index steps back so it
                // still points at the unsent command.
                bchar.setValue(blist.get(blistIndex++));
                written = bluetoothGatt.writeCharacteristic(bchar);
                if(!written) {
                    logMessage("Failed writing characteristic");
                    Log.e("writeChar", "false");
                    blistIndex--;
                }
            } else if (blistIndex == 2) {
                //We are done permitting writing to heart rate characteristic, so we can finally start reading
                logMessage("Finished starting scan");
                // Index 2 means both commands were acknowledged; moving to 3 makes any later write
                // completion fall through both branches.
                isStartingScan = false;
                blistIndex++;
                // In averaging runs notifications are still on from the first round, so only the
                // first round reaches listenHeartRate.
                if(!isListeningHeartRate)
                    listenHeartRate();
                else
                    logMessage("Was already listeningHeartRate");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.v("test", "onCharacteristicChanged");
            switch (characteristic.getUuid().toString()) {
                // The standard Heart Rate Measurement characteristic UUID; notifications from any
                // other characteristic are ignored.
                case "00002a37-0000-1000-8000-00805f9b34fb":
                    byte[] values = characteristic.getValue();
                    Log.d("CharacCh", Arrays.toString(values));
                    alreadyReadThisTime = true;
                    // Without averaging, one notification is enough: the connection is closed and
                    // the pending flag cleared so the watchdog stands down, then the reading is
                    // saved and the next run scheduled.
                    if(!takeAverage){
                        Log.d("", "Disconnecting...");
                        gatt.close();
                        isListeningHeartRate = false;
                        readingTaken(values);
                        rescheduleAlarm(getApplicationContext());
                    }
                    else{ //If we are to take an average...
                        avgReadingTaken(values);
                        // avgIndex passes 2 only after the third reading, so the first two
                        // notifications keep the connection open for the next scan.
                        if(avgIndex > 2) {
                            gatt.close();
                            isListeningHeartRate = false;
                            rescheduleAlarm(getApplicationContext());

                        }
                    }

                    break;
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.v("test", "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            written = true;
            Log.v("test", "onDescriptorWrite");
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.v("test", "onReliableWriteCompleted");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.v("test", "onReadRemoteRssi");
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.v("test", "");
        }

    };

    /**
     * autoConnect true makes the stack connect whenever the band becomes reachable instead of
     * failing at once; the outcome arrives in onConnectionStateChange. A GATT object this instance
     * already holds is neither reused for a new connection nor replaced.
     */
    void startConnecting() {
        bluetoothDevice = mBluetoothAdapter.getRemoteDevice(mbAddress);
        Log.v("test", "Connecting to " + mbAddress);
        Log.v("test", "Device name " + bluetoothDevice.getName());
        if(bluetoothGatt == null) {

            Log.v("connect", "bluetoothGatt was null");
            logMessage("startConnecting - connectGatt");
            bluetoothGatt = bluetoothDevice.connectGatt(this, true,
                    bluetoothGattCallback);
        }
        else
            logMessage("connectGatt was not null");
    }

    void startDisconnecting() {
        bluetoothGatt.disconnect();
    }

    /**
     * True when either the write or the write-without-response property bit is set.
     */
    public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic pChar) {
        return ((pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
    }

    public boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    /**
     * Result of the latest control write; it is also set to true when a descriptor write
     * completes.
     */
    private Boolean written = false;

    // Commands written one after another to the heart rate control characteristic
    int blistIndex = 0;
    ArrayList<byte[]> blist;

    /**
     * Sends the first of two commands to the control characteristic and leaves the second to
     * onCharacteristicWrite, because Android's GATT client handles one outstanding operation at a
     * time. If the heart-rate service or its control characteristic is missing, the connection is
     * closed and only the alarm is rescheduled.
     */
    void startScanHeartRate() {
        BluetoothGattService service = bluetoothGatt.getService(CustomBluetoothProfile.HeartRate.service);
        BluetoothGattCharacteristic bchar = service == null ? null
                : service.getCharacteristic(CustomBluetoothProfile.HeartRate.controlCharacteristic);
        if (bchar == null) {
            logMessage("bchar was null...");
            bluetoothGatt.close();
            rescheduleAlarm(getApplicationContext());
            return;
        }
        Log.e("iswrite", Boolean.toString(isCharacteristicWriteable(bchar)));
        // Reset so that each round, including the repeated rounds when averaging, sends both
        // commands from the start.
        blistIndex = 0;
        blist = new ArrayList<>();
        blist.add(new byte[]{0x15, 0x01, 0x00});
        blist.add(new byte[]{0x15, 0x02, 0x01});
        // Raised before writing so the watchdog and the disconnect handler treat this phase as
        // waiting for a reading.
        isStartingScan = true;
        updateStatus("Starting sensor");
        logMessage("Starting sensor");
            bchar.setValue(blist.get(blistIndex++));
            written = bluetoothGatt.writeCharacteristic(bchar);
            if(!written) {
                logMessage("Failed writing characteristic");
                Log.e("writeChar", "false");
                blistIndex--;
            }
        Log.e("scanheart", "Started scan heart rate");
    }

    /**
     * Service discovery is asynchronous; its result arrives in onServicesDiscovered.
     */
    void stateConnected(BluetoothGatt mBluetoothGatt) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
            Log.d("state", "Connected");
        }
        else{
            Log.d("state","bluetoothGatt was null!?");
            rescheduleAlarm(getApplicationContext());
        }
    }

    /**
     * Frees the GATT object and, if a reading was still pending, reschedules the alarm because no
     * notification will come; the flags are cleared afterwards so the watchdog finds nothing
     * pending.
     */
    void stateDisconnected(BluetoothGatt mBluetoothGatt) {
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        Log.d("state", "Disconnected");
        if (isListeningHeartRate || isStartingScan) {
            Log.d("disconnected","We were waiting for a heart reading.. going to reschedule");
            logMessage("Disconnected while waiting for a reading");
            rescheduleAlarm(getApplicationContext());
        }
        isListeningHeartRate=false;
        isStartingScan=false;
    }

    /**
     * Enabling notifications takes two steps: setCharacteristicNotification routes updates to the
     * callback on the phone, and writing the client configuration descriptor asks the band to send
     * them. A failure at either step reschedules the alarm, but the method carries on and still
     * starts the watchdog.
     */
    void listenHeartRate() {
        BluetoothGattCharacteristic bchar = bluetoothGatt.getService(CustomBluetoothProfile.HeartRate.service)
                .getCharacteristic(CustomBluetoothProfile.HeartRate.measurementCharacteristic);

        boolean registered = bluetoothGatt.setCharacteristicNotification(bchar, true);
        if(!registered)
        {
            rescheduleAlarm(getApplicationContext());
        }
        BluetoothGattDescriptor descriptor = bchar.getDescriptor(CustomBluetoothProfile.HeartRate.descriptor);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if(!bluetoothGatt.writeDescriptor(descriptor))
        {
            rescheduleAlarm(getApplicationContext());
        }
        isListeningHeartRate = true;
        updateStatus("Waiting for reading");
        logMessage("Waiting for reading");
        Log.d("isListeningHeart", "true");
        //Watchdog in new thread
        new Thread() {
            // Waits 90 s when averaging (covering all three rounds) or 40 s otherwise, then reads
            // the shared flags. If a reading is still pending, it closes the connection and
            // reschedules; otherwise it only makes sure an alarm exists.
            public void run() {
                logMessage("Watchdog started");
                Log.d("wait", "going to wait for 25/55s then check isListeningHeartRate");
                try {
                    if(takeAverage) sleep(90000);
                    else sleep(40000);
                } catch (InterruptedException e) {
                    logMessage("Watchdog couldn't start sleep");
                    e.printStackTrace();
                }
                Log.d("wait", "isListeningHeart is " + String.valueOf(isListeningHeartRate));
                if (isListeningHeartRate || isStartingScan) {
                    //probably the reading hasn't been taken yet
                    logMessage("Timeout reached waiting for reading");
                    if (bluetoothGatt != null) {
                        bluetoothGatt.close();
                    }
                    rescheduleAlarm(getApplicationContext());
                } else {
                    logMessage("Watchdog ended without doing anything");
                    Log.d("wait", "Ended without having to do anything");
                    // When checkAlarm finds no matching PendingIntent, a fresh alarm is set so the
                    // cycle keeps going.
                    if(!checkAlarm(getApplicationContext()))
                    {
                        logMessage("But the alarm is not active for some reason?");
                        //If there is no alarm active, set the next one
                        rescheduleAlarm(getApplicationContext());
                    }
                }
            }
        }.start();
    }

    /**
     * Reverses listenHeartRate: it turns off routing on the phone, writes the disable value to the
     * descriptor, then clears the pending flag.
     */
    void stopListenHeartRate()
    {
        BluetoothGattCharacteristic bchar = bluetoothGatt.getService(CustomBluetoothProfile.HeartRate.service)
                .getCharacteristic(CustomBluetoothProfile.HeartRate.measurementCharacteristic);
        bluetoothGatt.setCharacteristicNotification(bchar, false);
        BluetoothGattDescriptor descriptor = bchar.getDescriptor(CustomBluetoothProfile.HeartRate.descriptor);
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
        isListeningHeartRate = false;
        Log.d("isListeningHeart", "false");
    }

    /**
     * The value arrives asynchronously in onCharacteristicRead, which only logs the bytes; the
     * toast covers only a read that could not be started.
     */
    void getBatteryStatus() {
        BluetoothGattCharacteristic bchar = bluetoothGatt.getService(CustomBluetoothProfile.Basic.service)
                .getCharacteristic(CustomBluetoothProfile.Basic.batteryCharacteristic);
        if(!bluetoothGatt.readCharacteristic(bchar))
        {
            Toast.makeText(this,"Failed get battery info",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a single byte to the alert characteristic; the toast reports only a write that could
     * not be started.
     */
    void startVibrate() {
        BluetoothGattCharacteristic bchar = bluetoothGatt.getService(CustomBluetoothProfile.AlertNotification.service)
                .getCharacteristic(CustomBluetoothProfile.AlertNotification.alertCharacteristic);
        bchar.setValue(new byte[]{0x02});
        boolean written = bluetoothGatt.writeCharacteristic(bchar);
        if(!written)
        {
            Toast.makeText(this,"Failed start vibrate",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same write as startVibrate with a different single byte.
     */
    void stopVibrate() {
        BluetoothGattCharacteristic bchar = bluetoothGatt.getService(CustomBluetoothProfile.AlertNotification.service)
                .getCharacteristic(CustomBluetoothProfile.AlertNotification.alertCharacteristic);
        bchar.setValue(new byte[]{0x00});
        boolean written = bluetoothGatt.writeCharacteristic(bchar);
        if(!written)
        {
            Toast.makeText(this,"Failed stop vibrate",Toast.LENGTH_SHORT).show();
        }
    }
}
