/*
 * Logs a failed device action as a warning with its stack trace and tells the user with a short
 * toast, which must be shown from a thread that has a Looper.
 */
package de.lorvitro.android.ics.cast;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Tells the user that a cast action failed.
	 */
	public static void handleException(Context context, Exception e) {
		Log.w(TAG, "Cast action failed", e);
		Toast.makeText(context, "Die Aktion auf dem Cast-Gerät ist fehlgeschlagen.",
				Toast.LENGTH_SHORT).show();
	}
}
