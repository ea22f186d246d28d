/*
 * Stand-in for the support library's WakefulBroadcastReceiver, which support-v4 r7
 * lacks. This is a plain stand-in written for this project, not the library's code.
 * startWakefulService starts the service and holds a partial wake lock (at most
 * one minute) until the service passes the same intent to completeWakefulIntent;
 * the lock is found again by an int extra that startWakefulService adds.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK = "stand-in.wakeful.lock";
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

    private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
    private static int lastLockId = 0;

    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (wakeLocks) {
            int lockId = ++lastLockId;
            intent.putExtra(EXTRA_WAKE_LOCK, lockId);
            ComponentName started = context.startService(intent);
            if (started != null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "wakeful:" + started.getShortClassName());
                // Unlike the library, the lock here stays reference-counted; the library turns
                // counting off.
                lock.acquire(WAKE_LOCK_TIMEOUT);
                wakeLocks.put(lockId, lock);
            }
            return started;
        }
    }

    /** Releases the wake lock taken for intent; false when it holds none. */
    public static boolean completeWakefulIntent(Intent intent) {
        int lockId = intent.getIntExtra(EXTRA_WAKE_LOCK, 0);
        if (lockId == 0) {
            return false;
        }
        synchronized (wakeLocks) {
            PowerManager.WakeLock lock = wakeLocks.remove(lockId);
            if (lock == null) {
                return false;
            }
            if (lock.isHeld()) {
                lock.release();
            }
            return true;
        }
    }
}
