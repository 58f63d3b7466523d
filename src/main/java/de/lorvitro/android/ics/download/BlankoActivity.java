/*
 * Activity that finishes as soon as it is created and shows nothing.
 */
package de.lorvitro.android.ics.download;

import android.app.Activity;
import android.os.Bundle;

public class BlankoActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

}
