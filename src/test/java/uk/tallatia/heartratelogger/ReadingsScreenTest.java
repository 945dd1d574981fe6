/*
 * Seeds the readings table by SQL and opens the readings screen from the main one to check its
 * day-grouped expandable list, the confirmed clear and the CSV export. Times are stored in
 * seconds. The seconds helper builds them in the default time zone, the same zone the expected
 * texts are formatted in, so the results do not depend on where the test runs.
 */
package uk.tallatia.heartratelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReadingsScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inserts one row of time in seconds and BPM, passing both as bound arguments.
     */
    private void store(long time, int reading) {
        new ReadingsDbHelper(app).getWritableDatabase()
                .execSQL("INSERT INTO readings values(?, ?)", new Object[]{time, reading});
    }

    private static long seconds(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear resets every field, so seconds and milliseconds are zero and only the given day,
        // hour and minute of the fixed month remain.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute);
        // Divides the ms by 1000 because the readings table holds seconds.
        return calendar.getTimeInMillis() / 1000L;
    }

    private Activity readingsScreen() throws Exception {
        return Screens.open(Screens.main(), R.id.button_readings);
    }

    @Test
    public void readingsAreGroupedByDayNewestFirst() throws Exception {
        // Two readings fall on the later day and are stored out of order; the one just after
        // midnight must group with that day, not with the day before.
        store(seconds(4, 23, 50), 70);
        store(seconds(5, 8, 0), 80);
        store(seconds(5, 0, 10), 75);
        ExpandableListView list = readingsScreen().findViewById(R.id.listview1);
        ExpandableListAdapter days = list.getExpandableListAdapter();

        // Days run newest first, and within a day the rows run newest first: 08:00 before 00:10.
        assertEquals(2, days.getGroupCount());
        assertEquals("2024-03-05", header(list, 0));
        assertEquals("2024-03-04", header(list, 1));
        assertEquals(2, days.getChildrenCount(0));
        assertEquals("2024-03-05 08:00:00 80", row(list, 0, 0));
        assertEquals("2024-03-05 00:10:00 75", row(list, 0, 1));
        assertEquals("2024-03-04 23:50:00 70", row(list, 1, 0));
    }

    private static String header(ExpandableListView list, int group) {
        // Builds the group view with no recycled view, then reads its header text.
        View view = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return ((TextView) view.findViewById(R.id.lblListHeader)).getText().toString();
    }

    private static String row(ExpandableListView list, int group, int child) {
        View view = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        // Joins the time and BPM texts of one child row with a space.
        return ((TextView) view.findViewById(R.id.textView_time)).getText() + " "
                + ((TextView) view.findViewById(R.id.textView_reading)).getText();
    }

    @Test
    public void clearAsksThenEmptiesTheReadings() throws Exception {
        store(seconds(4, 12, 0), 70);
        Activity screen = readingsScreen();
        screen.findViewById(R.id.button_cleardb).performClick();
        // Clearing first asks for confirmation; only the positive button empties the table and the
        // list.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear Readings", shadowOf(confirm).getTitle().toString());

        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertTrue(Band.rows(new ReadingsDbHelper(app), "SELECT * FROM readings").isEmpty());
        ExpandableListView list = screen.findViewById(R.id.listview1);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void exportSharesACsvThatTheReceiverCanRead() throws Exception {
        store(1700000000, 70);
        store(1700000600, 80);
        Activity screen = readingsScreen();
        screen.findViewById(R.id.button_exportdb).performClick();
        // Export starts a chooser wrapping an ACTION_SEND whose stream is a content URI from the
        // app's FileProvider.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", csv.getScheme());
        assertEquals("uk.tallatia.heartratelogger.fileprovider", csv.getAuthority());
        assertTrue(csv.getPath().endsWith("heartratelogger.csv"));

        try (InputStream in = app.getContentResolver().openInputStream(csv)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The CSV has a header, then the rows newest first as time in seconds and BPM, each
            // line ending in a newline.
            assertEquals("Time,Reading\n1700000600,80\n1700000000,70\n", text);
        }
    }
}
