/*
 * Stand-in for the Facebook SDK's ShareDialog (sign-in and share service).
 * This is a plain stand-in, not the real library: show() posts nothing anywhere.
 * It keeps the content in the static field lastShared (for tests; clear it with
 * ShareDialog.lastShared = null) and then, as the platform does when the share
 * screen closes, posts onActivityResult(RESULT_OK) to the fragment on the main
 * thread. The fragment forwards it to its CallbackManager, which calls the
 * registered FacebookCallback's onSuccess.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    static final int REQUEST_CODE = 7301;

    /** The content of the last show() call. */
    public static volatile ShareLinkContent lastShared;

    private final Fragment fragment;

    public ShareDialog(Fragment fragment) {
        if (!FacebookSdk.isInitialized()) {
            throw new FacebookException("FacebookSdk.sdkInitialize has not been called");
        }
        this.fragment = fragment;
    }

    /** The stand-in can show every kind of content. */
    public static boolean canShow(Class<?> contentType) {
        // Always true here; in the library, the answer depends on the content and the device.
        return true;
    }

    public void show(ShareLinkContent content) {
        lastShared = content;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded()) {
                    fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, null);
                }
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, new CallbackManager.ResultReceiver() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
