// Stand-in for Google Analytics v3 EasyTracker: no analytics service here, each hit and each
// activity start and stop is written to the log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;
    private Map<String, String> lastHit;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    /**
     * This only logs the hit and keeps it; the real EasyTracker queues each hit for dispatch to
     * Google Analytics.
     */
    public void send(Map<String, String> hit) {
        lastHit = hit;
        Log.i(TAG, "hit " + hit);
    }

    /** The hit sent last (null before the first), for tests. */
    public Map<String, String> getLastHit() {
        return lastHit;
    }

    public void activityStart(Activity activity) {
        Log.i(TAG, "activity start " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        Log.i(TAG, "activity stop " + activity.getClass().getSimpleName());
    }
}
