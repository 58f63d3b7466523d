// Stand-in for the Facebook SDK 3 UiLifecycleHelper: keeps the activity's StatusCallback registered
// on the active session from onCreate to onDestroy.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.addCallback(callback);
    }

    /**
     * Empty here; the SDK helper re-adds the callback to the active session on resume.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /** No login activity runs here, so there is no result to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        Session.removeCallback(callback);
    }
}
