/*
 * Shows the HTML that LetsPrint stored in Globals.printContent in a WebView, then passes the page,
 * a fresh JPEG file and this activity to PrintWebViewClient. createImageFile makes a unique temp
 * file in the app's external Pictures folder. onCreate turns on JavaScript and registers a
 * WebViewResizer bridge, and resize, which JavaScript can call, queues a WebViewResizeTask on the
 * UI thread.
 */
package com.taldevel.mobileprintutil;

import app.printing.Globals;
import app.printing.PrintWebViewClient;
import app.printing.WebViewResizeTask;
import app.printing.WebViewResizerBridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import text.TextJoiner;

public class WebViewClientActivity extends Activity {
public WebView webView;
public String htmlContent="";
public File imageFile;
public final static int defaultFlag = 0;

/**
 * The prefix is JPEG_, then a timestamp to the second, then _. createTempFile adds random digits
 * before .jpg, so two calls in the same second still get different names. If getExternalFilesDir
 * returns null, the default temp directory is used.
 */
public final File createImageFile() throws IOException {
    // Create an image file name
    String imageFileName = TextJoiner.join("JPEG_", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()), "_");
    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(
        imageFileName,  /* prefix */
        ".jpg",         /* suffix */
        storageDir      /* directory */
    );
    return image;
}


public WebViewClientActivity() {
    String path = Environment.getExternalStorageDirectory().toString()+"/mobileprintutil";
    File file = new File(path);

    file.mkdirs();
    long curTime = System.currentTimeMillis();

}

@Override
public final void onCreate(Bundle paramBundle)
{
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_print_image);
    SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
    Globals.loadPreferences(prefs);
    webView = (WebView)findViewById(R.id.mywebView);
    // LetsPrint sends sessionId in EXTRA_TEXT, not the page itself.
    htmlContent = getIntent().getStringExtra(Intent.EXTRA_TEXT);

	long curTime = System.currentTimeMillis();

	// If creating the file fails, imageFile stays null and is still passed to PrintWebViewClient.
	try {
		imageFile = createImageFile();
	} catch (IOException e) {
		e.printStackTrace();
	}

	float density = getApplicationContext().getResources().getDisplayMetrics().density;
	DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	int width = metrics.widthPixels;

	// Scaling is 3 divided by density, times the width over 1080, times 100, rounded down. Density
	// 2.75 with a width of 1080 gives 1.0909 × 1 × 100, or 109.
	float scalePercent = (int) Math.floor(3.0f / density * ((float)width / 1080.0f) * 100.0f);
	Log.i(null, "disp_width: "+width);
	Log.i(null, "scaling: "+scalePercent);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new WebViewResizerBridge(), "WebViewResizer");
    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

   htmlContent = "<!DOCTYPE html><html><head><title>webView to Image</title></head><body style=\"margin: 0px;\"><div style=\"word-wrap:break-word; width: 100%;\">"+htmlContent;

   htmlContent = TextJoiner.appendTo(new StringBuilder(), htmlContent, "</div></body></html>");

    // The page comes from Globals.printContent, which LetsPrint already wrapped in a UTF-8 HTML
    // page; the charset in the MIME type matches that.
    webView.loadDataWithBaseURL(null, Globals.printContent.toString(), "text/html; charset=utf-8", null, null);
    String configuredMessage = "Looks NOT configured!";

	if(Globals.configured) {
    configuredMessage = "Looks configured!";
	}
	Log.i(null, configuredMessage);

    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setVisibility(WebView.VISIBLE);

    webView.setWebViewClient(new PrintWebViewClient(this, webView, imageFile, this));

}

  @Override
  public final void onSaveInstanceState(Bundle paramBundle)
  {
    Log.i(null, "in onSaveInstanceState - saving et_data string content");
  }


// Called from JavaScript with the rendered content height.
@JavascriptInterface
public void resize(float height) {
    Log.i(null, "lets resize height: " + height);
    runOnUiThread(new WebViewResizeTask(this, height));
}

}
