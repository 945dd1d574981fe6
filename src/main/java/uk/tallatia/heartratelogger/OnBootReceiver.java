package uk.tallatia.heartratelogger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

// This class is called by android when it first boots.
public class OnBootReceiver extends BroadcastReceiver {
    // This is how long the alarm should wait (in milliseconds) before triggering the OnAlarmReceiver
    final private static int PERIOD=60*1000;

    public OnBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm is one-shot, so only one wake-up is scheduled here per boot;
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. PERIOD is 60000 ms,
        // one minute.
        AlarmManager am=(AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));

        Intent i=new Intent(context, OnAlarmReceiver.class);
        // Request code 0 with no flags, so a second call with the same intent yields the same
        // PendingIntent and replaces the earlier alarm.
        PendingIntent pi= PendingIntent.getBroadcast(context, 0, i, 0);

        // Set the alarm to go off PERIOD ms from now.
        long triggerTime=SystemClock.elapsedRealtime()+PERIOD;

        Log.d("bootRecv", "onReceive");

        // Version check: If android level >= 23 then we use the method for setExactAndAllowWhileIdle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle exists from API 23 and lets the alarm fire during Doze;
            // setExact below is the fallback for older levels.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
        }
    }
}
