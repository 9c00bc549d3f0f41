/*
 * Shows the in-progress screen and reloads preferences into Globals from the app's default
 * shared-preferences file. It then publishes its label view through a static field and starts
 * InProgressTask with this activity.
 */
package com.taldevel.mobileprintutil;

import app.printing.Globals;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import tasks.InProgressTask;

public class InProgress extends Activity {

	/**
	 * Static so other code can reach the label; each onCreate replaces it with the newest
	 * instance's view.
	 */
	public static TextView label;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Log.i("InProgress","InProgress onCreate!");
		
		setContentView(R.layout.in_progress);

		// Force portrait orientation except on Android 8.0
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Reload the preferences
		Globals.loadPreferences(getSharedPreferences(this.getPackageName()+"_preferences", Activity.MODE_PRIVATE));

		ProgressBar progressBarCircularIndetermine = (ProgressBar)findViewById(R.id.progress_circular);
		
		label = (TextView) findViewById(R.id.label);
		
    	// Started last, once the preferences and the label are in place.
    	new InProgressTask(this, 2).execute("start");
	}
}
