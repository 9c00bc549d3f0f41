/*
 * Receives print content from a share intent, a data URI or a remote server, and sends it to a
 * printer chosen by a numeric type. Type 1 hands the content to a PrintClient queue, type 3 writes
 * it over USB, and type 4 uses a Bluetooth socket or, in two print modes, renders it as HTML in
 * WebViewClientActivity. onCreate loads the content and printer settings from the launching intent
 * into this activity and the shared Globals fields, starts InProgress, and then opens
 * MainActivity, starts server polling or calls tryToPrint. Polling runs sendConnectRequest, then
 * postGetDataRequest, then JsonRequestTask, then onResponse, which stores the returned data and
 * calls tryToPrint.
 */
package com.taldevel.mobileprintutil;

import app.printing.FinishClickListener;
import app.printing.Globals;

import talvitra.net.PrintClient;
import talvitra.net.PrintStatusListener;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.UsbEventReceiver;

import com.google.android.gms.ads.internal.util.BluetoothConnectTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;

import http.JsonRequestTask;
import http.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class LetsPrint extends Activity implements PrintStatusListener, ResponseListener {
	
	/**
	 * onCreate points these statics at the new instance, and the print client and request task
	 * reach the activity through them, so a later instance replaces an earlier one as the callback
	 * target.
	 */
	public static LetsPrint currentInstance = null;
	public static LetsPrint printListener = null;
	public static LetsPrint responseListener = null;
	/**
	 * Created on the first type 1 print and kept in a static, so later instances reuse the same
	 * client.
	 */
	public static PrintClient printClient = null;
	
	/**
	 * Starts true, so a print goes ahead without reconnecting when the stored Bluetooth device
	 * already has the requested address; printViaBluetooth clears it and reads it again after
	 * BluetoothConnectTask, which is given this activity, has finished.
	 */
	public boolean bluetoothConnected = true;
	/**
	 * Set when the stored Bluetooth device has a different address; it makes printViaBluetooth
	 * close the old streams and socket before reconnecting.
	 */
	public boolean addressMismatch = false;
	/**
	 * When true, printViaBluetooth runs BluetoothConnectTask on its own thread and waits for it.
	 */
	public boolean needsReconnect = false;
	public PendingIntent permissionIntent;
	public Toast toast;
	public WebView webView;
	public boolean fromWeb = false;
	/**
	 * Id of the server job being printed; "0" means there is none, so no follow-up request is
	 * sent.
	 */
	public String requestId = "0";
	
	public SharedPreferences preferences = null;
	public UsbDevice usbDevice = null;
	public UsbInterface usbInterface = null;
	/**
	 * Selects the branch in tryToPrint (1, 3 or 4); 0 is replaced in onCreate by
	 * Globals.defaultPrinterType.
	 */
	public int printerType = 0;

	/**
	 * Runs before onCreate: it clears the static response listener until onCreate sets it again,
	 * creates a mobileprintutil folder on external storage and stamps sessionId with the creation
	 * time in milliseconds.
	 */
	public LetsPrint() {
		responseListener = null;

		String path = Environment.getExternalStorageDirectory().toString()+"/mobileprintutil";
        File file = new File(path);

        file.mkdirs();

		this.sessionId = "" + System.currentTimeMillis();

	}
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printListener = this;
        currentInstance = this;
        responseListener = this;
	    // requestWindowFeature has to be called before setContentView below, otherwise Android
	    // throws because the content is already added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_print);
	    // Portrait is locked on every release except Android 8.0 (API 26).
	    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.webView = (WebView)findViewById(R.id.mywebView);
		
        Intent inputIntent = getIntent();
		
        // This is the same preferences file the other activities load, so all of them share the
        // saved printer settings.
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
	    Globals.loadPreferences(preferences);
	   
        // One PendingIntent carries the USB permission result. The same receiver is registered for
        // the permission, attach and detach actions, and onDestroy unregisters it once for all
        // three.
        this.permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        IntentFilter permissionFilter = new IntentFilter("com.android.example.USB_PERMISSION");
        registerReceiver(this.usbReceiver, permissionFilter);
        IntentFilter attachedFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        registerReceiver(this.usbReceiver, attachedFilter);
        IntentFilter detachedFilter = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
        registerReceiver(this.usbReceiver, detachedFilter);
	    
	    // This sentinel value is the one tryToPrint and onResponse treat as having no content.
	    this.printData = "1.2.1";
	    // Shared text wins over a data URI. For a URI the first 27 characters are dropped and the
	    // rest is URL-decoded as UTF-8; a URI shorter than 27 characters keeps the sentinel, and
	    // an UnsupportedEncodingException falls back to the undecoded remainder.
	    if(getIntent().hasExtra("android.intent.extra.TEXT")){
	    	Log.d("LetsPrint", "extra text yes!");
	    	this.printData = getIntent().getStringExtra("android.intent.extra.TEXT");
		}
		else if(getIntent().getData() != null && getIntent().getData().toString().length() >= 27){
			Log.d("LetsPrint", "extra text no! Call from web");
	    	Uri uri=getIntent().getData();
              try {
                  this.printData = URLDecoder.decode(uri.toString().substring(27), "UTF-8");
              } catch (UnsupportedEncodingException e) {
                  this.printData = uri.toString().substring(27);
                  e.printStackTrace();
              }
        }
	     
	    Globals.printContent =	new StringBuilder(this.printData);
        this.fromWeb = false;
        if (getIntent().hasExtra("fromWeb"))
        	this.fromWeb = true;
        this.printerType = 0;
        // printer_type_id arrives as a string; a result of 0 sends the code to the block that
        // takes the saved default type, USB ids and Bluetooth address.
        if (inputIntent.hasExtra("printer_type_id"))
	    	this.printerType = Globals.parseIntOrDefault(inputIntent.getStringExtra("printer_type_id").toString(), 0);
	    if(this.printerType == 0)
	    {
	    	Log.d("LetsPrint", "directPrinterDeviceType 0");
	    	Log.d("LetsPrint", "Globals.blueToothDeviceAdress"+Globals.bluetoothDeviceAddress);
			this.printerType = Globals.defaultPrinterType;
			Globals.usbVendorId = Globals.defaultUsbVendorId;
			Globals.usbProductId = Globals.defaultUsbProductId;
			Globals.usbDeviceId = Globals.defaultUsbDeviceId;
			Globals.tmpBluetoothDeviceAddress = Globals.bluetoothDeviceAddress;
	    }
	    else{
	    	// For a non-zero type, each extra that is present overrides only its own Globals
	    	// field. The USB ids are parsed with 9100 passed as the fallback argument.
	    	Log.d("LetsPrint", "directPrinterDeviceType not 0");
			if (getIntent().hasExtra("printer_ip"))
				inputIntent.getStringExtra("printer_ip").toString();
			if (getIntent().hasExtra("printer_port"))
				Globals.parseIntOrDefault(inputIntent.getStringExtra("printer_port").toString(), 9100).intValue();
			if (getIntent().hasExtra("printer_bt_adress"))
		    	Globals.tmpBluetoothDeviceAddress = inputIntent.getStringExtra("printer_bt_adress").toString();
			if (getIntent().hasExtra("printer_usb_vendor_id"))
			{
				Globals.usbVendorId = Globals.parseIntOrDefault(inputIntent.getStringExtra("printer_usb_vendor_id").toString(), 9100).intValue();
			}
			if (getIntent().hasExtra("printer_usb_product_id"))
			{
				String str1 = inputIntent.getStringExtra("printer_usb_product_id");
				Globals.usbProductId = Globals.parseIntOrDefault(str1.toString(), 9100).intValue();
			}
			if (getIntent().hasExtra("printer_usb_device_id"))
			{
				String str1 = inputIntent.getStringExtra("printer_usb_device_id");
				Globals.usbDeviceId = Globals.parseIntOrDefault(str1.toString(), 9100).intValue();
			}
	    }
	    Log.d("LetsPrint", "Globals.firstLoad: "+Globals.firstLoad);
		// InProgress is started as a new task before any of the paths below, so it is launched
		// whichever path is taken.
		Intent intentProgress = new Intent(this, InProgress.class);
    	intentProgress.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentProgress.setAction(Intent.ACTION_SEND);
		intentProgress.putExtra("image", "1");
		intentProgress.setType("text/plain");
        startActivity(intentProgress);
	    // Exactly one path runs. The config extra opens MainActivity and prints nothing; fromWeb
	    // starts server polling with id "0"; otherwise the content is printed directly and this
	    // activity finishes when tryToPrint returns true.
	    if (inputIntent.hasExtra("config"))
	    {
	      Intent settingsIntent = new Intent(getApplicationContext(), MainActivity.class);
	      settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      getApplicationContext().startActivity(settingsIntent);
	    }
		else if(this.fromWeb)
		{
		    this.sendConnectRequest("0");
		}
		else if(tryToPrint())
			finish();
		// Exceptions are only logged, so a layout with no close button does not abort onCreate.
		try{
		Button closeButton = (Button) findViewById(R.id.close);
		closeButton.setOnClickListener(new FinishClickListener(this));
		}
	    catch(NullPointerException e){
          e.printStackTrace();
      }catch(Exception e1){
          e1.printStackTrace();
      }
    }

  /**
   * As a field initializer this runs at construction, so the receiver exists before onCreate
   * registers it.
   */
  public final UsbEventReceiver usbReceiver = new UsbEventReceiver(this, 11);

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
  }


  /**
   * Returns true after content is handed to USB, whatever printViaBluetooth returns for type 4,
   * and true on the first-load preference pass. Type 1 queues the content but leaves the result
   * false, so onCreate does not finish the activity; onPrintResult finishes it later.
   */
  public final boolean tryToPrint()
  {
	  Log.i("LetsPrint", "tryToPrint");
	    boolean printed = false;
	    if(this.printerType == 1)
	    {
	    	Log.i("LetsPrint", "tryToPrint directPrinterDeviceType == request_enable_bt or 1");
	    	if(LetsPrint.printClient==null)
			{
				LetsPrint.printClient = new PrintClient();
			}
			LetsPrint.printClient.listener = LetsPrint.printListener;
			LetsPrint.printClient.queuePrint(this.printData);
			// Resetting to the sentinel keeps the same content from being queued twice.
			this.printData = "1.2.1";
	    }
	    if (this.printerType == 3)
	    {
	      // The device is looked up by Globals.usbDeviceId first. If no usable interface turns up,
	      // it is looked up by the vendor_product key; vendor 1155 with product 22304 gives
	      // "1155_22304".
	      int deviceId = Globals.usbDeviceId;
	      String vendorProductKey = String.valueOf(Globals.usbVendorId) + "_" + String.valueOf(Globals.usbProductId);
	      findUsbInterface(deviceId, "1.2.1");
	      boolean usbReady = false;
	      if (this.usbInterface == null)
	      {
	        findUsbInterface(0, vendorProductKey);
	      }
	      // Only ask for the device when a usable interface was found.
	      if (this.usbInterface != null)
	      {
	        UsbManager usbManager = (UsbManager)getSystemService("usb");
	        // Without permission the system dialog is requested, its answer is broadcast to
	        // usbReceiver, and this attempt returns false.
	        Boolean hasPermission = usbManager.hasPermission(this.usbDevice);
	        if (hasPermission)
	        {
	          // The connection of the last print is let go before a new one is opened.
	          if (Globals.usbConnection != null) Globals.usbConnection.close();
	          // The connection and the claimed interface are kept in Globals for Globals.sendData.
	          // Passing true to claimInterface detaches any kernel driver from the interface.
	          UsbDeviceConnection connection = Globals.usbConnection = usbManager.openDevice(this.usbDevice);
	          if (connection != null) {
	            connection.claimInterface(Globals.usbInterface = this.usbInterface, true);
	          }

	          usbReady = true;
	        }
	        else {
	          usbManager.requestPermission(this.usbDevice, this.permissionIntent);

	          Toast.makeText(this, "Permission TO READ: "+hasPermission,
	                  Toast.LENGTH_SHORT).show();
	        }
	      }
	      if (usbReady && this.usbDevice != null)
	      {
	          Globals.sendData(Globals.prepareData(this.printData));
		      printed = true;
	      }

	    }


	    if (this.printerType == 4)
	    {
	      Log.i("LetsPrint", "tryToPrint directPrinterDeviceType 4");
		Log.i("LetsPrint", "tryToPrint directPrinterDeviceType 4 Globals.tmpBlueToothDeviceAdress:");
		Log.i("LetsPrint", Globals.tmpBluetoothDeviceAddress);
	      // If this is not a first load, the code goes straight to Bluetooth. On a first load with
	      // preferences not yet marked loaded, it reloads and saves them, sets prefsLoaded and
	      // returns true without printing, so onCreate finishes the activity.
	      if(!Globals.firstLoad){
	      	Log.i("LetsPrint", "tryToPrint directPrinterDeviceType 4 !firstLoad");
		  } else if(!Globals.prefsLoaded){
			  preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
			  Globals.loadPreferences(preferences);
			  Globals.prefsLoaded = true;
			  Globals.savePreferences(preferences);
			  return true;
		  }
		  return printViaBluetooth(Globals.tmpBluetoothDeviceAddress);
	    }
	  return printed;
  }
  public String printData = "1.2.1";
  public String lastVersion = "1.2.1";
  /**
   * A null stored device or one with another address marks the link for reconnecting, and a
   * mismatch also closes the old streams. The connection task then runs and is joined, so the
   * caller blocks until it ends. Next the content is prepared and routed by Globals.printMode: two
   * mode pairs go to WebViewClientActivity as HTML, and four other values are written raw to the
   * socket. The result is whatever bluetoothConnected holds at the end.
   */
  public final boolean printViaBluetooth(String macAddress)
  {
      // Performs a connection attempt to establish a bluetooth link.
      Log.i("LetsPrint", "Be patient, connecting!");
	    if (Globals.bluetoothDevice == null)
	      {
	        Log.i("LetsPrint", "printInBTDevice Global mmDevice null so success false");
	        this.needsReconnect = true;
			this.bluetoothConnected = false;
	      }
	    else if(!macAddress.equals(Globals.bluetoothDevice.getAddress())){
		  Log.i("LetsPrint", "printInBTDevice deviceAdrees not equal Global mmDevice address below: so success false");
		  Log.i("LetsPrint", "->mmdevice= "+Globals.bluetoothDevice.getAddress() + " ??=?? " + macAddress);
		  this.addressMismatch = true;
		  this.needsReconnect = true;
		  this.bluetoothConnected = false;
	    }
	  Log.d("LetsPrint", "BT device set? "+this.bluetoothConnected);

      if (this.addressMismatch){
        // Failures while closing are only logged, so they never stop the reconnect and print
        // attempt.
        try
        {
          Globals.outputStream.close();
          Globals.inputStream.close();
          Globals.socket.close();
        } catch (NullPointerException ex) {
          ex.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
		Log.d("LetsPrint", "openBT Device? "+this.needsReconnect);

      if (this.needsReconnect){
	    Thread localThread = new Thread(new BluetoothConnectTask(this, macAddress));
        localThread.start();
	    try {
			// join blocks the calling thread, the UI thread when called from onCreate, until the
			// connection attempt ends.
			localThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
      }
	    Log.i("LetsPrint", "Success=" + this.bluetoothConnected);
	    Log.i("LetsPrint", "LetsPrint.this.Success=" + this.bluetoothConnected);
		if (this.bluetoothConnected){
	    	Log.i("LetsPrint", "bluetoothSendData:");
	    	showToast("Be patient, printing in progress!");
	    	String content = Globals.prepareData(this.printData);
	    	// Both HTML mode pairs take the same route. The content is wrapped in a UTF-8 page and
	    	// stored in Globals.printContent, which WebViewClientActivity loads, and that activity
	    	// gets a fresh sessionId as EXTRA_TEXT.
	    	if(Globals.printMode.equals("#mling#") || Globals.printMode.equals("$mling$")) {
				Log.i("LetsPrint", "mling");
				Log.i("LetsPrint", "loadWebViewActivity htmlContent to be encode 64 before header and footer: ");
				Log.i("LetsPrint",content);
				Log.i("LetsPrint","data length loadWebViewActivity htmlContent to be encode 64  before header and footer: "+content.length());
				// Wrap the content in an HTML page and start WebViewClientActivity
				// Use UTF-8 for encoding!
				content = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>webView to Image</title></head><body style=\"margin: 0px;\"><div style=\"word-wrap:break-word; width: 100%;\">".concat(content) + "</div></body></html>";
				Log.i("LetsPrint","loadWebViewActivity htmlContent to be encode 64 after header and footer: ");
				Log.i("LetsPrint",content);
				Log.i("LetsPrint","data length loadWebViewActivity htmlContent to be encode 64  after header and footer: "+content.length());

				Base64.encodeToString(content.getBytes(), Base64.NO_PADDING);
				Globals.printContent = new StringBuilder(content);
				long curTime = System.currentTimeMillis();
				this.sessionId = ""+curTime;
				Intent genIntent = new Intent(this,WebViewClientActivity.class);
				genIntent.setAction(Intent.ACTION_SEND);
				genIntent.putExtra(Intent.EXTRA_TEXT, sessionId);
				genIntent.setType("text/plain");

				// NEW_TASK is needed because the activity is started from the application context;
				// NO_HISTORY keeps it off the back stack.
				genIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				genIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				getApplicationContext().startActivity(genIntent);

				return this.bluetoothConnected;
			}else if (Globals.printMode.equals("#deb64#") || Globals.printMode.equals("$deb64$")){
				Log.i("LetsPrint", "loadWebViewActivity htmlContent to be encode 64 before header and footer: ");
				Log.i("LetsPrint",content);
				Log.i("LetsPrint","data length loadWebViewActivity htmlContent to be encode 64  before header and footer: "+content.length());
				// Wrap the content in an HTML page and start WebViewClientActivity
				// Use UTF-8 for encoding!
				content = "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>webView to Image</title></head><body style=\"margin: 0px;\"><div style=\"word-wrap:break-word; width: 100%;\">".concat(content) + "</div></body></html>";
				Log.i("LetsPrint","loadWebViewActivity htmlContent to be encode 64 after header and footer: ");
				Log.i("LetsPrint",content);
				Log.i("LetsPrint","data length loadWebViewActivity htmlContent to be encode 64  after header and footer: "+content.length());

				Base64.encodeToString(content.getBytes(), Base64.NO_PADDING);
				Globals.printContent = new StringBuilder(content);
				long curTime = System.currentTimeMillis();
				this.sessionId = ""+curTime;
				Intent genIntent = new Intent(this,WebViewClientActivity.class);
				genIntent.setAction(Intent.ACTION_SEND);
				genIntent.putExtra(Intent.EXTRA_TEXT, sessionId);
				genIntent.setType("text/plain");

				genIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				genIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				getApplicationContext().startActivity(genIntent);

				return this.bluetoothConnected;

			} else if(Globals.printMode.equals("#fidel#") || Globals.printMode.equals("$fidel$") || Globals.printMode.equals("#escps#") || Globals.printMode.equals("$escps$")){
				String toastText = null;
				try {
					Globals.outputStream.write((content+"\n").getBytes());
					toastText = "Print successfully...";
				} catch(NullPointerException ex){
					ex.printStackTrace();
					toastText = getString(R.string.str_check_connection);
				}catch(Exception e){
					e.printStackTrace();
					toastText = getString(R.string.str_check_connection);
				}
				showToast(toastText);
			}
		}
	return this.bluetoothConnected;
  }

  public String sessionId = "";

	/**
	 * Matches attached devices by getDeviceId when deviceId is above 0, and otherwise by comparing
	 * vendorProductKey with "vendorId_productId"; the last device in the list that matches wins.
	 * It then keeps the last interface that has at least two endpoints, including both a bulk OUT
	 * and a bulk IN one.
	 */
	public final void findUsbInterface(int deviceId, String vendorProductKey)
	  {
	    // Cleared first, so tryToPrint can read null as meaning no usable interface was found.
	    this.usbInterface = null;
	    Object localObject = ((UsbManager)getSystemService("usb")).getDeviceList();
	    Iterator localIterator = ((HashMap)localObject).values().iterator();
	    while (localIterator.hasNext())
	    {
	      localObject = (UsbDevice)localIterator.next();
	      if (deviceId > 0 ? (deviceId == ((UsbDevice)localObject).getDeviceId()) : (vendorProductKey.equals(String.valueOf(((UsbDevice)localObject).getVendorId()) + "_" + String.valueOf(((UsbDevice)localObject).getProductId()))))
	      {
	        this.usbDevice = ((UsbDevice)localObject);
	      }
	    }
	    // With no device, a toast is shown and usbInterface stays null.
	    if (this.usbDevice == null)
	    {
	      Toast.makeText(this, "device not found", Toast.LENGTH_SHORT).show();
	      return;
	    }

	    // Pick the interface that has both a bulk OUT and a bulk IN endpoint.
	    for(int j=0; j<this.usbDevice.getInterfaceCount(); j++) {
	      UsbInterface interfaceDevice = this.usbDevice.getInterface(j);
	      int endpointCount = interfaceDevice.getEndpointCount();
	      if (!(endpointCount < 2)) {
	        UsbEndpoint epOUT = null;
	        UsbEndpoint epIN = null;
	        for (int i = 0; i < endpointCount; i++) {
	          if (interfaceDevice.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
	            if (interfaceDevice.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT)
	              epOUT = interfaceDevice.getEndpoint(i);
	            else if (interfaceDevice.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN)
	              epIN = interfaceDevice.getEndpoint(i);
	        }
	        if (epOUT != null && epIN != null) {
	          this.usbInterface = interfaceDevice;
	        }
	      }
	    }
	  }

  @Override
  public final void onStatusChange()
  {
  }
  
	/**
	 * Runs a JsonRequestTask tagged "getdata" with this activity's statics as context and
	 * listener, posting the JSON body to the endpoint under Globals.baseUrl; the reply arrives in
	 * onResponse.
	 */
	public final void postGetDataRequest(JSONObject data, String endpoint){
		String baseUrl = Globals.baseUrl;
		Log.e("LetsPrint", "\u179f\u17b7\u1793\u17a2\u17b6\u179f\u17ca\u17b8\u1784\u1799\u17bc\u17a2\u17a2\u17b7\u179b\u178a\u17b6\u178f\u17b6 getdata url="+baseUrl+endpoint);

		JsonRequestTask task = new JsonRequestTask();
		task.init(currentInstance, responseListener, android.support.v4.media.Helpers.concat(baseUrl, endpoint), data, false);
		task.task_id = "getdata";
		task.execute();
		Log.e("LetsPrint", "\u179f\u17b7\u1793\u17a2\u17b6\u179f\u17ca\u17b8\u1784\u1799\u17bc\u17a2\u17a2\u17b7\u179b\u178a\u17b6\u178f\u17b6\u1785\u1794\u17cb");
	}
     /**
      * The body is {"conncode": Globals.connCode, "id": id}. onCreate sends id "0" for the first
      * poll, and later calls pass the last job's id. A JSONException means no request is sent.
      */
     public final void sendConnectRequest (String id)
     {
    	 Log.e("LetsPrint", "\u17a0\u17d2\u1780\u17b7\u178f\u178a\u17b6\u178f\u17b6\u1791\u17c5\u1796\u17d2\u179a\u17b8\u1793 \u179f\u17d2\u179a\u17d2\u178f\u17b8\u1784\u17a2\u17b6\u1799\u178c\u17b8" + id);
       JSONObject request = new JSONObject();
         try {
			request.put("conncode", Globals.connCode);
			request.put("id", id);
	         this.postGetDataRequest(request, Globals.dataEndpoint);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

         Log.e("LetsPrint", "JSON \u1794\u17b6\u1793\u1795\u17d2\u1789\u17be\u1791\u17c5\u1798\u17c9\u17b6\u179f\u17ca\u17b8\u1793\u1798\u17c1" + request.toString());
     }

	/**
	 * The reply must have the string fields async, process, data and result; a missing field
	 * throws and the reply is dropped. The data is acted on only when result is "ok", async is
	 * "geturl" and process is "getdata".
	 */
	@Override
	public final void onResponse(String msg) {
      Log.d("LetsPrint", "\u1794\u17b6\u1793\u1791\u1791\u17bd\u179b \u1794\u17d2\u179a\u17bc\u179f\u17c1\u179f\u17a0\u17ca\u17d2\u179c\u17b8\u1793\u17b8\u179f "+msg);
      JSONObject reply = null;
      JSONObject job = null;
      try {
          reply = new JSONObject(msg);
          String dataAsync = reply.getString("async");
          String dataProcess = reply.getString("process");
          String jsonInput = reply.getString("data");
          String result = reply.getString("result");
          if (result.equals("ok")){
            if (dataAsync.equals("geturl"))
            	if (dataProcess.equals("getdata")) {
	                // The inner JSON's data becomes printData and its optional id becomes
	                // requestId. Content other than the sentinel gets "#lf#" appended and is
	                // printed. Sentinel content with an id asks the server again, passing that id.
	                job = new JSONObject(jsonInput);
	                this.printData = job.getString("data");
	                this.requestId = "0";
		              if(job.has("id")){
		            	this.requestId = job.getString("id");
	              }
		              if(!this.printData.equals("1.2.1")){
		            	  this.printData = this.printData +"#lf#";
		            	  tryToPrint();
	              }	else if(!this.requestId.equals("0")){
		            	  this.sendConnectRequest(this.requestId);
	              }
            }
            Log.d("LetsPrint", "\u1794\u17b6\u1793\u1791\u1791\u17bd\u179b \u1794\u17d2\u179a\u17bc\u179f\u17c1\u179f\u17a0\u17ca\u17d2\u179c\u17b8\u1793\u17b8\u179f "+msg);
          }
      } catch (JSONException ex) {
          ex.printStackTrace();
      }
		
	}

	@Override
	public final void onIdle() {
		
	}
	
	@Override
	  public final void onDestroy()
	  {
	    super.onDestroy();
	    // A single call removes the receiver from all three filters registered in onCreate.
	    unregisterReceiver(this.usbReceiver);
	  }

  public void off(View paramView)
  {
  }
  
  /**
   * A web job with an id reports back through sendConnectRequest, and there is a 500 ms wait
   * before the activity finishes. Looper.prepare throws if the calling thread already has a
   * looper.
   */
  @Override
  public final void onPrintResult() {
      if(this.fromWeb){
          if(!this.requestId.equals("0")){
          	Looper.prepare();
            this.sendConnectRequest(this.requestId);
          	try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
          	Looper.myLooper().quit();
          	Looper.loop();
          }
      }
    	this.finish();
  }

  /**
   * When the previous toast's window is still visible, the new text is dropped rather than
   * stacking another toast.
   */
  public final void showToast(String text)
  {
    if ((this.toast != null) && (this.toast.getView() != null) && (this.toast.getView().getWindowVisibility() == View.VISIBLE))
    {
      Log.d("LetsPrint", "toast not null or still visible!");
      return;
    }
    Log.d("LetsPrint", "show toast!");
    this.toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
    this.toast.show();
  }
}
