/*
 * Stores each refreshed Firebase token in the static RootActivityImpl.user_data, replacing the
 * value stored before.
 */
package jp.gartador.zipangu.network.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.gartador.zipangu.RootActivityImpl;

/**
 * FCMのToken発行を受け取る
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public MyFirebaseInstanceIDService(){
    }
    private static final String TAG = "MyFirebaseInsIDService";
    RootActivityImpl root;

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // user_data is static and must already be non-null when the refresh arrives.
        RootActivityImpl.user_data.setUser_Device_FCM(refreshedToken);

        Log.d(TAG, "New Token received"); // ログ表示
    }
}
