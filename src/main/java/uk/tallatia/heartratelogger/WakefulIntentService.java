/*
 * Runs subclass work on IntentService's worker thread, one intent at a time, and hands
 * doWakefulWork a single process-wide partial wakelock. acquireStaticLock takes that lock. Because
 * the lock is reference counted, each acquire needs a matching release.
 */
package uk.tallatia.heartratelogger;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

// An IntentService that holds a shared partial wakelock while doing its work.
public abstract class WakefulIntentService extends IntentService {
    public static final String LOCK_NAME_STATIC="doWakefulWork:";
    private static PowerManager.WakeLock lockStatic=null;

    public static void acquireStaticLock (Context context) {
        // The wakelock is held for at most three minutes before it is released automatically.
        getLock(context).acquire(180000);
    }

    /**
     * Synchronized so that concurrent first calls create only one lock, which every subclass then
     * shares.
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic==null) {
            PowerManager mgr=(PowerManager)context.getSystemService(Context.POWER_SERVICE);
            lockStatic=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }
        return(lockStatic);
    }

    public WakefulIntentService(String name) {
        super(name);
    }

    @Override
    final protected void onHandleIntent (Intent intent) {
        try {
            Log.d("handleIntent", "Going to do work");
            doWakefulWork(intent, getLock(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void doWakefulWork (Intent intent, PowerManager.WakeLock lock);
}
