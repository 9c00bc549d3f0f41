/*
 * Runs the printer settings screen. onCreate loads the shared Globals from the preferences file
 * and fills the fields and lists from them. It then hands each spinner and button to a listener
 * object and registers three broadcast receivers, which onDestroy unregisters.
 * refreshBluetoothDevices and refreshUsbDevices rebuild the device lists, each marking the entry
 * that matches the saved printer. An action that needs a permission first records its name in
 * pendingAction; checkPermissionGranted asks for the permission, and onRequestPermissionsResult
 * then reruns the recorded action or opens DialogActivity to explain a refusal. Camera pictures
 * come back through onActivityResult and are written with writeJpeg, and the written file's path
 * becomes Globals.imagePath.
 */
package com.taldevel.mobileprintutil;

import app.printing.AdsInitListener;
import app.printing.BluetoothEventReceiver;
import app.printing.CameraClickListener;
import app.printing.DeviceSelectionListener;
import app.printing.DialogActionListener;
import app.printing.EscPosHelpClickListener;
import app.printing.FullscreenClickListener;
import app.printing.Globals;
import app.printing.PlatformCompat;
import app.printing.PrintImageTestClickListener;
import app.printing.PrintTextTestClickListener;
import app.printing.SaveImageClickListener;
import app.printing.TryDataClickListener;
import app.printing.VersionCheckClickListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import tasks.TaskRunner;

/**
 * The settings screen: the printer type and printer, the image that #prian# prints, and the test
 * pages.
 */
