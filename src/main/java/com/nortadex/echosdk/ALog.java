package com.nortadex.echosdk;

import android.util.Log;

/**
 * Short debug log used by EchossLayout. Same switch
 * as EchossLog: EchossManager.debugEnabled.
 */
class ALog {
	static void d(String tag, String msg) {
		// The flag is read on every call, so switching it takes effect at once.
		if(EchossManager.debugEnabled) Log.d(tag, msg);
	}
}
