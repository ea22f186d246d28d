/*
 * Holds one process-wide pair of private SharedPreferences files and reads and writes a "TimeApp"
 * long in the second one; both files are opened with the Context passed to the first getInstance
 * call.
 */
package jp.gartador.zipangu.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ScreenPreference {

    private SharedPreferences mPref;
    private SharedPreferences sharedPreferences;
    private static ScreenPreference mInstance = null;

    private Context context;

    private String sharedName = "screenmanager_play";
    private String sharedName1 = "screenmanager_play1";

    private ScreenPreference(Context context) {
        mPref = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE);
        sharedPreferences = context.getSharedPreferences(sharedName1, Context.MODE_PRIVATE);
        this.context= context;
    }

    public SharedPreferences getmPref() {
        return mPref;
    }

    /**
     * Later calls ignore their context argument, and the null check is not synchronized.
     */
    public static ScreenPreference getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ScreenPreference(context);
        }
        return mInstance;
    }

    public void setTimeApp(long time) {
        // commit writes synchronously before returning.
        sharedPreferences.edit().putLong("TimeApp", time).commit();
    }

    public long getTimeApp() {
        // Returns 1 when no time has been stored yet.
        long temp = sharedPreferences.getLong("TimeApp", 1);
        return temp;
    }

}
