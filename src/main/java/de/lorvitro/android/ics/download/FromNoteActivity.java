/*
 * Sets the static MainActivity.fromNote flag to true, logs it, and finishes at once without
 * showing a layout.
 */
package de.lorvitro.android.ics.download;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import de.lorvitro.android.ics.activities.categories.MainActivity;

public class FromNoteActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.fromNote = true;
		Log.d("Note", "fromNote");
		finish();
	}

}
