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
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
	
	public static LetsPrint currentInstance = null;
	public static LetsPrint bluetoothContext = null;
	public static LetsPrint requestContext = null;
	public static PrintClient printClient = null;
	
	public boolean bluetoothConnected = true;
	public boolean addressMismatch = false;
	public boolean needsReconnect = false;
	public PendingIntent permissionIntent;
	public Toast toast;
	public WebView webView;
	public boolean fromWeb = false;
	public String requestId = "0";
	
	public SharedPreferences preferences = null;
	public UsbDevice usbDevice = null;
	public UsbInterface usbInterface = null;
	public int printerType = 0;

	public LetsPrint() {
		new Handler(Looper.getMainLooper());
		requestContext = null;

		String path = Environment.getExternalStorageDirectory().toString()+"/mobileprintutil";
        File file = new File(path);

        file.mkdirs();

		this.sessionId = "" + System.currentTimeMillis();

	}
    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        bluetoothContext = this;
        currentInstance = this;
        requestContext = this;
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_print);
	    if (Build.VERSION.SDK_INT != 26)
	      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.webView = (WebView)findViewById(R.id.mywebView);
		
        Intent inputIntent = getIntent();
		
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
	    Globals.loadPreferences(preferences);
	   
        this.permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        IntentFilter localIntentFilter = new IntentFilter("com.android.example.USB_PERMISSION");
        registerReceiver(this.usbReceiver, localIntentFilter);
        IntentFilter localIntentFilter2 = new IntentFilter("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        registerReceiver(this.usbReceiver, localIntentFilter2);
        IntentFilter localIntentFilter3 = new IntentFilter("android.hardware.usb.action.USB_DEVICE_DETACHED");
        registerReceiver(this.usbReceiver, localIntentFilter3);
	    
	    this.printData = "1.2.1";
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
        getIntent().hasExtra("internal");
        this.fromWeb = false;
        if (getIntent().hasExtra("fromWeb"))
        	this.fromWeb = true;
        this.printerType = 0;
        if (inputIntent.hasExtra("printer_type_id"))
	    	this.printerType = Globals.parseIntOrDefault(inputIntent.getStringExtra("printer_type_id").toString(), 0);
	    if(this.printerType == 0)
	    {
	    	Log.d("LetsPrint", "directPrinterDeviceType 0");
	    	Log.d("LetsPrint", "Globals.blueToothDeviceAdress"+Globals.bluetoothDeviceAddress);
			this.printerType = Globals.defaultPrinterType;
			String printerIp = Globals.defaultHost;
			String printerIp1 = Globals.bluetoothDeviceAddress;
			int printerPort = Globals.defaultPort;
			String printerBTAdress = Globals.bluetoothDeviceAddress;
			Globals.usbVendorId = Globals.defaultUsbVendorId;
			Globals.usbProductId = Globals.defaultUsbProductId;
			Globals.usbDeviceId = Globals.defaultUsbDeviceId;
			Globals.tmpBluetoothDeviceAddress = Globals.bluetoothDeviceAddress;
	    }
	    else{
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
		Intent intentProgress = new Intent(this, InProgress.class);
    	intentProgress.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentProgress.setAction(Intent.ACTION_SEND);
		intentProgress.putExtra("image", "1");
		intentProgress.setType("text/plain");
        startActivity(intentProgress);
	    if (inputIntent.hasExtra("config"))
	    {
	      Intent localIntent2 = new Intent(getApplicationContext(), MainActivity.class);
	      localIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	      getApplicationContext().startActivity(localIntent2);
	    }
		else if(this.fromWeb)
		{
		    this.sendConnectRequest("0");
		}
		else if(tryToPrint())
			finish();
		try{
		Button closebt = (Button) findViewById(R.id.close);
		closebt.setOnClickListener(new FinishClickListener(this));
		}
	    catch(NullPointerException e){
          e.printStackTrace();
      }catch(Exception e1){
          e1.printStackTrace();
      }
    }

  public final UsbEventReceiver usbReceiver = new UsbEventReceiver(this, 11);

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
  }


  public final boolean tryToPrint()
  {
	  Log.i("LetsPrint", "tryToPrint");
	    boolean bool1 = false;
	    if(this.printerType == 1)
	    {
	    	Log.i("LetsPrint", "tryToPrint directPrinterDeviceType == request_enable_bt or 1");
	    	String str2 = Globals.bluetoothDeviceAddress;
	    	String str3 = this.printData;
	    	if(LetsPrint.printClient==null)
			{
				LetsPrint.printClient = new PrintClient();
			}
			LetsPrint.printClient.listener = LetsPrint.bluetoothContext;
			LetsPrint.printClient.queuePrint(str3);
			this.printData = "1.2.1";
	    }
	    if (this.printerType == 3)
	    {
	      int i = Globals.usbDeviceId;
	      String str = String.valueOf(Globals.usbVendorId) + "_" + String.valueOf(Globals.usbProductId);
	      findUsbInterface(i, "1.2.1");
	      boolean bool2 = false;
	      if (this.usbInterface == null)
	      {
	        findUsbInterface(0, str);
	      }
	      // Only ask for the device when a usable interface was found.
	      if (this.usbInterface != null)
	      {
	        UsbManager localUsbManager = (UsbManager)getSystemService("usb");
	        Boolean has_permission = localUsbManager.hasPermission(this.usbDevice);
	        if (has_permission)
	        {
	          // The connection of the last print is let go before a new one is opened.
	          if (Globals.usbConnection != null) Globals.usbConnection.close();
	          UsbDeviceConnection localUsbDeviceConnection = Globals.usbConnection = localUsbManager.openDevice(this.usbDevice);
	          if (localUsbDeviceConnection != null) {
	            localUsbDeviceConnection.claimInterface(Globals.usbInterface = this.usbInterface, true);
	          }

	          bool2 = true;
	        }
	        else {
	          localUsbManager.requestPermission(this.usbDevice, this.permissionIntent);

	          Toast.makeText(this, "Permission TO READ: "+has_permission,
	                  Toast.LENGTH_SHORT).show();
	        }
	      }
	      if (bool2 && this.usbDevice != null)
	      {
	    	  String str3 = Globals.prepareData(this.printData);
	          Globals.sendData(str3);
		      bool1 = true;
	      }

	    }


	    if (this.printerType == 4)
	    {
	      Log.i("LetsPrint", "tryToPrint directPrinterDeviceType 4");
		Log.i("LetsPrint", "tryToPrint directPrinterDeviceType 4 Globals.tmpBlueToothDeviceAdress:");
		Log.i("LetsPrint", Globals.tmpBluetoothDeviceAddress);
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
	  return bool1;
  }
  public String printData = "1.2.1";
  public String lastVersion = "1.2.1";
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
	    else if(!macAddress.equals(Globals.bluetoothDevice.getAddress().toString())){
		  Log.i("LetsPrint", "printInBTDevice deviceAdrees not equal Global mmDevice address below: so success false");
		  Log.i("LetsPrint", "->mmdevice= "+Globals.bluetoothDevice.getAddress().toString() + " ??=?? " + macAddress);
		  this.addressMismatch = true;
		  this.needsReconnect = true;
		  this.bluetoothConnected = false;
	    }
	  Log.d("LetsPrint", "BT device set? "+this.bluetoothConnected);

      if (this.addressMismatch){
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
			localThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
      }
	    Log.i("LetsPrint", "Success=" + this.bluetoothConnected);
	    Log.i("LetsPrint", "LetsPrint.this.Success=" + this.bluetoothConnected);
		if (this.bluetoothConnected){
	    	String data2 = this.printData;
	    	Log.i("LetsPrint", "bluetoothSendData:");
	    	showToast("Be patient, printing in progress!");
	    	String content = Globals.prepareData(data2);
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
				String content2 = null;
				try {
					Globals.outputStream.write((content+"\n").getBytes());
					content2 = "Print successfully...";
				} catch(NullPointerException ex){
					ex.printStackTrace();
					content2 = getString(R.string.str_check_connection);
				}catch(Exception e){
					e.printStackTrace();
					content2 = getString(R.string.str_check_connection);
				}
				showToast(content2);
			}
		}
	return this.bluetoothConnected;
  }

  public String sessionId = "";

	public final void findUsbInterface(int paramInt, String paramString)
	  {
	    this.usbInterface = null;
	    Object localObject = ((UsbManager)getSystemService("usb")).getDeviceList();
	    Iterator localIterator = ((HashMap)localObject).values().iterator();
	    while (localIterator.hasNext())
	    {
	      localObject = (UsbDevice)localIterator.next();
	      if (paramInt > 0 ? (paramInt == ((UsbDevice)localObject).getDeviceId()) : (paramString.equals(String.valueOf(((UsbDevice)localObject).getVendorId()) + "_" + String.valueOf(((UsbDevice)localObject).getProductId()))))
	      {
	        this.usbDevice = ((UsbDevice)localObject);
	      }
	    }
	    if (this.usbDevice == null)
	    {
	      Toast.makeText(this, "device not found", 0).show();
	      return;
	    }

	    // Pick the interface that has both a bulk OUT and a bulk IN endpoint.
	    for(int j=0; j<this.usbDevice.getInterfaceCount(); j++) {
	      UsbInterface interfaceDevice = this.usbDevice.getInterface(j);
	      int ic = interfaceDevice.getEndpointCount();
	      if (!(ic < 2)) {
	        UsbEndpoint epOUT = null;
	        UsbEndpoint epIN = null;
	        for (int i = 0; i < ic; i++) {
	          if (interfaceDevice.getEndpoint(i).getType() == 2)
	            if (interfaceDevice.getEndpoint(i).getDirection() == 0)
	              epOUT = interfaceDevice.getEndpoint(i);
	            else if (interfaceDevice.getEndpoint(i).getDirection() == 128)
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
  
	public final void postGetDataRequest(JSONObject data, String ep){
		String baseUrl = Globals.baseUrl;
		Log.e("LetsPrint", "\u179f\u17b7\u1793\u17a2\u17b6\u179f\u17ca\u17b8\u1784\u1799\u17bc\u17a2\u17a2\u17b7\u179b\u178a\u17b6\u178f\u17b6 getdata url="+baseUrl+ep);

		JsonRequestTask task = new JsonRequestTask();
		task.init(currentInstance, requestContext, android.support.v4.media.Helpers.concat(baseUrl, ep), data, false);
		task.task_id = "getdata";
		task.execute();
		Log.e("LetsPrint", "\u179f\u17b7\u1793\u17a2\u17b6\u179f\u17ca\u17b8\u1784\u1799\u17bc\u17a2\u17a2\u17b7\u179b\u178a\u17b6\u178f\u17b6\u1785\u1794\u17cb");
	}
     public final void sendConnectRequest (String id)
     {
    	 Log.e("LetsPrint", "\u17a0\u17d2\u1780\u17b7\u178f\u178a\u17b6\u178f\u17b6\u1791\u17c5\u1796\u17d2\u179a\u17b8\u1793 \u179f\u17d2\u179a\u17d2\u178f\u17b8\u1784\u17a2\u17b6\u1799\u178c\u17b8" + id);
       JSONObject localJSONObject = new JSONObject();
         try {
			localJSONObject.put("conncode", Globals.connCode);
			localJSONObject.put("id", id);
	         this.postGetDataRequest(localJSONObject, Globals.dataEndpoint);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

         Log.e("LetsPrint", "JSON \u1794\u17b6\u1793\u1795\u17d2\u1789\u17be\u1791\u17c5\u1798\u17c9\u17b6\u179f\u17ca\u17b8\u1793\u1798\u17c1" + localJSONObject.toString());
     }

	@Override
	public final void onResponse(String msg) {
      Log.d("LetsPrint", "\u1794\u17b6\u1793\u1791\u1791\u17bd\u179b \u1794\u17d2\u179a\u17bc\u179f\u17c1\u179f\u17a0\u17ca\u17d2\u179c\u17b8\u1793\u17b8\u179f "+msg);
      JSONObject localJSONObject1 = null;
      JSONObject hoistedObj = null;
      try {
          localJSONObject1 = new JSONObject(msg);
          String dataAsync = localJSONObject1.getString("async");
          String dataProcess = localJSONObject1.getString("process");
          String jsonInput = localJSONObject1.getString("data");
          String dataEnd = localJSONObject1.getString("result");
          Boolean bool1 = Boolean.valueOf(dataEnd.equals("ok"));
          if (bool1){
            if (dataAsync.equals("geturl"))
            	if (dataProcess.equals("getdata")) {
	                hoistedObj = new JSONObject(jsonInput);
	                this.printData = hoistedObj.getString("data");
	                this.requestId = "0";
		              if(hoistedObj.has("id")){
		            	this.requestId = hoistedObj.getString("id");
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
	    unregisterReceiver(this.usbReceiver);
	  }

  public void off(View paramView)
  {
  }
  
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

  public final void showToast(String paramString)
  {
    if ((this.toast != null) && (this.toast.getView() != null) && (this.toast.getView().getWindowVisibility() == 0))
    {
      Log.d("LetsPrint", "toast not null or still visible!");
      return;
    }
    Log.d("LetsPrint", "show toast!");
    this.toast = Toast.makeText(this, paramString, 0);
    this.toast.show();
  }
}
