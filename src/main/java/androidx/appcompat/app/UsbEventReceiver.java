package androidx.appcompat.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.printing.Globals;

import com.taldevel.mobileprintutil.InProgressStartTask;
import com.taldevel.mobileprintutil.LetsPrint;

/**
 * USB attach and detach receiver of the print screens, kind 10 for InProgressStartTask and 11
 * for LetsPrint: keeps the screen's device and interface in step with the job's printer. LetsPrint
 * also hears the user's answer to its USB permission request, and prints once it is granted.
 */
public final class UsbEventReceiver extends BroadcastReceiver {
    public final Activity activity;
    public final int kind;

    public UsbEventReceiver(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        boolean attached = UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction());
        String key = Globals.usbVendorId + "_" + Globals.usbProductId;
        if (kind == 10) {
            InProgressStartTask screen = (InProgressStartTask) activity;
            if (attached) {
                screen.findUsbInterface(Globals.usbDeviceId, key);
                if (screen.usbInterface == null) {
                    // A device plugged in again gets a new id: look it up by its key, as PrintTask does.
                    screen.findUsbInterface(0, key);
                }
            } else if (device != null && device.equals(screen.usbDevice)) {
                screen.usbDevice = null;
                screen.usbInterface = null;
            }
        } else {
            LetsPrint screen = (LetsPrint) activity;
            if ("com.android.example.USB_PERMISSION".equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && screen.tryToPrint()) {
                    screen.finish();
                }
            } else if (attached) {
                screen.findUsbInterface(Globals.usbDeviceId, key);
                if (screen.usbInterface == null) {
                    // A device plugged in again gets a new id: look it up by its key, as PrintTask does.
                    screen.findUsbInterface(0, key);
                }
            } else if (device != null && device.equals(screen.usbDevice)) {
                screen.usbDevice = null;
                screen.usbInterface = null;
            }
        }
    }
}
