/*
 * Shows a non-cancelable alert explaining that Bluetooth, camera or storage access is needed. It
 * picks the title, message and icon from whichever extra the launching intent carries. The
 * Settings button gets both this activity and that intent, while Cancel gets this activity. The
 * dialog is kept in a field so onDestroy can take it down with the activity.
 */
package com.taldevel.mobileprintutil;

import app.printing.SettingsClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.CancelClickListener;

public class DialogActivity extends Activity {
	
	public AlertDialog dialog;
	public String message;
	public String title;
	public Drawable icon;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("DialogActivity","DialogActivity onCreate!");
		
		Intent intent = getIntent();
		
		// The checks are not exclusive: each matching extra overwrites the previous one, so an
		// intent with both camera and storage gets the storage text. With none of the four extras,
		// title, message and icon stay null.
		if(intent.hasExtra("enable_bluetooth")) {
			title = "Bluetooth";
			message = "Bluetooth required for connection, please allow in the settings.";
			icon = this.getResources().getDrawable(R.drawable.bluetooth);
		}

		if(intent.hasExtra("bluetooth")) {
			title = "Bluetooth permission";
			message = "Bluetooth required for connection, please allow in the settings.";
			icon = this.getResources().getDrawable(R.drawable.bluetooth);
		}
		
		if(intent.hasExtra("camera")) {
			title = "Camera permission";
			message = "Camera required to take image, please allow in the settings.";
			icon = this.getResources().getDrawable(R.drawable.ic_camera);
		}
		
		if(intent.hasExtra("storage")) {
			title = "Storage permission";
			message = "Storage required to save image, please allow in the settings.";
			icon = this.getResources().getDrawable(R.drawable.ic_storage);
		}
		
		dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIcon(icon);
		dialog.setCancelable(false);
		dialog.setButton("Settings", new SettingsClickListener(this,intent));
		dialog.setButton2("Cancel", new CancelClickListener(this,3));
		dialog.show();

		// Force portrait orientation except on Android 8.0
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	@Override
	public final void onDestroy() {
		
		Log.i("DialogActivity","Destroy");
		
		// Cancelling here closes the dialog before the activity's window goes away.
		dialog.setCancelable(true);
		dialog.cancel();
		super.onDestroy();
		
	}
}
