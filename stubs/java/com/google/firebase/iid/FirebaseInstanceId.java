/*
 * Stand-in for Firebase's FirebaseInstanceId (the push service's token).
 * This is a plain stand-in, not the real library: the token is a random UUID,
 * made once per install and kept in the app's SharedPreferences
 * ("stand-in.firebase.iid"). getToken() returns null until a
 * FirebaseInstanceIdService of the app has started, as the real one does before
 * its token exists.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /** Set by FirebaseInstanceIdService when it starts. */
    static Context context;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (context == null) {
            return null;
        }
        SharedPreferences pref = context.getSharedPreferences("stand-in.firebase.iid", Context.MODE_PRIVATE);
        String token = pref.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            pref.edit().putString("token", token).commit();
        }
        return token;
    }
}