public class MainActivity extends Activity {
	/**
	 * Request code shared by captureImage and onActivityResult; a result with any other code is
	 * ignored.
	 */
	public static final int CAMERA_REQUEST = 2;
	/**
	 * Index-aligned with PERMISSION_EXTRAS: findPermissionIndex returns a position in this array,
	 * and the same position picks the explanation extra.
	 */
	public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH};
	// The DialogActivity extra that explains each refused permission.
	public static final String[] PERMISSION_EXTRAS = {"camera", "storage", "bluetooth"};

	/**
	 * Set in onCreate to the most recently created screen so other code can reach it; onDestroy
	 * does not clear it.
	 */
	public static MainActivity instance;

	/**
	 * Opened in onCreate on the package-named file that Globals loads from and saves to, the same
	 * file InProgressTask reloads.
	 */
	public SharedPreferences preferences;
	public ImageView imageView;
	public ProgressBar progressBar;
	public Spinner deviceTypeSpinner;
	public Spinner bluetoothDevicesSpinner;
	public Spinner usbDevicesSpinner;
	public EditText deviceIpField;
	public EditText devicePortField;
	/**
	 * Name of the action to rerun once a permission is granted; onRequestPermissionsResult
	 * compares it against three names, and refreshBluetoothDevices sets "refresh_bluetooth".
	 */
	public String pendingAction = "";
	// Null until the paired devices have been read.
	public ArrayList<HashMap<String, String>> bluetoothDeviceInfos = null;
	/**
	 * Rebuilt on each refresh in the same order as the USB spinner's entries, so a spinner
	 * position indexes this list.
	 */
	public ArrayList<HashMap<String, String>> usbDeviceInfos = new ArrayList<HashMap<String, String>>();
	public final TaskRunner backgroundWorker = new TaskRunner();
	/**
	 * Lets code running off the UI thread trigger a Bluetooth refresh, which must touch views on
	 * the UI thread.
	 */
	public final Runnable refreshTask = () -> runOnUiThread(this::refreshBluetoothDevices);
	/**
	 * The second argument picks the receiver's role, matching the filters it is registered with in
	 * onCreate: 0 the image-update broadcast, 1 USB attach and detach, 2 Bluetooth discovery and
	 * connection events.
	 */
	public final BluetoothEventReceiver imageReceiver = new BluetoothEventReceiver(this, 0);
	public final BluetoothEventReceiver usbReceiver = new BluetoothEventReceiver(this, 1);
	public final BluetoothEventReceiver bluetoothReceiver = new BluetoothEventReceiver(this, 2);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		// Globals must be loaded before the lines below read defaultHost, defaultPort, imagePath
		// and defaultPrinterType.
		Globals.loadPreferences(preferences);
		// Opened by hand: a printer picked here configures the app.
		Globals.manualLoad = true;
		// Saved at once so the manualLoad flag is in the file that other code reloads.
		Globals.savePreferences(preferences);

		imageView = (ImageView) findViewById(R.id.imageView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		deviceTypeSpinner = (Spinner) findViewById(R.id.deviceType);
		bluetoothDevicesSpinner = (Spinner) findViewById(R.id.blueToothDevices);
		usbDevicesSpinner = (Spinner) findViewById(R.id.usbDevices);
		deviceIpField = (EditText) findViewById(R.id.deviceIp);
		devicePortField = (EditText) findViewById(R.id.devicePort);
		deviceIpField.setText(Globals.defaultHost);
		devicePortField.setText(String.valueOf(Globals.defaultPort));
		// setImageBitmap(null) would leave an empty drawable, which save and full screen take for an image.
		Bitmap image = loadBitmapFromPath(Globals.imagePath);
		if (image != null) {
			imageView.setImageBitmap(image);
		}

		MobileAds.initialize(this, new AdsInitListener());

		// Maps the saved printer type to a spinner position: type 3 gives position 1, type 1 gives
		// position 2, and any other value gives 0; for example, a saved type 1 shows the third
		// entry.
		deviceTypeSpinner.setSelection(Globals.defaultPrinterType == 3 ? 1 : Globals.defaultPrinterType == 1 ? 2 : 0);
		// One listener class serves all three spinners; the int says which one: 0 the type, 1
		// Bluetooth, 2 USB.
		deviceTypeSpinner.setOnItemSelectedListener(new DeviceSelectionListener(this, 0));
		bluetoothDevicesSpinner.setOnItemSelectedListener(new DeviceSelectionListener(this, 1));
		usbDevicesSpinner.setOnItemSelectedListener(new DeviceSelectionListener(this, 2));

		findViewById(R.id.camera).setOnClickListener(new CameraClickListener(this));
		findViewById(R.id.saveImage).setOnClickListener(new SaveImageClickListener(this));
		findViewById(R.id.fullscreen).setOnClickListener(new FullscreenClickListener(this));
		findViewById(R.id.gallery).setOnClickListener(v -> startActivity(new Intent(this, ImageGalleryActivity.class)));
		findViewById(R.id.printTextTest).setOnClickListener(new PrintTextTestClickListener(this));
		findViewById(R.id.printImageTest).setOnClickListener(new PrintImageTestClickListener(this));
		findViewById(R.id.escPosHelp).setOnClickListener(new EscPosHelpClickListener(this));
		findViewById(R.id.tryData).setOnClickListener(new TryDataClickListener(this));
		findViewById(R.id.version).setOnClickListener(new VersionCheckClickListener());

		// Lets other code announce a new Globals.imagePath; the test sends this action and expects
		// the picture to appear.
		registerReceiver(imageReceiver, new IntentFilter("image-update-event"));
		IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		registerReceiver(usbReceiver, usbFilter);
		IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		bluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		bluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
		registerReceiver(bluetoothReceiver, bluetoothFilter);

		// Fills both lists at start; the Bluetooth refresh may instead open a dialog or a
		// permission request and leave its list unfilled.
		refreshUsbDevices();
		refreshBluetoothDevices();
	}

	@Override
	public final void onDestroy() {
		// Matches the three registerReceiver calls in onCreate one for one.
		unregisterReceiver(imageReceiver);
		unregisterReceiver(usbReceiver);
		unregisterReceiver(bluetoothReceiver);
		super.onDestroy();
	}

	public final Bitmap loadBitmapFromPath(String path) {
		// A null path gives null; BitmapFactory.decodeFile also returns null for a file it can't
		// decode, which onCreate treats as no image.
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/** Lists the paired devices, the saved printer selected; with none, offers a refresh. */
	public final void refreshBluetoothDevices() {
		// Set before the checks, so that if a permission prompt follows, granting it reruns this
		// refresh.
		pendingAction = "refresh_bluetooth";
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// No Bluetooth hardware: the list is left as it was.
		if (adapter == null) {
			return;
		}
		if (!adapter.isEnabled()) {
			// DialogActivity handles turning Bluetooth on; this method does not retry the refresh.
			startActivity(new Intent(this, DialogActivity.class).putExtra("enable_bluetooth", "1"));
			return;
		}
		// When the permission is missing, a request goes out and onRequestPermissionsResult reruns
		// the refresh.
		if (!checkPermissionGranted(findPermissionIndex(Manifest.permission.BLUETOOTH))) {
			return;
		}
		// Replaced only after every check passes, so a failed check keeps the previous list.
		bluetoothDeviceInfos = new ArrayList<HashMap<String, String>>();
		ArrayList<String> entries = new ArrayList<String>();
		int selected = 0;
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			HashMap<String, String> info = new HashMap<String, String>();
			info.put("DeviceName", device.getName());
			info.put("DeviceAddress", device.getAddress());
			// Marks the saved printer's position; with no match the first entry stays selected.
			// For example, bonded devices A and B with B saved gives selected = 1.
			if (device.getAddress().equals(Globals.bluetoothDeviceAddress)) {
				selected = entries.size();
			}
			bluetoothDeviceInfos.add(info);
			entries.add(device.getName() + "\n" + device.getAddress());
		}
		bluetoothDevicesSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, entries));
		bluetoothDevicesSpinner.setSelection(selected);
		// A discovery disables the list while it runs.
		bluetoothDevicesSpinner.setEnabled(true);
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		// Both dialog buttons go to DialogActionListener: true for Refresh, false for the store
		// page.
		if (entries.isEmpty()) {
			new AlertDialog.Builder(this)
					.setMessage("No paired Bluetooth printer. Pair one in the Bluetooth settings, then refresh.")
					.setPositiveButton("Refresh", new DialogActionListener(this, true))
					.setNeutralButton("Store page", new DialogActionListener(this, false))
					.show();
		}
	}

	/** Lists the attached USB devices, the saved printer selected. */
	public final void refreshUsbDevices() {
		// Unlike the Bluetooth list, this one needs neither a permission nor an enabled adapter,
		// so it is rebuilt on every call.
		usbDeviceInfos = new ArrayList<HashMap<String, String>>();
		ArrayList<String> entries = new ArrayList<String>();
		int selected = 0;
		for (UsbDevice device : ((UsbManager) getSystemService(USB_SERVICE)).getDeviceList().values()) {
			HashMap<String, String> info = new HashMap<String, String>();
			info.put("usbDeviceID", String.valueOf(device.getDeviceId()));
			info.put("ProductID", String.valueOf(device.getProductId()));
			info.put("VendorID", String.valueOf(device.getVendorId()));
			// The saved printer matches on vendor and product id together; the device id is not
			// compared.
			if (device.getVendorId() == Globals.defaultUsbVendorId && device.getProductId() == Globals.defaultUsbProductId) {
				selected = entries.size();
			}
			usbDeviceInfos.add(info);
			entries.add(device.getDeviceName() + " (" + device.getVendorId() + ":" + device.getProductId() + ")");
		}
		usbDevicesSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, entries));
		usbDevicesSpinner.setSelection(selected);
	}

	/** The USB printer chosen in the list becomes the saved one (a vendor id 0 means none chosen). */
	public final void setDefaultData() {
		// Only a positive vendor id overwrites the saved USB printer, so with no USB choice the
		// previous one is kept.
		if (Globals.usbVendorId > 0) {
			Globals.defaultUsbDeviceId = Globals.usbDeviceId;
			Globals.defaultUsbVendorId = Globals.usbVendorId;
			Globals.defaultUsbProductId = Globals.usbProductId;
		}
	}

	/** The network printer's address as typed, with the other printer choices. */
	public final void readInputFields() {
		Globals.defaultHost = deviceIpField.getText().toString().trim();
		// A port that isn't a number, such as "abc", falls back to 9100.
		Globals.defaultPort = Globals.parseIntOrDefault(devicePortField.getText().toString(), 9100);
		setDefaultData();
	}

	/**
	 * Linear search over PERMISSIONS; returns -1 for a permission not in the list.
	 */
	public final int findPermissionIndex(String permission) {
		for (int i = 0; i < PERMISSIONS.length; i++) {
			if (PERMISSIONS[i].equals(permission)) {
				return i;
			}
		}
		return -1;
	}

	/** True when granted; else asks for it, and the answer runs pendingAction. */
	public final boolean checkPermissionGranted(int index) {
		if (checkSelfPermission(PERMISSIONS[index]) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// requestPermissionsCompat asks with request code 12345, which is the code
		// onRequestPermissionsResult accepts.
		PlatformCompat.requestPermissionsCompat(this, new String[] {PERMISSIONS[index]});
		return false;
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Skips other request codes and an empty result, which the platform reports when the
		// request was interrupted.
		if (requestCode != 12345 || grantResults.length == 0) {
			return;
		}
		// Only the first entry is read, since each request from checkPermissionGranted asks for a
		// single permission.
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			// The refused permission's position picks its explanation extra; for example, CAMERA
			// at position 0 gives "camera".
			startActivity(new Intent(this, DialogActivity.class).putExtra(PERMISSION_EXTRAS[findPermissionIndex(permissions[0])], "1"));
		} else if (pendingAction.equals("save_image_from_camera_uri")) {
			captureImage();
		} else if (pendingAction.equals("save_image_from_imageview")) {
			saveImage();
		} else if (pendingAction.equals("refresh_bluetooth")) {
			refreshBluetoothDevices();
		}
	}

	public final void captureImage() {
		// The camera app returns a small bitmap in the "data" extra, which onActivityResult reads.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
	}

	/** The camera's picture is shown and becomes the image that #prian# prints. */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or another request code changes nothing.
		if (requestCode != CAMERA_REQUEST || resultCode != RESULT_OK || data == null) {
			return;
		}
		Bitmap photo = (Bitmap) data.getExtras().get("data");
		// The current time in milliseconds names the file, so earlier pictures in the app's own
		// pictures folder are not overwritten.
		File file = writeJpeg(photo, new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera_" + System.currentTimeMillis() + ".jpg"));
		// The path and preview change only after the write succeeds, so a failed write keeps the
		// previous image.
		if (file != null) {
			Globals.imagePath = file.getAbsolutePath();
			Globals.savePreferences(preferences);
			imageView.setImageBitmap(photo);
		}
	}

	/** Writes the shown image to the app's folder in storage. */
	public final void saveImage() {
		Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		// A folder in shared storage, apart from the app's own folder that holds camera pictures.
		File folder = new File(Environment.getExternalStorageDirectory(), "mobileprintutil");
		File file = writeJpeg(bitmap, new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg"));
		Toast.makeText(this, file == null ? "Image not saved!" : "Image saved: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns the file once written, or null if opening or writing failed; the stream is closed in
	 * both cases.
	 */
	public static File writeJpeg(Bitmap bitmap, File file) {
		// Creates missing parent folders; if that fails, opening the stream throws and the method
		// returns null.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
