/*
 * Looks up the bonded Bluetooth device with the given address, stores it in Globals and opens the
 * shared connection, setting the LetsPrint screen's bluetoothConnected to the outcome. With no
 * adapter or no matching device it only logs, leaving bluetoothConnected unchanged.
 */
package com.google.android.gms.ads.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printing.Globals;

import com.taldevel.mobileprintutil.LetsPrint;

/**
 * LetsPrint's Bluetooth connect: finds the paired device with the job's address and opens the
 * connection to it.
 */
public final class BluetoothConnectTask implements Runnable {
    public final LetsPrint activity;
    public final String address;

    public BluetoothConnectTask(LetsPrint activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public final void run() {
        Globals.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (Globals.bluetoothAdapter == null) {
            Log.i("LetsPrint", "No bluetooth adapter available");
            return;
        }
        for (BluetoothDevice device : Globals.bluetoothAdapter.getBondedDevices()) {
            // Case-sensitive String.equals; the first matching bonded device is used and the
            // search stops there.
            if (device.getAddress().equals(address)) {
                Globals.bluetoothDevice = device;
                // connectBluetooth returns false instead of throwing when the connection fails.
                activity.bluetoothConnected = Globals.connectBluetooth();
                return;
            }
        }
        Log.i("LetsPrint", "No paired device " + address);
    }
}
