/*
 * Wakes the screen briefly and sends each incoming intent to one of three services:
 * GcmIntentService, iBeaconIntentService or GcmSleepIntentService. The choice depends on the
 * static flag RootActivityImpl.boot_app and on the intent action. startWakefulService holds a wake
 * lock, and the started service must release it through completeWakefulIntent. setPower cancels an
 * alarm whose broadcast comes back to this receiver with the action "SET_POWER".
 */
package jp.gartador.zipangu.network.service;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import jp.gartador.zipangu.RootActivityImpl;
import jp.gartador.zipangu.beacon.service.iBeaconIntentService;

/**
 * Service を起動するためのレシーバ
 * WakefulBroadcastReceiver を継承
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The value is in milliseconds. acquire(TIMEOUT) releases this screen wake lock on its
            // own after 1.5 s, so no release call follows.
            long TIMEOUT = 1500;

            //TODO GCM WakeLock kills Illegal State Exception関係　スリープ解除処理
            //端末がスリープ状態であっても継続的に動作させたい場合に使用します。
            PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "PalletBiz");
            mWakeLock.acquire(TIMEOUT);

            //通常時
            if (RootActivityImpl.boot_app) {
                ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
                // Start the service, keeping the device awake while it is launching.
                // WakefulBroadcastReceiver.completeWakefulIntent で解除？
                startWakefulService(context, (intent.setComponent(comp)));
                setResultCode(Activity.RESULT_OK);
            } else if (GcmBroadcastReceiver.class.getName().equals(intent.getAction()) && !RootActivityImpl.boot_app) {
                ComponentName comp = new ComponentName(context.getPackageName(), iBeaconIntentService.class.getName());
                startWakefulService(context, (intent.setComponent(comp)));
                setResultCode(Activity.RESULT_CANCELED);
            } else {
                //TODO GCM WakeLock kills Illegal State Exception関係　スリープ時処理
                ComponentName comp = new ComponentName(context.getPackageName(), GcmSleepIntentService.class.getName());
                startWakefulService(context, (intent.setComponent(comp)));
                setResultCode(Activity.RESULT_OK);
            }

        } catch (Exception e) {
            // Any failure, including in the wake lock calls, is only printed, and the broadcast
            // then ends without starting a service.
            e.printStackTrace();
        }

    }

    /**
     * PendingIntent matching uses the component, the action and request code 0, so this cancels
     * only an alarm that was set with an equal intent.
     */
    public static void setPower(Context context) {
        //TODO GCM WakeLock kills Illegal State Exception関係　スリープ状態の変化時（解除時）処理
        Intent sleepIntent = new Intent(context, GcmBroadcastReceiver.class);
        sleepIntent.setAction("SET_POWER");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, sleepIntent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

}
