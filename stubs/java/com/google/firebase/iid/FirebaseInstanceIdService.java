/*
 * Stand-in for Firebase's FirebaseInstanceIdService (the push service's token).
 * This is a plain stand-in, not the real library: each start of the service
 * (the platform starts it with action com.google.firebase.INSTANCE_ID_EVENT when
 * the token is issued) calls onTokenRefresh once and stops it again.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FirebaseInstanceId.context = getApplicationContext();
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called when FirebaseInstanceId.getInstance().getToken() has a new token. */
    public void onTokenRefresh() {
    }
}
