/*
 * Drives a whole band check under Robolectric. Each test fires the alarm through Band.check, lets
 * the simulated band connect and notify measurements, then reads back what the app stored in the
 * readings and log databases, the preferences and the alarm shadow. Band keeps the shadow GATT
 * connection between its calls, so connect must follow a check and measure must follow connect.
 * The query helpers below close their database helper after each read.
 */
package uk.tallatia.heartratelogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;

import com.google.android.gms.fitness.HistoryClient;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BandMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the preferences the app reads, so values written here steer the next check.
     */
    private final SharedPreferences prefs = Screens.settings();
    /**
     * Lets tests read back when the next check was scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /**
     * Runs before each test, so a lock left held or released by an earlier test is not reused by
     * the next.
     */
    @Before
    public void freshWakeLock() {
        // The app keeps one wake lock for its process; each test is a new process here.
        ReflectionHelpers.setStaticField(WakefulIntentService.class, "lockStatic", null);
    }

    private List<String> readings() {
        // Each stored BPM as text, one per row of the readings table.
        return Band.rows(new ReadingsDbHelper(app), "SELECT reading FROM readings");
    }

    private List<String> status() {
        // The status lines the check wrote, read from the log database.
        return Band.rows(new LogDbHelper(app), "SELECT status FROM status");
    }

    private List<String> log() {
        // The raw log lines, each still carrying its bracketed process and thread prefix.
        return Band.rows(new LogDbHelper(app), "SELECT entry FROM log");
    }

    // Whether a log line, after its process and thread, holds just this message.
    private boolean logged(String message) {
        // The "] " anchor skips the bracketed prefix, so "Reading taken" matches only a line whose
        // whole message it is.
        return log().stream().anyMatch(line -> line.endsWith("] " + message));
    }

    @Test
    public void alarmTakesReadingFromBand() {
        Band band = new Band();
        // The check starts BandMonitor, which already holds the wake lock and has rescheduled the
        // next alarm before any connection exists.
        Band.check();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Ten minutes is the interval when none was set: 10 * 60 * 1000 = 600000 ms from now, with
        // 500 ms of slack for time spent in the test.
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 500);

        band.connect();
        // Connecting makes the app write exactly two commands to the control point, in this order,
        // and enable notifications on the measurement characteristic.
        assertEquals(2, band.commands.size());
        assertArrayEquals(new byte[]{0x15, 0x01, 0x00}, band.commands.get(0));
        assertArrayEquals(new byte[]{0x15, 0x02, 0x01}, band.commands.get(1));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, band.notifications.getValue());

        // One notification of 72 BPM finishes the check: the reading is stored, the status records
        // the save and the wake lock is let go.
        band.measure(72);
        assertEquals(Collections.singletonList("72"), readings());
        // lastReading lives in the log database, not in the readings one.
        assertEquals(Collections.singletonList("72"), Band.rows(new LogDbHelper(app), "SELECT value FROM lastReading"));
        assertEquals(Collections.singletonList("Saving reading"), status());
        assertFalse(lock.isHeld());
    }

    @Test
    public void zeroReadingIsNotSaved() {
        Band band = new Band();
        Band.check();
        band.connect();
        // A zero BPM counts as no reading, so nothing is stored and the status says so.
        band.measure(0);
        assertTrue(readings().isEmpty());
        assertEquals(Collections.singletonList("Could not get reading"), status());
    }

    @Test
    public void averageOfThreeDropsTheOutlier() throws Exception {
        MainActivity main = Screens.main();
        // Clicking the switch is what stores takeAverage, so the check below takes three readings.
        main.findViewById(R.id.switch_average).performClick();
        assertTrue(prefs.getBoolean("takeAverage", false));
        assertEquals("Taking an average will reduce battery life.", ShadowToast.getTextOfLatestToast());

        Band band = new Band();
        Band.check();
        band.connect();
        band.measure(70);
        band.measure(72);
        // After two readings nothing is saved yet, and the commands have grown from the 2 written
        // on connect to 6, so the app keeps asking the band for more.
        assertTrue(readings().isEmpty());
        assertEquals(6, band.commands.size());
        band.measure(140);
        // From 70, 72 and 140 the saved value is 71: the 140 outlier is dropped and (70 + 72) / 2
        // = 71. The connection is then closed.
        assertEquals(Collections.singletonList("71"), readings());
        assertEquals(Collections.singletonList("Saving average reading"), status());
        assertTrue(shadowOf(band.gatt).isClosed());
    }

    @Test
    public void averageOfZeroReadingsIsNotSaved() {
        // Averaging is switched on directly in the preferences here, without the screen.
        prefs.edit().putBoolean("takeAverage", true).commit();
        Band band = new Band();
        Band.check();
        band.connect();
        // Three zero readings give no average, so none is saved.
        for (int i = 0; i < 3; i++) band.measure(0);
        assertTrue(readings().isEmpty());
        assertEquals(Collections.singletonList("Could not get average reading"), status());
    }

    @Test
    public void connectionThatGivesNoReadingIsClosed() {
        Band band = new Band();
        Band.check();
        band.connect();
        // Losing the link before any reading still closes the GATT connection.
        band.drop();
        assertTrue(shadowOf(band.gatt).isClosed());

        Band.check();
        // The second check finds only the Basic service and no heart rate service, and the app
        // closes that connection too without storing anything.
        band.connect(new BluetoothGattService(CustomBluetoothProfile.Basic.service, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertTrue(shadowOf(band.gatt).isClosed());
        assertTrue(readings().isEmpty());
    }

    @Test
    public void checkWithoutBandOrBluetoothReadsNothing() {
        // Logging must be on, or the lines checked below are not written.
        prefs.edit().putBoolean("logEnabled", true).commit();
        // No Band is built here, so no bonded device exists; the alarm is still rescheduled.
        Band.check();
        assertTrue(logged("No MI Band found"));
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 500);

        // With Bluetooth reported as unsupported, the next check logs that instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Band.check();
        assertTrue(logged("Bluetooth not supported"));
        assertTrue(readings().isEmpty());
    }

    @Test
    public void logKeepsEachStepWithProcessAndThread() {
        prefs.edit().putBoolean("logEnabled", true).commit();
        Band band = new Band();
        Band.check();
        band.connect();
        band.measure(72);
        List<String> log = log();
        // Every line has a [pid:tid] prefix, and the Reading taken line carries this test's own
        // pid and tid.
        for (String line : log) assertTrue(line, line.matches("\\[\\d+:\\d+\\] .+"));
        assertTrue(log.contains("[" + Process.myPid() + ":" + Process.myTid() + "] Reading taken"));
        // The reschedule line ends in the next alarm's time, formatted as yyyy-MM-dd HH:mm:ss.
        assertTrue(log.stream().anyMatch(line -> line.matches(".*rescheduling alarm for \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")));
    }

    @Test
    public void readingsGoToGoogleFitOnceConnected() throws Exception {
        prefs.edit().putBoolean("logEnabled", true).commit();
        Band band = new Band();
        // getHistory is static, so its size before this test is the baseline and only the growth
        // is checked.
        int saved = HistoryClient.getHistory().size();
        Band.check();
        band.connect();
        band.measure(70);
        // Without body sensor permission and Fit consent, nothing reaches Fit.
        assertTrue(logged("We dont have permissions to save to google fit"));
        assertEquals(saved, HistoryClient.getHistory().size());

        // Granting the permission and answering the consent request with RESULT_OK connects Fit,
        // so the next reading is sent.
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        MainActivity main = Screens.main();
        main.findViewById(R.id.button_fit).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Band.check();
        band.connect();
        band.measure(72);
        List<DataPoint> history = HistoryClient.getHistory();
        assertEquals(saved + 1, history.size());
        // The new point is the 72 BPM reading, and its start and end both equal the time stored in
        // the readings table, in seconds.
        DataPoint point = history.get(saved);
        assertEquals(DataType.TYPE_HEART_RATE_BPM, point.getDataType());
        assertArrayEquals(new float[]{72}, point.getFloatValues(), 0);
        String time = Band.rows(new ReadingsDbHelper(app), "SELECT time FROM readings WHERE reading = 72").get(0);
        assertEquals(Long.parseLong(time), point.getEndTime(TimeUnit.SECONDS));
        assertEquals(Long.parseLong(time), point.getStartTime(TimeUnit.SECONDS));
    }

    @Test
    public void bootSchedulesACheckAMinuteLater() {
        // A boot broadcast schedules the first check 60000 ms later, aimed at OnAlarmReceiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Screens.idle();
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000, first.getTriggerAtMs(), 500);
        assertEquals(OnAlarmReceiver.class.getName(), shadowOf(first.operation).getSavedIntent().getComponent().getClassName());
    }
}
