/*
 * Stand-in for the Facebook SDK's FacebookException (sign-in and share service).
 * This is a plain stand-in, not the real library.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
