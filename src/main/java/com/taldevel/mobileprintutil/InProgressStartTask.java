/*
 * Runs one print job from a launching intent. onCreate picks up the text to print from the
 * intent's EXTRA_TEXT or its data URI, picks the printer from the intent extras or from saved
 * preferences, and starts a PrintTask with this activity. sendToPrinter then writes the job
 * according to Globals.printMode. It either scales a stored image into printer raster bytes, hands
 * HTML to WebViewClientActivity, or writes plain text to Globals.outputStream. Success or failure
 * is kept in Globals flags that are saved back to preferences. For web jobs, requestPrintData
 * posts a JSON request whose reply arrives in onResponse, and onPrintResult asks for the next job
 * before finishing.
 */
package com.taldevel.mobileprintutil;

import app.printing.Globals;
import app.printing.ImageDownloadTask;
import app.printing.PrintTask;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.UsbEventReceiver;

import talvitra.net.PrintClient;
import talvitra.net.PrintStatusListener;

import raster.BitmapEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import http.ResponseListener;
import http.JsonRequestTask;

import org.json.JSONException;
import org.json.JSONObject;

import raster.BitmapPrintEncoder;

public class InProgressStartTask extends Activity implements PrintStatusListener, ResponseListener {

	/**
	 * Static, so it holds the label of whichever instance ran onCreate last.
	 */
	public static TextView labelStatus;

	/**
	 * One receiver object is registered for both the attach and the detach broadcasts in onCreate,
	 * and onDestroy unregisters it.
	 */
	public final UsbEventReceiver usbReceiver = new UsbEventReceiver(this, 10);

	public UsbInterface usbInterface;
	public PendingIntent permissionIntent;
	public UsbDevice usbDevice = null;
	public SharedPreferences preferences;
	public static PrintClient pClient;

	/**
	 * "0" means there is no web job to fetch; onResponse replaces it with the reply's id, and
	 * onPrintResult fetches again only when it is not "0".
	 */
	public String requestId = "0";
	public boolean fromWeb;
	/**
	 * onResponse compares the reply's data against this starting value: any other text gets "#lf#"
	 * appended, while an equal value leads to a new request when an id came back.
	 */
	public String content = "1.2.1";

