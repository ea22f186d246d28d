/*
 * Stand-in for the Facebook SDK's AccessToken (sign-in and share service).
 * This is a plain stand-in, not the real library. The current token is kept in
 * memory only: it is set by a LoginButton login and is null until then.
 * Tests may set or clear it with setCurrentAccessToken.
 */
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /** null means "not logged in" (IntroduceFragment, PalletFacebookSender). */
    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
