/*
 * Lets the user type data to print. The text saved under lastText in the shared preferences is put
 * into the input field, text changes go to LastTextSaver, and clicks on the print button go to
 * ShareClickListener. An interstitial ad loads with AdLoadCallback, a bottom banner loads into the
 * layout's AdView, and the close button is handled by AdClickListener.
 */
package com.taldevel.mobileprintutil;

import app.printing.AdClickListener;
import app.printing.AdLoadCallback;
import app.printing.Globals;
import app.printing.ShareClickListener;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.LastTextSaver;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;

public class LetsTryData extends Activity {
  public InterstitialAd interstitialAd;
  public SharedPreferences prefs;
  public Button bt_close;
  public EditText inputText;
  public AdView bottomAdView;

  /**
   * Left empty, so the back key does nothing on this screen.
   */
  @Override
  public final void onBackPressed()
  {
  }

  @Override
  public final void onCreate(Bundle paramBundle)
  {
	  super.onCreate(paramBundle);
	  setContentView(R.layout.activity_try_data);

	  // This is the same preferences file LetsPrint uses, so settings saved there apply here too.
	  this.prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
	  Globals.loadPreferences(this.prefs);

	  this.inputText = ((EditText)findViewById(R.id.et_inputdata));
	  // With nothing saved, the field starts empty.
	  String str = this.prefs.getString("lastText", "");
	  this.inputText.setText(str);
	  this.inputText.addTextChangedListener(new LastTextSaver(this, 2));
	  ((Button)findViewById(R.id.bt_printdata)).setOnClickListener(new ShareClickListener(this));
	  this.bt_close = ((Button)findViewById(R.id.close_btn));

      // The ad load result is delivered to AdLoadCallback rather than returned here.
      AdRequest adRequest = new AdRequest.Builder().build();
      InterstitialAd.load(this,getString(R.string.full_ad_unit_id), adRequest,
              new AdLoadCallback(this, 0));


       // Look up the AdView as a resource and load a request.
       bottomAdView = (AdView)this.findViewById(R.id.adViewBottom);
       AdRequest adRequest2 = new AdRequest.Builder().build();
       bottomAdView.loadAd(adRequest2);


	  this.bt_close.setOnClickListener(new AdClickListener(this));
  }


  @Override
  public final void onSaveInstanceState(Bundle paramBundle)
  {
    Log.i(null, "in onSaveInstanceState - saving et_data string content");
  }

  /**
   * Creates the mobileprintutil folder on external storage at construction, as the other
   * activities do.
   */
  public LetsTryData() {
    long l0 = System.currentTimeMillis();
    long l1 = System.currentTimeMillis();

    String path = Environment.getExternalStorageDirectory().toString()+"/mobileprintutil";
    File file = new File(path);

    file.mkdirs();
    long curTime = System.currentTimeMillis();

  }

public final static int defaultValue = 0;

}
