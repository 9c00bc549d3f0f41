/*
 * Handles broadcasts for MainActivity in one of three modes chosen by the kind passed at
 * construction. Kind 0 reloads the image view from the path in Globals.imagePath, kind 1 asks the
 * activity to refresh its USB device list, and any other kind reacts to Bluetooth adapter actions.
 * Discovery start shows the progress bar and disables the Bluetooth spinner. Discovery finish
 * marks a Bluetooth refresh as pending, rebuilds the list and hides the bar again.
 */
package app.printing;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.taldevel.mobileprintutil.MainActivity;

public final class BluetoothEventReceiver extends BroadcastReceiver {
    /**
     * Fixed for the receiver's life, so registering this class with different kinds gives separate
     * behaviours.
     */
    public final int kind;
    public final MainActivity activity;

    public BluetoothEventReceiver(MainActivity activity, int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind)
        {
            case 0:
                String message = intent.getStringExtra("message");
                // The bitmap comes from the shared Globals.imagePath, not from the intent's
                // content.
                Bitmap bitmap = activity.loadBitmapFromPath(Globals.imagePath);
                ImageView imageView = activity.imageView;
                imageView.setImageBitmap(bitmap);
                break;
            case 1:
                android.util.Log.i("\u1794\u17d2\u179a\u178f\u1781\u17b6\u179f\u17cb\u179a\u17b8\u179f\u17ca\u17b8\u179c\u17ba", "\u17a2\u1793\u179a\u17b8\u179f\u17ca\u17b8\u179c\u17e1\u17e1");
                activity.refreshUsbDevices();
                break;
            default:
                String action = intent.getAction();
                Log.d("TalviTraUtil", "ANYTHING? ");
                Log.d("TalviTraUtil", action.toString());
                if (action.equals(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                    Log.d("TalviTraUtil", "***********  ACTION_Discovery started  ***********");
                    Log.d("TalviTraUtil", "ACTION_Discovery enable blueToothDeviceBar");
                    activity.progressBar.setVisibility(View.VISIBLE);
                    Log.d("TalviTraUtil", "ACTION_Discovery disable blueToothDevices");
                    activity.bluetoothDevicesSpinner.setEnabled(false);
                } else if (action.equals(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    Log.d("TalviTraUtil", "*********** ACTION_Discovery finished  ***********");
                    // Set before refreshBluetoothDevices is called, so the value is already in
                    // place while that refresh runs.
                    activity.pendingAction="refresh_bluetooth";
                    activity.refreshBluetoothDevices();
                    Log.d("TalviTraUtil", "ACTION_Discovery disable blueToothDeviceBar");
                    activity.progressBar.setVisibility(View.INVISIBLE);
                } else if (action.equals(android.bluetooth.BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                    Log.d("TalviTraUtil", "*********** ACTION_CONNECTION_STATE_CHANGED finished  ***********");
                }
                // Checked outside the if/else chain above; a found device is only logged here, not
                // added to any list.
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    Log.i("TalviTraUtil", "ACTION_FOUND");
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = device.getName();
                    Log.i("TalviTraUtil", "MAC= " + device.getAddress() + ", " + " name= " + deviceName);
                }
                break;
        }
    }
}
