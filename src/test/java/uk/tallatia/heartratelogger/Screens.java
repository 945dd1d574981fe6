package uk.tallatia.heartratelogger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Drives the app's screens as a user would: from the launcher, then by its buttons.
class Screens {

    /**
     * The cast fails if the manifest's launcher activity is not MainActivity.
     */
    static MainActivity main() throws Exception {
        return (MainActivity) Start.launch().get();
    }

    // Clicks the button and opens the screen that it starts.
    static Activity open(Activity from, int buttonId) throws Exception {
        from.findViewById(buttonId).performClick();
        // Null when the click started no activity, and the next line then throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Built from the started intent, so the new screen sees what the click put in it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // The preferences that MainActivity and BandMonitor keep their settings in.
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("heartratesettings", Context.MODE_PRIVATE);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
