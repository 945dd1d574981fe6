/*
 * Launches MainActivity through Screens.main and checks what its controls do: the status texts,
 * the interval field, the check-now and snooze buttons, the Google Fit connect flow with its body
 * sensor permission, the battery prompt, the ads and the web pages. Most results are read from
 * Robolectric shadows of the alarm manager, toasts, dialogs and logs, and from the preferences the
 * activity writes. Band.check is used where a setting has to change the next check.
 */
package uk.tallatia.heartratelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.tallatia.heartratelogger.Screens.text;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Screens.settings();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Test
    public void launchShowsStateAndSchedulesFirstAlarm() throws Exception {
        // lastReading is seeded in the log database with a time in seconds and a BPM, which the
        // screen shows on launch.
        new LogDbHelper(app).getWritableDatabase().execSQL("INSERT INTO lastReading (time, value) values(1700000000, 64)");
        MainActivity main = Screens.main();

        assertEquals("Google fit is not connected", text(main, R.id.textView));
        assertEquals("Connect", text(main, R.id.button_fit));
        // Launch asks for body sensor permission straight away.
        assertEquals(Manifest.permission.BODY_SENSORS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Ads are checked only through the lines the ad code logs under the Ads tag.
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(l -> l.msg.equals("Banner ad requested")));
        String taken = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L));
        assertEquals("Last reading was 64 BPM, taken at " + taken, text(main, R.id.textView5));
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The first check is scheduled 5000 ms after launch, aimed at OnAlarmReceiver.
        assertEquals(SystemClock.elapsedRealtime() + 5000, first.getTriggerAtMs(), 500);
        assertEquals(OnAlarmReceiver.class.getName(), shadowOf(first.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void intervalIsKeptInRangeAndTimesTheNextCheck() throws Exception {
        EditText interval = Screens.main().findViewById(R.id.editText);
        // The field starts at 10 minutes, and setting 25 stores it as the int period.
        assertEquals("10", interval.getText().toString());
        interval.setText("25");
        assertEquals(25, prefs.getInt("period", 0));

        // 75 is outside 1 to 60, so the edit is dropped, the field is left empty, a toast is shown
        // and the stored 25 is kept.
        interval.setText("75");
        assertEquals("", interval.getText().toString());
        assertEquals("Interval must be between 1 and 60", ShadowToast.getTextOfLatestToast());
        assertEquals(25, prefs.getInt("period", 0));

        // The next check then reschedules 25 minutes out: 25 * 60 * 1000 = 1500000 ms.
        Band.check();
        assertEquals(SystemClock.elapsedRealtime() + 25 * 60 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 500);
    }

    @Test
    public void checkNowRunsACheckInTwoSeconds() throws Exception {
        Screens.main().findViewById(R.id.button_check).performClick();
        assertEquals("Starting heart rate check", ShadowToast.getTextOfLatestToast());
        // Exactly one alarm is pending, 2000 ms out, and firing it starts BandMonitor.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm();
        assertEquals(SystemClock.elapsedRealtime() + 2000, check.getTriggerAtMs(), 500);

        alarms.fireAlarm(check);
        Screens.idle();
        assertEquals(BandMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void snoozeSkipsChecksUntilItEnds() throws Exception {
        MainActivity main = Screens.main();
        int[] buttons = {R.id.button_s30, R.id.button_s60, R.id.button_s120};
        int[] minutes = {30, 60, 120};
        // Each button stores snoozeUntil in wall-clock ms, 30, 60 and 120 minutes from now; each
        // click overwrites the one before.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(System.currentTimeMillis() + minutes[i] * 60 * 1000L, prefs.getLong("snoozeUntil", 0), 500);
            assertEquals("Snoozing " + minutes[i] + " minutes", ShadowToast.getTextOfLatestToast());
        }

        Band band = new Band();
        Band.check();
        // With a snooze set and a bonded band, the check opens no GATT connection but still
        // schedules the next alarm at the 10 minute interval.
        assertTrue(shadowOf(band.device).getBluetoothGatts().isEmpty());
        assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 500);
    }

    @Test
    public void connectWithoutBodySensorsAsksForThemAgain() throws Exception {
        MainActivity main = Screens.main();
        // The launch request is kept so the test can tell that a second, separate request follows
        // the dialog.
        ShadowActivity.PermissionsRequest atStart = shadowOf(main).getLastRequestedPermission();
        main.findViewById(R.id.button_fit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Body sensor access needed", shadowOf(dialog).getTitle().toString());

        // The dialog's positive button leads to the new body sensor request.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        ShadowActivity.PermissionsRequest again = shadowOf(main).getLastRequestedPermission();
        assertNotSame(atStart, again);
        assertEquals(Manifest.permission.BODY_SENSORS, again.requestedPermissions[0]);
    }

    @Test
    public void connectGoogleFit() throws Exception {
        // With the permission granted, the button goes straight to the consent activity, whose
        // request code is checked as it stands.
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        MainActivity main = Screens.main();
        main.findViewById(R.id.button_fit).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(13237, consent.requestCode);

        // A RESULT_OK answer marks Fit as connected and shows a disabled Disconnect button.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals("Google fit is connected", text(main, R.id.textView));
        Button disconnect = main.findViewById(R.id.button_fit);
        assertEquals("Disconnect", disconnect.getText().toString());
        assertFalse(disconnect.isEnabled());

        // The startup check asks for the same access as the request did.
        assertEquals("Google fit is connected", text(Screens.main(), R.id.textView));
    }

    @Test
    public void batteryPromptOpensSettingsOrStopsAsking() throws Exception {
        Screens.main();
        // The first launch shows the battery dialog, and its positive button opens the battery
        // optimisation settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        Screens.main();
        // The neutral button stores showBatteryWarning as false, so the next launch adds no
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screens.idle();
        assertFalse(prefs.getBoolean("showBatteryWarning", true));
        int shown = ShadowDialog.getShownDialogs().size();
        Screens.main();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Nor is it shown when the app is already exempt.
        prefs.edit().clear().commit();
        // Clearing the preferences first puts showBatteryWarning back to its default, so only the
        // exemption keeps the dialog away.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Screens.main();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void interstitialShowsOnceOnReturnAfterManyRuns() throws Exception {
        // numRuns is preset to 25 so this launch counts as one after many runs.
        prefs.edit().putInt("numRuns", 25).commit();
        // A controller is returned so the test can drive the activity through its lifecycle.
        ActivityController<? extends Activity> main = Start.launch();
        returnFrom(main, R.id.button_readings);
        assertEquals(1, interstitialsShown());
        // A pause and resume without leaving for another screen shows no further interstitial.
        main.pause().resume();
        assertEquals(1, interstitialsShown());
        returnFrom(main, R.id.button_log);
        // Returning from the log screen shows a second one.
        assertEquals(2, interstitialsShown());
    }

    private static void returnFrom(ActivityController<? extends Activity> main, int buttonId) {
        // The click opens the other screen; the stop, restart, start, resume sequence stands for
        // coming back to the main one.
        main.get().findViewById(buttonId).performClick();
        main.pause().stop().restart().start().resume();
    }

    private static long interstitialsShown() {
        // Counts the lines under the Ads tag that start with the shown message.
        return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.startsWith("Interstitial ad shown")).count();
    }

    @Test
    public void helpAndPrivacyLoadTheirPages() throws Exception {
        MainActivity main = Screens.main();
        // Each button opens a screen whose WebView loads its own page.
        WebView help = Screens.open(main, R.id.button_help).findViewById(R.id.webView);
        assertEquals("https://heartlogger.example/heartmonitor/apphelp.html", shadowOf(help).getLastLoadedUrl());
        WebView privacy = Screens.open(main, R.id.button_privacy).findViewById(R.id.webView);
        assertEquals("https://heartlogger.example/heartmonitor/legal/privacy_policy.html", shadowOf(privacy).getLastLoadedUrl());
    }
}
