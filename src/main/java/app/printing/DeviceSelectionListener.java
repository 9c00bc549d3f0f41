/*
 * Reacts to spinner selections on MainActivity, and the panel number fixed at construction decides
 * which spinner it serves: 0 the printer-type choice, 1 the Bluetooth device list, anything else
 * the USB device list. A printer-type choice switches which input controls are visible, sets
 * Globals.defaultPrinterType, applies defaults and saves preferences. A Bluetooth choice copies
 * the chosen entry's address and name into Globals, updates the configured, manualLoad and
 * firstLoad flags, then saves and reloads preferences. A USB choice parses the entry's IDs into
 * Globals without saving.
 */
package app.printing;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.taldevel.mobileprintutil.MainActivity;
import com.taldevel.mobileprintutil.R;

import java.util.HashMap;

public final class DeviceSelectionListener implements AdapterView.OnItemSelectedListener {
    /**
     * 0 selects the printer-type handling and 1 the Bluetooth-list handling; every other value
     * falls to the USB-list handling.
     */
    public final int panel;
    public final MainActivity activity;

    public DeviceSelectionListener(MainActivity activity, int panel) {
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View selectedView, int position, long id)
    {
        switch (panel)
        {
            case 0:
                // These two log lines carry fixed text and the selected position; they change no
                // state.
                Log.d("---", "\u1785\u17bb\u1785\u179b\u17be\u1794\u17d2\u179a\u1797\u17c1\u1791\u17a7\u1794\u1780\u179a\u178e\u17cd \u17a2\u1793\u17a2\u17b6\u1799\u1792\u17b7\u1798\u179f\u17b7\u179b\u17b7\u1780\u1792\u17b7\u178f \u178c\u17b7\u179c\u17c9\u17b6\u1799\u179f\u17cd\u1790\u17b6\u1799");
                Log.d("---", "\u1795\u17bc\u179f\u17ca\u17b8\u179f\u17b7\u1793 \u17a2\u1793\u17a2\u17b6\u1799\u1792\u17b7\u1798\u179f\u17b7\u179b\u17b7\u1780\u1792\u17b7\u178f \u178c\u17b7\u179c\u17c9\u17b6\u1799\u179f\u17cd\u1790\u17b6\u1799 "+position);
                // Position maps to defaultPrinterType: 0 is Bluetooth (4), 1 is USB (3), 2 is network
                // with IP and port fields (1). Any other position leaves visibility and
                // defaultPrinterType unchanged, but defaults and the save below still run.
                switch (position){
                    case 0:
                        activity.usbDevicesSpinner.setVisibility(View.GONE);
                        activity.deviceIpField.setVisibility(View.GONE);
                        activity.devicePortField.setVisibility(View.GONE);
                        activity.bluetoothDevicesSpinner.setVisibility(View.VISIBLE);
                        // Each case sets all four controls, so for positions 0 to 2 the visible
                        // set never depends on the previous selection.
                        Globals.defaultPrinterType = 4;
                        break;
                    case 1:
                        activity.usbDevicesSpinner.setVisibility(View.VISIBLE);
                        activity.deviceIpField.setVisibility(View.GONE);
                        activity.devicePortField.setVisibility(View.GONE);
                        activity.bluetoothDevicesSpinner.setVisibility(View.GONE);
                        Globals.defaultPrinterType = 3;
                        break;
                    case 2:
                        activity.usbDevicesSpinner.setVisibility(View.GONE);
                        activity.deviceIpField.setVisibility(View.VISIBLE);
                        activity.devicePortField.setVisibility(View.VISIBLE);
                        activity.bluetoothDevicesSpinner.setVisibility(View.GONE);
                        Globals.defaultPrinterType = 1;
                        break;
                }
                Log.d("TalviTraUtil", "on_create this.deviceType.setOnItemSelected setDefaultData");
                // Defaults are applied before saving, so the saved preferences hold the new
                // defaultPrinterType together with whatever setDefaultData changed.
                activity.setDefaultData();
                Log.d("TalviTraUtil", "on_create this.deviceType.setOnItemSelected savePreferences");
                // Persists the shared Globals values through the activity's preferences object.
                Globals.savePreferences(activity.preferences);
                break;
            case 1:
                Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected tap on onItemSelected 1");
                // The event is ignored unless it came from the blueToothDevices spinner, even when
                // the listener was built with panel 1.
                if (parent.getId() == R.id.blueToothDevices) {
                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected tap on blueToothDevices");
                    // A null list goes to the else branch below, which logs the flags and may
                    // start a Bluetooth refresh; an empty list does nothing, not even a save.
                    if (activity.bluetoothDeviceInfos != null) {
                        if (activity.bluetoothDeviceInfos.size() > 0) {
                            // position indexes bluetoothDeviceInfos directly, so the spinner's
                            // entries must be in the same order as this list; each entry is a map
                            // holding DeviceAddress and DeviceName.
                            Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected tap on device " + ((String) activity.bluetoothDeviceInfos.get(position).get("DeviceAddress")).toString());
                            // When already configured, all three sub-branches end the same way:
                            // address and name are copied from the selected entry, and they differ
                            // only in what they log. For example, a stored placeholder x:x:x:x is
                            // replaced by the entry's address, and a stored address that differs
                            // from the entry is overwritten as well.
                            if (Globals.configured) {
                                Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected looks configured");
                                // The literal x:x:x:x is treated as a placeholder; when the stored
                                // address equals it, the selected entry replaces it.
                                if (Globals.bluetoothDeviceAddress.equals("x:x:x:x")) {
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected but blueToothDeviceAdress x:x:x:x as addr?");
                                    Globals.bluetoothDeviceAddress = activity.bluetoothDeviceInfos.get(position).get("DeviceAddress");
                                    Globals.bluetoothDeviceName = activity.bluetoothDeviceInfos.get(position).get("DeviceName");
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set blueToothDeviceAdress " + Globals.bluetoothDeviceAddress);
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set blueToothDeviceName " + Globals.bluetoothDeviceName);
                                } else {
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected blueToothDeviceAdress " + Globals.bluetoothDeviceAddress + " same good addr at pos " + position + " of map");
                                    // Compares against the entry at this position only, not
                                    // against the whole list.
                                    if (Globals.bluetoothDeviceAddress.equals(activity.bluetoothDeviceInfos.get(position).get("DeviceAddress"))) {
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected blueToothDeviceAdress " + Globals.bluetoothDeviceAddress + " exists same pos in the map");
                                        Globals.bluetoothDeviceAddress = activity.bluetoothDeviceInfos.get(position).get("DeviceAddress");
                                        Globals.bluetoothDeviceName = activity.bluetoothDeviceInfos.get(position).get("DeviceName");
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set blueToothDeviceAdress " + Globals.bluetoothDeviceAddress);
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set blueToothDeviceName " + Globals.bluetoothDeviceName);
                                    } else {
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected blueToothDeviceAdress " + Globals.bluetoothDeviceAddress + " NOT exists same pos in the map");
                                        Globals.bluetoothDeviceAddress = activity.bluetoothDeviceInfos.get(position).get("DeviceAddress");
                                        Globals.bluetoothDeviceName = activity.bluetoothDeviceInfos.get(position).get("DeviceName");
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set blueToothDeviceAdress " + Globals.bluetoothDeviceAddress);
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set blueToothDeviceName " + Globals.bluetoothDeviceName);
                                    }
                                }
                            } else {
                                // Not configured: the selection is stored first, then the flags
                                // decide whether it counts as configured.
                                Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected looks not configured");
                                Globals.bluetoothDeviceAddress = activity.bluetoothDeviceInfos.get(position).get("DeviceAddress");
                                Globals.bluetoothDeviceName = activity.bluetoothDeviceInfos.get(position).get("DeviceName");
                                Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set blueToothDeviceAdress " + Globals.bluetoothDeviceAddress);
                                Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set blueToothDeviceName " + Globals.bluetoothDeviceName);
                                // Flag rules: firstLoad false sets manualLoad and configured to
                                // true. firstLoad true with manualLoad true also sets configured
                                // and clears firstLoad. firstLoad true with manualLoad false
                                // leaves all three flags as they were, so the address is saved but
                                // configured stays false.
                                if (!Globals.firstLoad) {
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected firstload false");
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected configured: " + Globals.configured);
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set configured true");
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set manualload true");
                                    Globals.manualLoad = Globals.configured = true;
                                } else {
                                    Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected firstload true");
                                    if (Globals.manualLoad) {
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected manualLoad true");
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set manualLoad true");
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set configured true");
                                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected set firstload false");
                                        Globals.manualLoad = Globals.configured = true;
                                        // Once firstLoad is cleared here, a later selection in the
                                        // not-configured state takes the firstLoad-false path
                                        // above.
                                        Globals.firstLoad = false;
                                    }
                                }
                            }
                            Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected savePreferences");
                            // Saving and then loading at once leaves Globals holding exactly what
                            // was read back from preferences; the logs below show the reloaded
                            // values.
                            Globals.savePreferences(activity.preferences);
                            Globals.loadPreferences(activity.preferences);
                            Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected reLoad prefs:");
                            Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected firstload: " + Globals.firstLoad);
                            Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected manualload: " + Globals.manualLoad);
                            Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected configured: " + Globals.configured);
                            Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected bluetooth_device_add: " + Globals.bluetoothDeviceAddress);
                        }
                    } else {
                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected existing prefs:");
                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected firstload: " + Globals.firstLoad);
                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected manualload: " + Globals.manualLoad);
                        Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected configured: " + Globals.configured);
                        // A refresh starts only when neither firstLoad nor configured is set. For
                        // example, firstLoad false with configured false triggers
                        // refreshBluetoothDevices, and every other combination only logs.
                        if (!Globals.firstLoad && !Globals.configured) {
                            Log.d("TalviTraUtil", "on_create bluetooth_devices->on_item_selected blueToothDevicesMap null, ble tapped start refresh_ble");
                            activity.refreshBluetoothDevices();
                        }
                    }
                }
                break;
            default:
                Log.d("TalviTraUtil", "on_create usb_devices->on_item_selected tap on onItemSelected 2");
                // Same guard as the Bluetooth panel: only events from the usbDevices spinner are
                // handled.
                if (parent.getId() == R.id.usbDevices) {
                    Log.d("TalviTraUtil", "on_create usb_devices->on_item_selected tap on device " + Globals.usbDeviceId);
                    Log.d("TalviTraUtil", "on_create usb_devices->on_item_selected tap on position " + position);
                    Log.d("TalviTraUtil", "on_create usb_devices->on_item_selected tap size " + activity.usbDeviceInfos.size());
                    // An empty list leaves the USB globals unchanged; otherwise position must be a
                    // valid index into usbDeviceInfos.
                    if (activity.usbDeviceInfos.size() > 0) {
                        Log.d("TalviTraUtil", "on_create usb_devices->on_item_selected tap on device " + ((String) activity.usbDeviceInfos.get(position).get("usbDeviceID")).toString());
                        // The map's values are strings, read under the keys usbDeviceID, ProductID
                        // and VendorID.
                        HashMap<String, String> map = activity.usbDeviceInfos.get(position);
                        Log.d("TalviTraUtil", "on_create usb_devices->on_item_selected tap map " + map.toString());
                        // Each ID goes through Globals.parseIntOrDefault with 0 as the fallback
                        // argument. Unlike the other two panels, this path writes no preferences,
                        // so the USB choice stays in memory until something else saves.
                        Globals.usbDeviceId = Globals.parseIntOrDefault(map.get("usbDeviceID"), 0);
                        Globals.usbProductId = Globals.parseIntOrDefault(map.get("ProductID"), 0);
                        Globals.usbVendorId = Globals.parseIntOrDefault(map.get("VendorID"), 0);
                        Log.d("TalviTraUtil", "on_create usb_devices->on_item_selected tap id " + Globals.usbDeviceId);
                    }
                }
                break;
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // Do nothing.
    }
}
