/*
 * Runs when a check alarm fires. It takes WakefulIntentService's static lock and then starts the
 * BandMonitor service, so the service is started while that lock is held.
 */
package uk.tallatia.heartratelogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hold a wake lock while the monitor service is started
        Log.d("alarmRecv","onReceive");
        WakefulIntentService.acquireStaticLock(context);
        Intent i = new Intent(context, BandMonitor.class);
        context.startService(i);
    }

}
