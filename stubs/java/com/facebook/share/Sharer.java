/*
 * Stand-in for the Facebook SDK's Sharer (sign-in and share service).
 * This is a plain stand-in, not the real library.
 */
package com.facebook.share;

public interface Sharer {

    /** Handed to FacebookCallback.onSuccess after a ShareDialog share. */
    class Result {
    }
}
