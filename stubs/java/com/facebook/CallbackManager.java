/*
 * Stand-in for the Facebook SDK's CallbackManager (sign-in and share service).
 * This is a plain stand-in, not the real library. ShareDialog and LoginButton
 * register a receiver under their request code; the fragment's onActivityResult,
 * forwarded here, hands the result to the receiver of that code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * In the library this is an interface, with no public register.
 */
public class CallbackManager {

    /** What a ShareDialog or LoginButton registers for its request code. */
    public interface ResultReceiver {
        void onResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultReceiver> receivers = new HashMap<Integer, ResultReceiver>();

    public void register(int requestCode, ResultReceiver receiver) {
        receivers.put(requestCode, receiver);
    }

    /** Returns false when nothing is registered for requestCode. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultReceiver receiver = receivers.get(requestCode);
        if (receiver == null) {
            return false;
        }
        receiver.onResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
