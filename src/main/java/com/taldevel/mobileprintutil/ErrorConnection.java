/*
 * Shows the connection error screen, held in portrait outside Android 8.0, and hands its close
 * button to ErrorConnectionCloser with this activity.
 */
package com.taldevel.mobileprintutil;

import app.printing.ErrorConnectionCloser;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

public class ErrorConnection extends Activity {

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		Log.i("ErrorConnection","ErrorConnection onCreate!");
		
		setContentView(R.layout.error_connection);
		
		// Force portrait orientation except on Android 8.0
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		try
		{
			// If the layout lacks the close id, findViewById returns null and the cast still
			// passes. The NullPointerException below is then logged, leaving the screen without a
			// close handler.
			Button closeButton = (Button) findViewById(R.id.close);		
			closeButton.setOnClickListener(new ErrorConnectionCloser(this));
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
}
