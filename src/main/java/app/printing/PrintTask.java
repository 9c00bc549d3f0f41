/*
 * Runs one print job off the UI thread for an InProgressStartTask screen and updates its status
 * label until the job's flags clear. The background step reloads Globals from the app's shared
 * preferences file, then picks a path by directPrinterDeviceType: 1 queues the text on a shared
 * PrintClient, 3 finds, opens and claims a USB interface and sends the prepared data, and 4 reuses
 * or reconnects a bonded Bluetooth device before calling sendToPrinter. It then polls the stored
 * flags every second while inProgress or printingInProgress is set, publishing status strings.
 * onPostExecute resets the failure and download flags and closes the screen.
 */
package app.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.taldevel.mobileprintutil.InProgressStartTask;
import com.taldevel.mobileprintutil.R;

import java.io.IOException;
import java.util.Date;
import java.util.Set;

import talvitra.net.PrintClient;

public final class PrintTask extends AsyncTask {
    public final Object doInBackground(Object[] strArr) {
        String[] params = (String[]) strArr;
        // Reload the stored flags before branching, because every Globals flag read below
        // comes from these preferences.
        Globals.loadPreferences(this.task.preferences = this.task.getSharedPreferences(this.task.getPackageName() + "_preferences", Context.MODE_PRIVATE));
        Log.i("InProgressStartTask", "global firstLoad: " + Globals.firstLoad);
        Log.i("InProgressStartTask", "global manualLoad: " + Globals.manualLoad);
        boolean ready = true;
        // Type 1 goes to the shared PrintClient, type 3 to USB and type 4 to Bluetooth. Any other
        // type sends nothing and goes straight to the wait loop.
        if (this.task.directPrinterDeviceType == 1) {
            Log.i("InProgressStartTask", "tryToPrint directPrinterDeviceType == request_enable_bt or 1");
            String content = this.task.content;
            // The client lives in a static field, so it is created once and reused by later tasks.
            if (InProgressStartTask.pClient == null) {
                InProgressStartTask.pClient = new PrintClient();
            }
            PrintClient client = InProgressStartTask.pClient;
            client.listener = null;
            client.queuePrint(content);
            this.task.content = "1.2.1";
            // Cleared and saved before the wait loop, because the loop reloads preferences on each
            // pass; a flag cleared only in memory would be replaced by the stored value, and the
            // loop would not end.
            Globals.inProgress = Boolean.FALSE;
            Globals.savePreferences(this.task.preferences);
        } else {
            if (this.task.directPrinterDeviceType == 3) {
                int deviceId = Globals.usbDeviceId;
                // Fallback key is vendor first, then product, as findUsbInterface compares it. For
                // example, vendor 1234 and product 8 give "1234_8".
                String vendorProductKey = String.valueOf(Globals.usbVendorId) + "_" + String.valueOf(Globals.usbProductId);
                this.task.findUsbInterface(deviceId, "1.2.1");
                if (this.task.usbInterface == null) {
                    // Retry the lookup with the stored product/vendor key
                    this.task.findUsbInterface(0, vendorProductKey);
                }
                // Without an interface nothing is sent, but inProgress is still cleared below so
                // the wait loop can end.
                if (this.task.usbInterface == null) {
                    ready = false;
                } else {
                    UsbManager usbManager = (UsbManager) this.task.getSystemService("usb");
                    Boolean hasPermission = usbManager.hasPermission(this.task.usbDevice);
                    if (hasPermission) {
                        // The connection of the last print is let go before a new one is opened.
                        if (Globals.usbConnection != null) Globals.usbConnection.close();
                        UsbDeviceConnection openDevice = Globals.usbConnection = usbManager.openDevice(this.task.usbDevice);
                        // openDevice returns null when the device cannot be opened; in that case
                        // nothing is claimed and ready is left unchanged.
                        if (openDevice != null) {
                            // With force set to true, claimInterface detaches a kernel driver that
                            // holds the interface.
                            openDevice.claimInterface(Globals.usbInterface = this.task.usbInterface, true);
                        }
                    } else {
                        // The permission answer arrives later through permissionIntent, so this
                        // run sends nothing.
                        usbManager.requestPermission(this.task.usbDevice, this.task.permissionIntent);
                        // A Toast must be shown on the UI thread, hence runOnUiThread. The text
                        // always ends in false here, since this branch runs only without
                        // permission.
                        this.task.runOnUiThread(() -> Toast.makeText(this.task, "Permission TO READ: " + hasPermission, Toast.LENGTH_SHORT).show());
                        ready = false;
                    }
                }
                if (ready && this.task.usbDevice != null) {
                    Globals.sendData(Globals.prepareData(this.task.content));
                }
                // Cleared whether or not data went out.
                Globals.inProgress = Boolean.FALSE;
                Globals.savePreferences(this.task.preferences);
            } else if (this.task.directPrinterDeviceType == 4) {
                Log.i("InProgressStartTask", "tryToPrint directPrinterDeviceType 4 BLE");
                Log.i("InProgressStartTask", "tryToPrint directPrinterDeviceType 4 BLE Globals.tmpBlueToothDeviceAdress:");
                Log.i("InProgressStartTask", Globals.tmpBluetoothDeviceAddress);
                // Only a first load that is not manual sends without checking the Bluetooth
                // connection. TryDataClickListener saves manualLoad true and firstLoad false,
                // which leads to the checked path below.
                if (Globals.firstLoad && !Globals.manualLoad) {
                    Log.i("InProgressStartTask", "tryToPrint directPrinterDeviceType 4 firstLoad");
                    // Reloading first means the save below writes fresh values for every other
                    // stored field, not stale ones from the start of the task.
                    Globals.loadPreferences(this.task.preferences = this.task.getSharedPreferences(this.task.getPackageName() + "_preferences", Context.MODE_PRIVATE));
                    Globals.inProgress = Boolean.FALSE;
                    Globals.savePreferences(this.task.preferences);
                    this.task.sendToPrinter(this.task.content);
                } else {
                    if (Globals.firstLoad) {
                        Log.i("InProgressStartTask", "tryToPrint directPrinterDeviceType 4 firstLoad");
                        Log.i("InProgressStartTask", "tryToPrint directPrinterDeviceType 4 manualLoad");
                    } else {
                        Log.i("InProgressStartTask", "tryToPrint directPrinterDeviceType 4 !firstLoad");
                    }
                    Globals.loadPreferences(this.task.preferences = this.task.getSharedPreferences(this.task.getPackageName() + "_preferences", Context.MODE_PRIVATE));
                    Log.i("InProgressStartTask", "set printingInProgress true");
                    // Saved so that the wait loop keeps running until the stored flag is cleared.
                    Globals.printingInProgress = Boolean.TRUE;
                    Globals.savePreferences(this.task.preferences);
                    String address = Globals.tmpBluetoothDeviceAddress;
                    Log.i("InProgressStartTask", "Be patient, connecting!");
                    // There are three cases. No device yet means open one; a device at another
                    // address means close it, then open; the same address means reuse it and mark
                    // success. For example, a stored address A with a device at address B gives
                    // close and open, with success false.
                    if (Globals.bluetoothDevice == null) {
                        Log.i("InProgressStartTask", "printInBTDevice Global mmDevice null so success false");
                        Globals.openBluetoothDevice = Boolean.TRUE;
                        Globals.success = Boolean.FALSE;
                    } else if (!address.equals(Globals.bluetoothDevice.getAddress())) {
                        Log.i("InProgressStartTask", "printInBTDevice deviceAdrees not equal Global mmDevice address below: so success false");
                        Log.i("InProgressStartTask", "->mmdevice= " + Globals.bluetoothDevice.getAddress() + " ??=?? " + address);
                        Globals.closeBluetoothDevice = Boolean.TRUE;
                        Globals.openBluetoothDevice = Boolean.TRUE;
                        Globals.success = Boolean.FALSE;
                    } else {
                        Globals.openBluetoothDevice = Boolean.FALSE;
                        Globals.success = Boolean.TRUE;
                    }
                    Log.i("InProgressStartTask", "success? = " + Globals.success);
                    Log.i("InProgressStartTask", "BT device close? " + Globals.closeBluetoothDevice);
                    // Any close request, whether set above or already held in Globals, disconnects
                    // the device and forces a reopen.
                    if (Globals.closeBluetoothDevice) {
                        try {
                            Globals.closeBluetooth();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Globals.openBluetoothDevice = Boolean.TRUE;
                    }
                    Log.i("InProgressStartTask", "openBT Device? " + Globals.openBluetoothDevice);
                    if (Globals.openBluetoothDevice) {
                        // Kept so that a failed connect can fall back to it. When a same-address
                        // device met a close request, this is TRUE and ready stays true after a
                        // failed connect; in every other reopen case it is FALSE.
                        boolean successBefore = Globals.success;
                        Log.i("InProgressStartTask", "bluetoothFindDevice");
                        boolean found;
                        try {
                            Globals.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (Globals.bluetoothAdapter == null) {
                                Log.i("InProgressStartTask", "bluetoothFindDevice: No bluetooth adapter available ");
                                found = false;
                            } else {
                                // found is true as soon as an adapter exists; the bonded-device
                                // loop below only swaps Globals.bluetoothDevice when an address
                                // matches.
                                found = true;
                            }
                            // With no adapter, this call throws NullPointerException, which is
                            // caught below and sets found to false.
                            if (!Globals.bluetoothAdapter.isEnabled()) {
                                // The enable prompt is launched with request code 0 and is not
                                // awaited, so the lookup continues at once.
                                this.task.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 0);
                            }
                            Set<BluetoothDevice> bondedDevices = Globals.bluetoothAdapter.getBondedDevices();
                            if (bondedDevices.size() <= 0) {
                                Log.i("InProgressStartTask", "bluetoothFindDevice pairedDevices size <= 0 then " + found);
                            } else {
                                for (BluetoothDevice bluetoothDevice : bondedDevices) {
                                    if (bluetoothDevice.getAddress().equals(address)) {
                                        Globals.bluetoothDevice = bluetoothDevice;
                                        Log.i("InProgressStartTask", "bluetoothFindDevice device found then true ");
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        } catch (NullPointerException e2) {
                            e2.printStackTrace();
                            found = false;
                        } catch (Exception e3) {
                            e3.printStackTrace();
                            found = false;
                        }
                        if (found) {
                            if (Globals.connectBluetooth()) {
                                Log.i("InProgressStartTask", "1st time BT successful connected!");
                            } else {
                                Log.i("InProgressStartTask", "BT looks NOT successful!");
                                // Clearing the device makes the next run take the no-device branch
                                // and open it again.
                                Globals.bluetoothDevice = null;
                                ready = successBefore;
                            }
                        } else {
                            ready = false;
                        }
                        // The outcome is kept in Globals.success, which decides below between
                        // sending and the error screen.
                        Globals.success = ready;
                        Log.i("InProgressStartTask", "Thread Success=" + Globals.success);
                        // Reloaded before clearing inProgress so that the save keeps the stored
                        // values of the other fields.
                        Globals.loadPreferences(this.task.preferences);
                        Globals.inProgress = Boolean.FALSE;
                        Globals.savePreferences(this.task.preferences);
                    }
                    Log.i("InProgressStartTask", "Success=" + Globals.success);
                    Log.i("InProgressStartTask", "LetsPrint.this.Success=" + Globals.success);
                    if (Globals.success) {
                        this.task.sendToPrinter(this.task.content);
                    } else {
                        // On failure, printingInProgress is cleared and saved so the wait loop can
                        // end; then the error screen is shown.
                        Globals.loadPreferences(this.task.preferences = this.task.getSharedPreferences(this.task.getPackageName() + "_preferences", Context.MODE_PRIVATE));
                        Log.i("InProgressStartTask", "set printingInProgress false");
                        Globals.printingInProgress = Boolean.FALSE;
                        Globals.savePreferences(this.task.preferences);
                        this.task.showErrorActivity();
                    }
                }
            }
        }
        // Poll the stored flags until neither progress nor printing is pending
        while (Globals.inProgress || Globals.printingInProgress) {
            Log.i("InProgressStartTask", "waiting... globals in progress: " + Globals.inProgress);
            Log.i("InProgressStartTask", "globals printing in progress: " + Globals.printingInProgress);
            Log.i("InProgressStartTask", "ble success: " + Globals.success);
            // One-second pause per pass. Each pass then reloads the flags, so values saved by
            // other components are seen.
            SystemClock.sleep(1000);
            Globals.loadPreferences(this.task.preferences = this.task.getSharedPreferences(this.task.getPackageName() + "_preferences", Context.MODE_PRIVATE));
            // Status is published only after a non-first load or a manual first load. A first load
            // that is not manual only logs while it waits.
            if (!Globals.firstLoad) {
                if (Globals.downloadingMode) {
                    Log.i("InProgressStartTask", "not firstLoad, downloadingMode?: " + Globals.downloadingMode);
                    Globals.loadPreferences(this.task.preferences = this.task.getSharedPreferences(this.task.getPackageName() + "_preferences", Context.MODE_PRIVATE));
                    // A download error reports either a timeout or a plain failure, depending on
                    // downloadTimeout.
                    if (Globals.downloadError) {
                        if (Globals.downloadTimeout) {
                            publishProgress(new String[]{task.getResources().getString(R.string.str_print_download_timeout)});
                        } else {
                            publishProgress(new String[]{task.getResources().getString(R.string.str_print_download_failed)});
                        }
                        // Once more than pausePeriod has passed since onPreExecute, all three
                        // flags are cleared and saved, which ends the loop. For example, an error
                        // seen 3000 ms in keeps waiting, while one seen 6000 ms in exceeds 5000
                        // and ends it.
                        if (new Date().getTime() - this.startTime.getTime() > this.pausePeriod) {
                            Log.i("InProgressStartTask", "set printingInProgress false");
                            Globals.printingInProgress = Boolean.FALSE;
                            Log.i("InProgressStartTask", "set printingFailed false");
                            Globals.printingFailed = Boolean.FALSE;
                            Log.i("InProgressStartTask", "set inProgress false");
                            Globals.inProgress = Boolean.FALSE;
                            Globals.savePreferences(this.task.preferences);
                        }
                    } else {
                        publishProgress(new String[]{task.getResources().getString(R.string.str_print_downloading)});
                    }
                } else {
                    Log.i("InProgressStartTask", "not firstLoad, downloadingMode?: " + Globals.downloadingMode);
                    publishProgress(new String[]{task.getResources().getString(R.string.str_print_successfully)});
                }
                // Published after the status above, so the label ends on the failure text for this
                // pass.
                if (Globals.printingFailed) {
                    publishProgress(new String[]{task.getResources().getString(R.string.str_print_failed)});
                }
            } else if (Globals.manualLoad) {
                if (Globals.downloadingMode) {
                    Log.i("InProgressStartTask", "firstLoad, downloadingMode?: " + Globals.downloadingMode);
                    Globals.loadPreferences(this.task.preferences = this.task.getSharedPreferences(this.task.getPackageName() + "_preferences", Context.MODE_PRIVATE));
                    if (Globals.downloadError) {
                        if (Globals.downloadTimeout) {
                            publishProgress(new String[]{task.getResources().getString(R.string.str_print_download_timeout)});
                        } else {
                            publishProgress(new String[]{task.getResources().getString(R.string.str_print_download_failed)});
                        }
                        if (new Date().getTime() - this.startTime.getTime() > this.pausePeriod) {
                            Log.i("InProgressStartTask", "set printingInProgress false");
                            Globals.printingInProgress = Boolean.FALSE;
                            Log.i("InProgressStartTask", "set printingFailed false");
                            Globals.printingFailed = Boolean.FALSE;
                            Log.i("InProgressStartTask", "set inProgress false");
                            Globals.inProgress = Boolean.FALSE;
                            Globals.savePreferences(this.task.preferences);
                        }
                    } else {
                        publishProgress(new String[]{task.getResources().getString(R.string.str_print_downloading)});
                    }
                } else {
                    Log.i("InProgressStartTask", "firstLoad, downloadingMode?: " + Globals.downloadingMode);
                    publishProgress(new String[]{task.getResources().getString(R.string.str_print_successfully)});
                }
                if (Globals.printingFailed) {
                    publishProgress(new String[]{task.getResources().getString(R.string.str_print_failed)});
                }
            } else {
                Log.i("InProgressStartTask", "firstLoad and !manualLoad, downloadingMode?: " + Globals.downloadingMode);
            }
        }
        Log.i("InProgressStartTask", "waiting... after progress: " + Globals.inProgress);
        Log.i("InProgressStartTask", "success after progress: " + Globals.success);
        return null;
    }

    public final void onPreExecute() {
        super.onPreExecute();
        // startTime is taken on the UI thread before the background step, so the pausePeriod
        // window counts from here.
        this.startTime = new Date();
        Log.i("InProgressStartTask", "label text before reset: " + InProgressStartTask.labelStatus.getText());
        // labelStatus is a static view on InProgressStartTask; its text is reset to the wait
        // message for each new job.
        InProgressStartTask.labelStatus.setText(this.task.getResources().getString(R.string.str_please_wait));
        Log.i("InProgressStartTask", "label text after reset: " + InProgressStartTask.labelStatus.getText());
    }

    public final void onProgressUpdate(Object[] objArr) {
        String[] strArr = (String[]) objArr;
        super.onProgressUpdate(strArr);
        // Each publishProgress call in this class passes one string, so only index 0 is read.
        Log.i("InProgressStartTask", "onProgressUpdate: " + strArr[0]);
        InProgressStartTask.labelStatus.setText(strArr[0]);
    }

    public final void onPostExecute(Object obj) {
        if (Globals.printingFailed) {
            this.task.showErrorActivity();
            // Shown once: a failure saved here would show again after the next job.
            Globals.printingFailed = Boolean.FALSE;
            Globals.savePreferences(this.task.preferences);
        }
        // The download flags are reset and saved so the next job does not start in downloading
        // mode.
        if (Globals.downloadingMode) {
            Globals.downloadingMode = Boolean.FALSE;
            Globals.downloadError = Boolean.FALSE;
            Globals.downloadTimeout = Boolean.FALSE;
            Globals.savePreferences(this.task.preferences);
        }
        // The screen is closed after every job, whatever its outcome.
        this.task.finish();
    }

    public PrintTask(InProgressStartTask inProgStrTask) {
        this.task = inProgStrTask;
        // pausePeriod is in milliseconds: a download error waits 5000 ms before it ends the wait.
        this.pausePeriod = 5000;
    }

    public final InProgressStartTask task;
    /**
     * Not final: it is null until onPreExecute sets it, which happens before doInBackground reads
     * it.
     */
    public Date startTime;
    public final int pausePeriod;
}
