/*
 * Robolectric tests of the LetsPrint share screen and the InProgress status screen. Each test
 * first saves printer settings through Globals.savePreferences into the default preferences file,
 * then launches the screen with an intent, because LetsPrint reloads those saved settings when it
 * starts. Output is checked on a PrinterSink for Bluetooth, on the shadow USB connection, or on
 * local NetPrintServer and PrintDataServer instances. Globals is static and lives across tests, so
 * every test sets the fields it relies on, and the sink is closed after each one.
 */
package com.taldevel.mobileprintutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.*;
import android.net.Uri;
import android.util.Base64;
import android.widget.TextView;

import app.printing.Globals;
import host.PrinterSink;
import standin.NetPrintServer;
import standin.PrintDataServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LetsPrintTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the default preferences file name, the same file that Globals loads and saves.
     */
    final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", 0);
    final PrinterSink sink = new PrinterSink();

    @After
    public void closeSink() {
        sink.close();
    }

    /** The settings screen's saved printer, loaded again by LetsPrint. */
    void configure(int type) {
        // The printer is paired before its address is saved, so the screen finds the saved address
        // among the bonded devices.
        PrinterSink.pair(ADDRESS);
        // If the first-load flag were left set, the screen would only mark the preferences as
        // loaded and would print nothing, as the first-load test shows.
        Globals.firstLoad = false;
        Globals.defaultPrinterType = type;
        Globals.bluetoothDeviceAddress = ADDRESS;
        Globals.savePreferences(prefs);
    }

    /**
     * The extras come in key and value pairs, so an odd count would index past the end of the
     * array.
     */
    LetsPrint share(String text, String... extras) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs create, start and resume, so the print job has already been started when
        // the activity is returned.
        return Robolectric.buildActivity(LetsPrint.class, intent).setup().get();
    }

    String printed() {
        return new String(sink.bytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void bluetoothShareReplacesOtherConnectionPrintsAndRendersMarkup() throws Exception {
        configure(4);
        // This sets up an open connection to a different device, which the share is expected to
        // close and replace with the saved printer.
        Globals.bluetoothDevice = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:FF");
        BluetoothSocket other = Globals.socket = Shadow.newInstanceOf(BluetoothSocket.class);
        other.connect();
        Globals.outputStream = other.getOutputStream();
        Globals.inputStream = other.getInputStream();

        // The #lf# markup becomes a newline, and a newline is also appended at the end, giving
        // "Hello\nBye\n".
        assertTrue(share("#escps#Hello#lf#Bye").isFinishing());
        assertFalse(other.isConnected());
        assertEquals(ADDRESS, Globals.bluetoothDevice.getAddress());
        assertTrue(PrinterSink.await(() -> printed().equals("Hello\nBye\n"), 5000));
        assertTrue(ShadowToast.showedToast("Be patient, printing in progress!"));
        // A link without a job, or a share without text, prints no job.
        Robolectric.buildActivity(LetsPrint.class, new Intent(Intent.ACTION_VIEW, Uri.parse("mobileprintutil://printjob"))).setup();
        Robolectric.buildActivity(LetsPrint.class, new Intent(Intent.ACTION_SEND).setType("text/plain")).setup();
        // The condition is never true, so this is a plain 300 ms wait that lets any stray job
        // reach the sink.
        PrinterSink.await(() -> false, 300);
        assertEquals("Hello\nBye", printed().trim());

        // The next jobs reuse the open connection; markup goes to WebViewClientActivity.
        String body = "<b>Hi</b>";
        for (String job : new String[] {"#mling#" + body, "#deb64#" + Base64.encodeToString(body.getBytes(), 0)}) {
            // Draining the started activities first means the list below holds only the activities
            // that this job started.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
            assertTrue(share(job).isFinishing());
            List<String> started = new ArrayList<>();
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(i.getComponent().getClassName());
            }
            assertTrue(started.toString(), started.contains(WebViewClientActivity.class.getName()));
            // The markup body is wrapped in a full HTML document before it is rendered.
            assertTrue(Globals.printContent.toString().matches("<!DOCTYPE html>.*<b>Hi</b></div></body></html>"));
        }
    }

    @Test
    public void usbAndNetworkPrintersReceiveTheJob() throws Exception {
        configure(1);
        UsbInterface usb = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Interface class 7 with one bulk OUT endpoint (0x01) and one bulk IN endpoint (0x81).
        usb.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new UsbInterface[] {usb});
        // Vendor 0x0416 is 1046 and product 0x5011 is 20497, the decimal ids that the share extras
        // pass.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 7, 1, 2, "m", "p", "1",
                new UsbConfiguration[] {config}, "s", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) { return "s"; }
                });
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        // A device id of 0 makes the lookup fall back to the vendor and product ids.
        Globals.usbDeviceId = 0;

        // The job's vendor and product ids find the device when no device id is given.
        assertTrue(share("USB#lf#", "printer_type_id", "3", "printer_usb_vendor_id", "1046",
                "printer_usb_product_id", "20497").isFinishing());
        byte[] out = new byte[4];
        shadowOf(Globals.usbConnection).readOutgoingData(out);
        assertEquals("USB\n", new String(out, StandardCharsets.UTF_8));
        // Without the permission the screen asks for it and waits: the user's grant prints the job.
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        shadowOf(usbManager).revokePermission(device, app.getPackageName());
        LetsPrint asking = share("Later#lf#", "printer_type_id", "3", "printer_usb_vendor_id", "1046",
                "printer_usb_product_id", "20497");
        assertFalse(asking.isFinishing());
        // The device is added again with permission, so the shadow manager already grants access
        // when the broadcast arrives.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        // The action has to match the one the screen registered for its permission request, or the
        // grant is never seen.
        app.sendBroadcast(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(PrinterSink.await(asking::isFinishing, 5000));
        // Six bytes, "Later\n".
        out = new byte[6];
        shadowOf(Globals.usbConnection).readOutgoingData(out);
        assertEquals("Later\n", new String(out, StandardCharsets.UTF_8));

        // Port 0 lets the server pick a free port, which is then saved as the network printer's
        // port.
        NetPrintServer printer = new NetPrintServer(0, System.out);
        printer.start();
        Globals.defaultHost = "127.0.0.1";
        Globals.defaultPort = printer.getPort();
        // The saved type is still 1, so a share without extras goes to the network printer.
        Globals.savePreferences(prefs);
        try {
            LetsPrint screen = share("Net#lf#");
            assertTrue(PrinterSink.await(screen::isFinishing, 5000));
            // Only the end of the data is checked, so bytes sent before the text do not matter.
            assertTrue(new String(printer.received().get(0), StandardCharsets.UTF_8).endsWith("Net\n"));
        } finally {
            printer.stop();
        }
    }

    @Test
    public void progressScreenFollowsSavedFlagsThenCloses() throws Exception {
        // The flags are stored before the screen is created, so its first look at the preferences
        // already shows progress.
        prefs.edit().putBoolean("inProgress", true).putBoolean("downloadingMode", true).commit();
        InProgress screen = Robolectric.buildActivity(InProgress.class).setup().get();
        assertTrue(screen.findViewById(R.id.progress_circular).isShown());
        TextView label = screen.findViewById(R.id.label);
        // Each row pairs the flag to set with the name of the label string expected; the last row
        // has no flag, which means printing has finished.
        String[][] steps = {{"downloadingMode", "str_print_downloading"}, {"inProgress", "str_please_wait"},
                {"printingFailed", "str_print_failed"}, {null, "str_print_successfully"}};
        for (String[] step : steps) {
            // Clearing first leaves only this step's flag, alongside inProgress, set for the
            // screen to read.
            SharedPreferences.Editor flags = prefs.edit().clear();
            if (step[0] != null) {
                flags.putBoolean("inProgress", true).putBoolean(step[0], true);
            }
            flags.commit();
            String text = app.getString(app.getResources().getIdentifier(step[1], "string", app.getPackageName()));
            assertTrue(text, PrinterSink.await(() -> label.getText().toString().equals(text), 5000));
        }
        // Once every flag is cleared after success, the screen closes by itself.
        assertTrue(PrinterSink.await(screen::isFinishing, 5000));
    }

    @Test
    public void firstLoadOnlyMarksPrefsAndCloseButtonClosesUnconnectedScreen() throws Exception {
        // Nothing is saved here, so the screen treats this as its first load.
        PrinterSink.pair(ADDRESS);
        assertTrue(share("First").isFinishing());
        assertTrue(prefs.getBoolean("prefsLoaded", false));
        // No socket is opened during a first load.
        assertNull(Globals.socket);

        configure(4);
        // The saved address differs from the paired one, so no connection can be made and the
        // screen stays open.
        Globals.bluetoothDeviceAddress = "AA:BB:CC:DD:EE:FF";
        Globals.savePreferences(prefs);
        LetsPrint screen = share("Unpaired");
        assertFalse(screen.isFinishing());
        assertNull(Globals.socket);
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webJobsPrintAndNetworkPrintAsksForNextJob() throws Exception {
        PrintDataServer server = new PrintDataServer(0);
        NetPrintServer printer = new NetPrintServer(0, System.out);
        server.start();
        printer.start();
        try {
            // Jobs are queued per connection code, one for "bt" and two for "net".
            server.addJob("bt", "Web job");
            server.addJob("net", "Net one");
            server.addJob("net", "Net two");
            configure(4);
            Globals.baseUrl = "http://127.0.0.1:" + server.getPort();
            Globals.dataEndpoint = "/getdata";
            Globals.connCode = "bt";
            Globals.savePreferences(prefs);
            // The fromWeb extra with empty text makes the screen fetch its job from baseUrl plus
            // dataEndpoint using the saved connection code.
            share("", "fromWeb", "1");
            // The fetched job ends up with two trailing newlines, "Web job\n\n".
            assertTrue(PrinterSink.await(() -> printed().equals("Web job\n\n"), 10000));

            // Switching to the network type and the "net" code sends the next web job to the
            // NetPrintServer.
            Globals.defaultPrinterType = 1;
            Globals.defaultHost = "127.0.0.1";
            Globals.defaultPort = printer.getPort();
            Globals.connCode = "net";
            Globals.savePreferences(prefs);
            share("", "fromWeb", "1");
            // "Net two" comes only from the request with the id of "Net one".
            assertTrue(PrinterSink.await(() -> printer.received().size() == 2, 10000));
            assertTrue(new String(printer.received().get(1), StandardCharsets.UTF_8).endsWith("Net two\n"));
            // This waits a second so that any further request ends before both servers stop.
            PrinterSink.await(() -> false, 1000);
        } finally {
            server.stop();
            printer.stop();
        }
    }
}
