/*
 * Seeds the log table by SQL, opens the log screen from the main screen, and checks the logging
 * switch, the list order and the clear button. The rows are inserted newest first, so the
 * oldest-first order the list shows comes from the screen, not from insertion order.
 */
package uk.tallatia.heartratelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LogScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logScreenSwitchesListsAndClearsTheLog() throws Exception {
        // Two rows out of time order, with times in seconds.
        new LogDbHelper(app).getWritableDatabase().execSQL(
                "INSERT INTO log values(1700000600, 'second'), (1700000000, 'first')");
        Activity screen = Screens.open(Screens.main(), R.id.button_log);

        Switch logSwitch = screen.findViewById(R.id.switch_log);
        // Logging starts off, and one click stores logEnabled as true.
        assertFalse(logSwitch.isChecked());
        logSwitch.performClick();
        assertTrue(Screens.settings().getBoolean("logEnabled", false));

        ListView list = screen.findViewById(R.id.listview1);
        assertEquals(2, list.getAdapter().getCount());
        View oldest = list.getAdapter().getView(0, null, list);
        // The stored seconds are turned into ms for Date and formatted in the default time zone,
        // matching the time text the row shows.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L));
        assertEquals(time, ((TextView) oldest.findViewById(R.id.textView_time)).getText().toString());
        assertEquals("first", ((TextView) oldest.findViewById(R.id.textView_reading)).getText().toString());

        screen.findViewById(R.id.button_clearlog).performClick();
        // The list is looked up again after clearing; both it and the table must be empty.
        assertEquals(0, ((ListView) screen.findViewById(R.id.listview1)).getAdapter().getCount());
        assertTrue(Band.rows(new LogDbHelper(app), "SELECT * FROM log").isEmpty());
    }
}
