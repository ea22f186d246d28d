/*
 * Stand-in for the Facebook SDK's FacebookCallback (sign-in and share service).
 * This is a plain stand-in, not the real library. Exactly one of the three methods
 * is called for each login or share, when the fragment hands its onActivityResult
 * to CallbackManager.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