	// 0: use the printer settings saved in the preferences
	public int directPrinterDeviceType = 0;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i("InProgressStartTask", "InProgressStartTask onCreate!");
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.in_progress);
		ProgressBar coolPb = (ProgressBar) findViewById(R.id.progress_circular);
		labelStatus = (TextView) findViewById(R.id.label);
		labelStatus.setText(getResources().getString(R.string.str_please_wait));
		
        // The screen is locked to portrait on every API level except O (26).
        if(android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        Intent intent = getIntent();
		// The file name is the package name plus "_preferences", which is the same file that
		// PreferenceManager's default preferences use.
		preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		Globals.loadPreferences(preferences);

		Log.d("***", "Load preferences:");
		Log.d("***", "firstload: " + Globals.firstLoad);
		Log.d("***", "manualload: " + Globals.manualLoad);

		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
		permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_IMMUTABLE);
		final IntentFilter permissionFilter = new IntentFilter("com.android.example.USB_PERMISSION");
		final IntentFilter attachedfilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		registerReceiver(usbReceiver, attachedfilter);
		final IntentFilter detachedfilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, detachedfilter);

		// EXTRA_TEXT takes priority. The data URI is read only when there is no EXTRA_TEXT and the
		// URI is at least 27 characters long.
		if (getIntent().hasExtra(Intent.EXTRA_TEXT)) {
            Log.i("InProgressStartTask", "extra text yes!");
			content = getIntent().getStringExtra(Intent.EXTRA_TEXT);

		} else if (getIntent().getData() != null && getIntent().getData().toString().length() >= 27) {
            Log.i("InProgressStartTask", "extra text no! Call from web");

			Uri data = getIntent().getData();
			// Everything after the first 27 characters is kept. For example, a 30-character URI
			// leaves a 3-character string, which is then URL-decoded.
			String s = data.toString().substring(27);

			try {
				// If decoding fails, the raw undecoded text is printed instead.
				content = URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				content = s;
				e.printStackTrace();
			}

		}
		// If neither source matched, content keeps its starting value, and that value is what goes
		// into Globals.printContent.
		Globals.printContent = new StringBuilder(content);

		Boolean printed_manually = false;
		if (getIntent().hasExtra("internal")) {
			printed_manually = true;
		}
		fromWeb = false;
		if (getIntent().hasExtra("fromWeb")) {
			fromWeb = true;
		}

		// Text that does not parse falls back to 0, which selects the saved printer below.
		if (intent.hasExtra("printer_type_id")) {
			directPrinterDeviceType = Globals.parseIntOrDefault(intent.getStringExtra("printer_type_id").toString(), 0);
		}

		if (directPrinterDeviceType == 0) {

			Log.i("InProgressStartTask", "directPrinterDeviceType 0");
            Log.i("InProgressStartTask", "Globals.blueToothDeviceAdress: " + Globals.bluetoothDeviceAddress);
			
			// The saved default printer type and USB ids are copied into the Globals fields that
			// the print path reads, and the saved Bluetooth address goes into
			// tmpBluetoothDeviceAddress.
			directPrinterDeviceType = Globals.defaultPrinterType;
			Globals.usbVendorId = Globals.defaultUsbVendorId;
			Globals.usbProductId = Globals.defaultUsbProductId;
			Globals.usbDeviceId = Globals.defaultUsbDeviceId;
			Globals.tmpBluetoothDeviceAddress = Globals.bluetoothDeviceAddress;
        } else {

			Log.i("InProgressStartTask", "directPrinterDeviceType not 0");

			// ip and port are read but not used
			if (getIntent().hasExtra("printer_ip")) {
				intent.getStringExtra("printer_ip").toString();
			}

			if (getIntent().hasExtra("printer_port")) {
				Globals.parseIntOrDefault(intent.getStringExtra("printer_port").toString(), 9100).intValue();
			}

			if (getIntent().hasExtra("printer_bt_adress")) {
				Globals.tmpBluetoothDeviceAddress = intent.getStringExtra("printer_bt_adress").toString();
			}

			if (getIntent().hasExtra("printer_usb_vendor_id")) {
				// Each USB id that does not parse becomes 9100. For example, "abc" gives
				// usbVendorId 9100. Absent extras leave the current Globals value unchanged.
				Globals.usbVendorId = Globals.parseIntOrDefault(intent.getStringExtra("printer_usb_vendor_id").toString(), 9100);
			}

			if (getIntent().hasExtra("printer_usb_product_id")) {
				Globals.usbProductId = Globals.parseIntOrDefault(intent.getStringExtra("printer_usb_product_id").toString(), 9100);
			}

			if (getIntent().hasExtra("printer_usb_device_id")) {
				Globals.usbDeviceId = Globals.parseIntOrDefault(intent.getStringExtra("printer_usb_device_id").toString(), 9100);
			}

		}

        Log.i("InProgressStartTask", "Globals.firstLoad: " + Globals.firstLoad);

		// MainActivity is launched in a new task, but onCreate carries on, so the PrintTask below
		// is still started.
		if (intent.hasExtra("config")) {


			Intent p = new Intent(getApplicationContext(), MainActivity.class);
			p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getApplicationContext().startActivity(p);

		} else if (fromWeb) {

            // This request is asynchronous. Its reply comes later through onResponse and may
            // arrive after PrintTask has already started.
            requestPrintData("0");

		}

		// The task is always started, whatever branch ran above, with the single argument "start".
		PrintTask printTask = new PrintTask(this);
		printTask.execute(new String[] {"start"});
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();
		// A single unregisterReceiver call removes both registrations made in onCreate.
		unregisterReceiver(usbReceiver);

	}

	/**
	 * Sends one job and returns false only when the fidel or escps write throws. Every other path
	 * returns true, including a missing image, so a failure is reported through
	 * Globals.printingFailed rather than the return value. Modes that do not return early end by
	 * starting downloads for the queued image URLs.
	 */
	public final boolean sendToPrinter(String data) {
        Log.i("InProgressStartTask","bluetoothSendData:");

		String to_print = "";

        // to_print is used only by the mling/deb64 and fidel/escps branches. The image branch
        // reads Globals.imagePath instead.
        to_print = Globals.prepareData(data);

    		// Each mode is accepted in both its '#' and '$' spellings.
    		if (Globals.printMode.equals("#prian#") || Globals.printMode.equals("$prian$")) {

                Log.i("InProgressStartTask", "prian! global currentImage path:");
                Log.i("InProgressStartTask", Globals.imagePath);

			Bitmap image = loadBitmap(Globals.imagePath);
			byte[] imageBytes;
			
		// With no image there is nothing to print. The job is marked failed and finished, saved,
		// and the method returns at once.
		if (image == null) {
			preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
			Globals.loadPreferences(preferences);
            Log.i("InProgressStartTask","set printingInProgress false");
            Log.i("InProgressStartTask","set printingFailed true");
            Log.i("InProgressStartTask","set inProgress false");

            Globals.printingInProgress = false;
            Globals.printingFailed = true;
            Globals.inProgress = false;
            Globals.savePreferences(preferences);
            return true;
		}	
			
    		int width = image.getWidth();
    		int height = image.getHeight();
                // targetWidth is the printable width in pixels: Globals.imageWidth counts bytes,
                // and each byte holds 8 dots. For example, imageWidth 48 gives 384.
                int targetWidth = Globals.imageWidth * 8;
			Bitmap combinedBitmap;
    		
    		if (width > targetWidth) {
    			
            Log.i("InProgressStartTask","image width > Globals imageWidth * 8");
    			
    			// Wide images are shrunk keeping their aspect ratio. For example, a 768x400 image
    			// with targetWidth 384 gets scale 0.5 and becomes 384x200.
    			float scaleImage = (float)targetWidth / width;

    			Matrix matrix = new Matrix(); 
                Log.i("InProgressStartTask", "Lets post scale: " + scaleImage);

            matrix.postScale(scaleImage, scaleImage);
			
			Bitmap scaledBitmap = Bitmap.createBitmap(image, 0, 0, width, height, matrix, true);
			
			// The canvas is the full target width plus 24 extra rows. Drawing white first makes
			// both the margins and those 24 bottom rows blank.
			combinedBitmap = Bitmap.createBitmap(targetWidth, scaledBitmap.getHeight() + 24, Bitmap.Config.RGB_565);
			
			Canvas canvas = new Canvas(combinedBitmap);
			Paint paint = new Paint();

			canvas.drawColor(Color.WHITE);

			// The subtraction and division are done in integers before the result becomes a float,
			// so an odd leftover width loses half a pixel.
			float leftOffset = (targetWidth - scaledBitmap.getWidth()) / 2;
			canvas.drawBitmap(scaledBitmap, leftOffset, 0.0f, paint);		

    		} else {

            Log.i("InProgressStartTask","image width <= Globals imageWidth * 8");
            Log.i("InProgressStartTask","Lets stretch image?");

			// Narrower images are centred without scaling. For example, a 200x100 image on a
			// 384-wide target gives a 384x124 bitmap drawn at x = 92.
			combinedBitmap = Bitmap.createBitmap(targetWidth, height + 24, Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(combinedBitmap);
			Paint paint = new Paint();

			canvas.drawColor(Color.WHITE);

			canvas.drawBitmap(image, (targetWidth - width) / 2, 0.0f, paint);

    		}

                // These bytes are written only on the 00:0D:18 path. The other path encodes the
                // same bitmap again with BitmapEncoder.
                imageBytes = BitmapPrintEncoder.encode(combinedBitmap);

            // Sent only after BitmapEncoder output, on both the first try and the retry.
            byte[] resetPrinter = { 27, 64 };
            try {

                // The address test uses contains, so 00:0D:18 matches anywhere in the address, not
                // only at its start.
                if (Globals.bluetoothDeviceAddress.contains("00:0D:18")) {

                    Log.i("InProgressStartTask", "printer with MAC starts with 00:0D:18");
                    Globals.outputStream.write(imageBytes);
                    Log.i("InProgressStartTask", "Print successfully");

                        // The stored preferences are loaded into Globals again before the flags
                        // are set, so the savePreferences call that follows starts from what is
                        // currently stored.
                        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
						
						Globals.loadPreferences(preferences);

                        Log.i("InProgressStartTask","set printingInProgress false");
                        Log.i("InProgressStartTask","set printingFailed false");

                    Globals.printingInProgress = false;
                    Globals.printingFailed = false;

            } else {
                Log.i("InProgressStartTask", "printer with unfiltered MAC");

                    // BitmapEncoder is given the width in bytes, not in pixels.
                    BitmapEncoder bEncoder = new BitmapEncoder(combinedBitmap, Globals.imageWidth);
                    bEncoder.convert();
                    byte[] bytesArray = bEncoder.getImageBytes();

                        // An empty encoding or a missing socket counts as a failure, and nothing
                        // is written.
                        if (bytesArray == null || bytesArray.length <= 0 || Globals.socket == null) {
                            Log.i("InProgressStartTask", "Print failed");
                            preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
                            Globals.loadPreferences(preferences);
                            Log.i("InProgressStartTask","set printingInProgress false");
                            Log.i("InProgressStartTask","set printingFailed true");

                            Globals.printingInProgress = false;
                            Globals.printingFailed = true;

					} else {

                        Log.i("InProgressStartTask", "mmSocket isConnected: " + Globals.socket.isConnected());

                            Globals.outputStream.write(bytesArray);
                            Globals.outputStream.write(resetPrinter);
                        Log.i("InProgressStartTask", "Print successfully");
                            preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
                            Globals.loadPreferences(preferences);
                            Log.i("InProgressStartTask","set printingInProgress false");
                            Log.i("InProgressStartTask","set printingFailed false");

                        Globals.printingInProgress = false;
                        Globals.printingFailed = false;
					}

            }

            // Reached after either branch succeeds or reports failure, so inProgress is cleared
            // and the flags are saved in both cases.
            Globals.inProgress = false;

            Globals.savePreferences(preferences);

                    // The bitmap is recycled only after both writes, because the retry path below
                    // may still encode it again.
                    combinedBitmap.recycle();

            } catch (NullPointerException e) {
                // A NullPointerException is treated as final: there is no reconnect and no retry,
                // unlike the catch below.
                e.printStackTrace();

                Log.i("InProgressStartTask", "Print failed");
                preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
                Globals.loadPreferences(preferences);
                Log.i("InProgressStartTask","set printingInProgress false");
                Log.i("InProgressStartTask","set printingFailed true");
                Log.i("InProgressStartTask","set inProgress false");

                Globals.printingInProgress = false;
                Globals.printingFailed = true;
                Globals.inProgress = false;

                Globals.savePreferences(preferences);

                } catch (Exception e) {
                    e.printStackTrace();
                    
                    Log.i("InProgressStartTask", "Print failed");

                    // Any other exception, such as an IOException from a write, leads to one
                    // reconnect followed by a single second attempt that uses the same branch
                    // rules as the first.
                    try {

                        Globals.reconnectPrinter();

			} catch (IOException e1) {
				e1.printStackTrace();
			}
                     
                    // Each second attempt catches only IOException. Every outcome clears
                    // printingInProgress and inProgress and saves the flags.
                    if (Globals.isPrinterConnected()) {

                         if (Globals.bluetoothDeviceAddress.contains("00:0D:18")) {
                        	 
                        	 Log.i("InProgressStartTask", "printer with MAC starts with 00:0D:18");
	                         try {
							Globals.outputStream.write(imageBytes);
							Log.i("InProgressStartTask", "Print successfully at second try");
	                             preferences = getSharedPreferences(getPackageName()
												+ "_preferences", MODE_PRIVATE);
	                             Globals.loadPreferences(preferences);

                            Log.i("InProgressStartTask","set printingInProgress false");
                            Log.i("InProgressStartTask","set printingFailed false");
                            Log.i("InProgressStartTask","set inProgress false");

                            Globals.printingInProgress = false;
                            Globals.printingFailed = false;
                            Globals.inProgress = false;

                            Globals.savePreferences(preferences);
						} catch (IOException ie) {
							ie.printStackTrace();

                            Log.i("InProgressStartTask", "Print failed at second try");
	                             preferences = getSharedPreferences(getPackageName()
												+ "_preferences", MODE_PRIVATE);
	                             Globals.loadPreferences(preferences);
                            Log.i("InProgressStartTask","set printingInProgress false");
                            Log.i("InProgressStartTask","set printingFailed true");
                            Log.i("InProgressStartTask","set inProgress false");

                            Globals.printingInProgress = false;
                            Globals.printingFailed = true;
                            Globals.inProgress = false;

                            Globals.savePreferences(preferences);
                            }                 	    
                         
                        } else {

                            Log.i("InProgressStartTask", "printer with unfiltered MAC at second try");


                            BitmapEncoder bEncoder = new BitmapEncoder(
									combinedBitmap, Globals.imageWidth);
							bEncoder.convert();
							byte[] bytesArray = bEncoder.getImageBytes();
							
							
							if (bytesArray == null || bytesArray.length <= 0 || Globals.socket == null) {
								Log.i("InProgressStartTask", "Print failed image null at second try");
	                             preferences = getSharedPreferences(getPackageName()
												+ "_preferences", MODE_PRIVATE);
	                             Globals.loadPreferences(preferences);

                            Log.i("InProgressStartTask","set printingInProgress false");
                            Log.i("InProgressStartTask","set printingFailed true");
                            Log.i("InProgressStartTask","set inProgress false");

                            Globals.printingInProgress = false;
                            Globals.printingFailed = true;
                            Globals.inProgress = false;

                            Globals.savePreferences(preferences);

							} else {
							Log.i("InProgressStartTask", "mmSocket isConnected: " + Globals.socket.isConnected());

	                        try {
								Globals.outputStream.write(bytesArray);
								Globals.outputStream.write(resetPrinter);
							

							Log.i("InProgressStartTask", "Print successfully at second try");
	                             preferences = getSharedPreferences(getPackageName()
												+ "_preferences", MODE_PRIVATE);
	                             Globals.loadPreferences(preferences);

                            Log.i("InProgressStartTask","set printingInProgress false");
                            Log.i("InProgressStartTask","set printingFailed false");
                            Log.i("InProgressStartTask","set inProgress false");

                            Globals.printingInProgress = false;
                            Globals.printingFailed = false;
                            Globals.inProgress = false;

                            Globals.savePreferences(preferences);
							} catch (IOException ie) {
								ie.printStackTrace();
								Log.i("InProgressStartTask", "Print failed at second try");
								 preferences = getSharedPreferences(getPackageName()
													+ "_preferences", MODE_PRIVATE);
								 Globals.loadPreferences(preferences);
                            Log.i("InProgressStartTask","set printingInProgress false");
                            Log.i("InProgressStartTask","set printingFailed true");
                            Log.i("InProgressStartTask","set inProgress false");

                            Globals.printingInProgress = false;
                            Globals.printingFailed = true;
                            Globals.inProgress = false;

                            Globals.savePreferences(preferences);
							}
							
							}
                        	
                        }
                        // The bitmap is recycled once the retry has finished, whether it succeeded
                        // or failed.
                        combinedBitmap.recycle();
                    } else {
                        // The printer could not be reached again: the print failed.
                        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
                        Globals.loadPreferences(preferences);
                        Globals.printingInProgress = false;
                        Globals.printingFailed = true;
                        Globals.inProgress = false;
                        Globals.savePreferences(preferences);
                        combinedBitmap.recycle();
                    }
				}              

            // The image mode returns here and never reaches the pending URL downloads at the end.
            return true;

            } else if (Globals.printMode.equals("#mling#") || Globals.printMode.equals("$mling$") 
                    		|| Globals.printMode.equals("#deb64#") || Globals.printMode.equals("$deb64$")) {

                Log.i("InProgressStartTask", "mling");

			// The HTML path returns nothing of its own, so it always falls through to the URL
			// downloads and returns true.
			openWebView(to_print);

            }  else if (Globals.printMode.equals("#fidel#") || Globals.printMode.equals("$fidel$") ||
                    Globals.printMode.equals("#escps#") || Globals.printMode.equals("$escps$")) {

            try {
                // getBytes uses the platform's default charset. The trailing newline is added
                // after the prepared text.
                byte[] bytesArray = (to_print+"\n").getBytes();

                Globals.outputStream.write(bytesArray);

                    Log.i("InProgressStartTask","set printingInProgress false");
                    Log.i("InProgressStartTask","set printingFailed false");
                    Log.i("InProgressStartTask","set inProgress false");

                Globals.printingInProgress = false;
                Globals.printingFailed = false;
                Globals.inProgress = false;

                Globals.savePreferences(preferences);

            } catch (NullPointerException e) {
                e.printStackTrace();

                Log.i("InProgressStartTask", "set printingInProgress false");
                Log.i("InProgressStartTask", "set printingFailed true");
                Log.i("InProgressStartTask", "set inProgress false");

                Globals.printingInProgress = false;
                Globals.printingFailed = true;
                Globals.inProgress = false;

                Globals.savePreferences(preferences);
                // PrintTask shows the error screen once it ends, as printingFailed is set.
                return false;

            } catch (Exception e) {
                e.printStackTrace();

                Log.i("InProgressStartTask", "set printingInProgress false");
                Log.i("InProgressStartTask", "set printingFailed true");
                Log.i("InProgressStartTask", "set inProgress false");

                Globals.printingInProgress = false;
                Globals.printingFailed = true;
                Globals.inProgress = false;

                Globals.savePreferences(preferences);

                return false;

            }

        }
		
		// On success, the fidel/escps branch and any unmatched mode also end up here.
		LinkedList<String> all_urls = Globals.pendingUrls;
    	
		if (all_urls.size() > 0) {

			for (String url : all_urls) {

                // Null and blank URLs are skipped. Each remaining URL gets its own download task
                // on the shared thread pool, so the downloads can run in parallel.
                if (url != null && !url.trim().equals("")) {
					ImageDownloadTask imTask = new ImageDownloadTask(
							this, url);
					imTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				}

			}
		// The whole queue is cleared, including any skipped entries, so no URL is queued twice.
		Globals.pendingUrls.clear();

        }

		return true;
	}

	/**
	 * Returns null when the file is missing, unreadable or cannot be decoded, because every
	 * exception is caught. sendToPrinter treats null as a failed job.
	 */
	public final Bitmap loadBitmap(String imagePath) {
		Bitmap bitmap = null;

		try {
			File f = new File(imagePath);

			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.ARGB_8888;

			FileInputStream in = new FileInputStream(f);
			// ARGB_8888 keeps full colour here; the bitmap is redrawn later into an RGB_565
			// bitmap.
			bitmap = BitmapFactory.decodeStream(in, null,
					o);
			in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

		return bitmap;
	}

	/**
	 * Posts a job request for the given id; "0" is used for the first request. The reply reaches
	 * onResponse asynchronously.
	 */
	public final void requestPrintData(String request_id) {

        Log.i("InProgressStartTask",
                "\u17a0\u17d2\u1780\u17b7\u178f\u178a\u17b6\u178f\u17b6\u1791\u17c5\u1796\u17d2\u179a\u17b8\u1793 \u179f\u17d2\u179a\u17d2\u178f\u17b8\u1784\u17a2\u17b6\u1799\u178c\u17b8" + request_id);
		// The body carries only the connection code and the id.
		JSONObject request = new JSONObject();
        try {
            request.put("conncode", Globals.connCode);
			request.put("id", request_id);
            postJson(request, Globals.dataEndpoint);
            
		} catch (JSONException e) {
			e.printStackTrace();

		}
		Log.i("InProgressStartTask",
                "JSON \u1794\u17b6\u1793\u1795\u17d2\u1789\u17be\u1791\u17c5\u1798\u17c9\u17b6\u179f\u17ca\u17b8\u1793\u1798\u17c1" + request.toString());

	}

	/**
	 * Wraps the HTML in a full page and opens WebViewClientActivity in a new task with no history.
	 */
	public final void openWebView(String html) {
        Log.i("InProgressStartTask",
                "loadWebViewActivity htmlContent to be encode 64 before header and footer: ");
        Log.i("InProgressStartTask", html);
        Log.i("InProgressStartTask",
                "data length loadWebViewActivity htmlContent to be encode 64  before header and footer: "
						+ html.length());

		// The zero body margin and break-word style keep the content at the page's full width and
		// wrap long words instead of overflowing sideways.
		String htmlContent = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>webView to Image</title></head><body style=\"margin: 0px;\"><div style=\"word-wrap:break-word; width: 100%;\">"
				+ html + "</div></body></html>";

        Log.i("InProgressStartTask",
                "loadWebViewActivity htmlContent to be encode 64 after header and footer: ");
        Log.i("InProgressStartTask", htmlContent);
        Log.i("InProgressStartTask",
                "data length loadWebViewActivity htmlContent to be encode 64  after header and footer: "
						+ htmlContent.length());

		String data = Base64.encodeToString(htmlContent.getBytes(),
				Base64.NO_PADDING);
		// The wrapped page itself travels only through Globals.printContent. The intent carries
		// just a millisecond timestamp as its text.
		Globals.printContent = new StringBuilder(htmlContent);
		
		String tmp_address = Globals.bluetoothDeviceAddress;
		String sessionId = System.currentTimeMillis() + "";

		Intent intent = new Intent(this, WebViewClientActivity.class);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, sessionId);
		intent.setType("text/plain");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        getApplicationContext().startActivity(intent);

	}

	/**
	 * Sets usbDevice and usbInterface. A positive deviceId is matched exactly. Otherwise the
	 * device is matched by a "vendor_product" key; for example, vendor 1208 and product 3603 give
	 * "1208_3603". When several devices match, the last one iterated wins.
	 */
	public final void findUsbInterface(int deviceId, String vendorProductKey) {
		// Only usbInterface is reset here, so a usbDevice found by an earlier call remains if no
		// device matches now.
		usbInterface = null;
		UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

		while (deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();

			if (deviceId <= 0) {
				if (vendorProductKey.equals(device.getVendorId() + "_" + device.getProductId())) {
					usbDevice = device;
				}
			} else {
				if (deviceId == device.getDeviceId()) {
					usbDevice = device;
				}
			}

		}

		if (usbDevice == null) {
			// PrintTask looks the device up on its own thread: a toast must be shown on the UI thread.
			runOnUiThread(() -> Toast.makeText(InProgressStartTask.this, "device not found", Toast.LENGTH_SHORT).show());
			return;
		}

		// An interface is accepted only if it has at least one bulk OUT and one bulk IN endpoint.
		// If several qualify, the last one is kept. If none qualifies, usbInterface stays null.
		for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
			UsbInterface candidate = usbDevice.getInterface(i);
			final int endPointCount = candidate.getEndpointCount();

			if (endPointCount >= 2) {

				UsbEndpoint outEndPoint = null;
				UsbEndpoint inEndPoint = null;

				for (int j = 0; j < endPointCount; j++) {
					if (candidate.getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {

						if (candidate.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
							outEndPoint = candidate.getEndpoint(j);
						} else if (candidate.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
							inEndPoint = candidate.getEndpoint(j);
						}

					}
				}
				// Each candidate starts with fresh endpoint variables, so endpoints from different
				// interfaces are never combined.
				if (outEndPoint != null && inEndPoint != null) {
					usbInterface = candidate;
				}
			}
		}
	}

	/**
	 * The request runs asynchronously, and this activity is passed as the listener for its reply.
	 */
	public final void postJson(JSONObject data, String endpoint) {
		String url = Globals.baseUrl;

        Log.i("InProgressStartTask",
                "\u179f\u17b7\u1793\u17a2\u17b6\u179f\u17ca\u17b8\u1784\u1799\u17bc\u17a2\u17a2\u17b7\u179b\u178a\u17b6\u178f\u17b6 getdata url="
						+ url + endpoint);

		JsonRequestTask jtask = new JsonRequestTask();
		// The full address is simply Globals.baseUrl followed by the endpoint, joined with no
		// separator.
		jtask.init(null, this, url + endpoint, data, Boolean.FALSE);
		
		jtask.task_id = "getdata";
		jtask.execute();

        Log.i("InProgressStartTask",
                "\u179f\u17b7\u1793\u17a2\u17b6\u179f\u17ca\u17b8\u1784\u1799\u17bc\u17a2\u17a2\u17b7\u179b\u178a\u17b6\u178f\u17b6\u1785\u1794\u17cb");
	}

    /**
     * The reply must contain all four keys "async", "process", "data" and "result"; a missing key
     * throws JSONException, which is caught, so the reply is ignored. Only result "ok" with async
     * "geturl" and process "getdata" (the same name set as task_id in postJson) is used. Its
     * "data" field is parsed again as JSON to get the print text and an optional id.
     */
    @Override
    public final void onResponse(String json) {

        Log.i("InProgressStartTask",
                "\u1794\u17b6\u1793\u1791\u1791\u17bd\u179b \u1794\u17d2\u179a\u17bc\u179f\u17c1\u179f\u17a0\u17ca\u17d2\u179c\u17b8\u1793\u17b8\u179f " + json);

        try {
            JSONObject data = new JSONObject(json);

            String type_str = data.getString("async");
            String action_name = data.getString("process");
            String data_str = data.getString("data");
            String result = data.getString("result");

            if (result.equals("ok")) {
                if (type_str.equals("geturl")) {
                    if (action_name.equals("getdata")) {

                        JSONObject content_all = new JSONObject(data_str);
                        content = content_all.getString("data");

                        if (content_all.has("id")) {
                            requestId = content_all.getString("id");
                        } else
                            requestId = "0";

                        // Text that differs from the starting value gets "#lf#" appended. If the
                        // text equals the starting value and a non-"0" id came back, the next
                        // request is sent immediately.
                        if (!content.equals("1.2.1")) {

                            content= content+ "#lf#";

                        } else if (!requestId.equals("0")) {

                            requestPrintData(requestId);

                        }

                    }
                }
                Log.i("InProgressStartTask",
                        "\u1794\u17b6\u1793\u1791\u1791\u17bd\u179b \u1794\u17d2\u179a\u17bc\u179f\u17c1\u179f\u17a0\u17ca\u17d2\u179c\u17b8\u1793\u17b8\u179f " + json);
            }

        } catch (JSONException e) {
			e.printStackTrace();
		}
    }

    /**
     * Called when the print finishes. For a web job with a pending id, it requests the next job
     * and then finishes the activity in every case.
     */
    @Override
    public final void onPrintResult() {

        if (fromWeb && !requestId.equals("0")) {
            // Looper.prepare throws if the calling thread already has a Looper, so this path needs
            // a thread that has none.
            Looper.prepare();
            requestPrintData(requestId);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Looper.myLooper().quit();
            Looper.loop();
        }

		// Finishes the activity whether or not another request was sent.
		finish();

    }

    @Override
    public final void onIdle() {

    }

	@Override
	public final void onStatusChange() {

	}

	/**
	 * Opens the ErrorConnection screen in a new task. The error flag is the string "1", not a
	 * number.
	 */
	public final void showErrorActivity() {

		Intent errorConnectionIntent = new Intent(this, ErrorConnection.class);
		errorConnectionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		errorConnectionIntent.setAction(Intent.ACTION_SEND);
		errorConnectionIntent.putExtra("error", "1");
		errorConnectionIntent.setType("text/plain");
		startActivity(errorConnectionIntent);

	}
}
