// Stand-in for Crashlytics: there is no crash reporting here; start only says so in the log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting is not available here");
    }
}
