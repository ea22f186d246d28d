/*
 * Stand-in for the Facebook SDK's LoginButton (sign-in and share service).
 * This is a plain stand-in, not the real library: a real android.widget.Button
 * that a layout can hold (R.layout.button_login_layout). A click signs in at once,
 * with no account and no network: as the platform does when the login screen
 * closes, it posts onActivityResult(RESULT_OK) to the fragment given to
 * setFragment on the main thread. The fragment forwards it to its CallbackManager,
 * which makes the fixed stand-in token current and calls the registered
 * FacebookCallback's onSuccess with it.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    static final int REQUEST_CODE = 7302;
    static final String STAND_IN_TOKEN = "stand-in-access-token";

    private Fragment fragment;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Log in");
        }
    }

    /** The stand-in grants every login, so the permissions are not kept. */
    public void setReadPermissions(String... permissions) {
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultReceiver() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    AccessToken token = new AccessToken(STAND_IN_TOKEN);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment != null && fragment.isAdded()) {
                    fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
                }
            }
        });
        return true;
    }
}
