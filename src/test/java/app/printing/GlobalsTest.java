package app.printing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Base64;

import com.taldevel.mobileprintutil.MainActivity;

import host.PrinterSink;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import broadcast.BroadcastSender;
import raster.BitmapEncoder;
import raster.BitmapPrintEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {
    private static final String HASH = "\u00b735\u00b7", SLASH = "\u00b747\u00b7";

    private static List<Object> saved() {
        return Arrays.asList(Globals.firstLoad, Globals.manualLoad, Globals.configured, Globals.prefsLoaded,
                Globals.inProgress, Globals.printingInProgress, Globals.printingFailed, Globals.downloadingMode,
                Globals.downloadError, Globals.downloadTimeout, Globals.isFirstPass, Globals.isSecondPass,
                Globals.defaultPrinterType, Globals.bluetoothDeviceAddress, Globals.bluetoothDeviceName,
                Globals.defaultHost, Globals.defaultPort, Globals.defaultUsbDeviceId, Globals.defaultUsbVendorId,
                Globals.defaultUsbProductId, Globals.imageWidth, Globals.imagePath, Globals.connCode,
                Globals.baseUrl, Globals.dataEndpoint);
    }

    private static boolean showsPicture(MainActivity settings) {
        return settings.imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) settings.imageView.getDrawable()).getBitmap() != null;
    }

    private static String size(int n) {
        return "\u001b!" + (char) n;
    }

    @Test
    public void settingsAndFlagsSurviveThePreferencesFile() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences empty = app.getSharedPreferences("empty", Context.MODE_PRIVATE);
        Globals.loadPreferences(prefs);
        assertEquals(Arrays.asList(true, false, "x:x:x:x", 48),
                Arrays.asList(Globals.firstLoad, Globals.configured, Globals.bluetoothDeviceAddress, Globals.imageWidth));

        Globals.firstLoad = false;
        Globals.manualLoad = Globals.configured = Globals.prefsLoaded = Globals.inProgress = Globals.printingInProgress =
                Globals.printingFailed = Globals.downloadingMode = Globals.downloadError = Globals.downloadTimeout =
                Globals.isFirstPass = Globals.isSecondPass = true;
        Globals.defaultPrinterType = 1;
        Globals.bluetoothDeviceAddress = "00:0D:18:01:02:03";
        Globals.bluetoothDeviceName = Globals.defaultHost = Globals.imagePath = Globals.connCode = "127.0.0.1";
        Globals.defaultPort = Globals.defaultUsbDeviceId = Globals.defaultUsbVendorId = Globals.defaultUsbProductId = 7;
        Globals.imageWidth = 72;
        Globals.baseUrl = "http://127.0.0.1:1";
        Globals.dataEndpoint = "/jobs";
        List<Object> set = saved();
        Globals.savePreferences(prefs);
        Globals.loadPreferences(empty);
        assertNotEquals(set, saved());
        Globals.loadPreferences(prefs);
        assertEquals(set, saved());
        Globals.loadPreferences(empty);
    }

    @Test
    public void markupTurnsIntoWhatEachModePrints() {
        assertEquals(size(0x31) + "ESC/POS Usage:\n" + size(0x01) + "1. #lf# -> Linefeed" + size(0x11) + "h"
                        + size(0x21) + "w" + size(0x00) + "l" + size(0x10) + "lh" + size(0x20) + "lw" + size(0x30)
                        + "lhw #/ss#\n\u001dV\u0001",
                Globals.prepareData("#escps##sshw#ESC/POS Usage:#lf##ss#1. " + HASH + "lf" + HASH + " -> Linefeed#ssh#h"
                        + "#ssw#w#sl#l#slh#lh#slw#lw#slhw#lhw " + HASH + SLASH + "ss" + HASH + "#lf##cutt#"));
        assertEquals("#escps#", Globals.printMode);

        assertEquals("<span style=\"font-size:40px\">Usage</span><br><hr><small>1.</small> "
                        + "<span style=\"font-size:13px;text-decoration:underline\">u</span>#ss13#",
                Globals.prepareData("#mling##sl40#Usage#/sl40##lf##hr##ss#1.#/ss# #ssu13#u#/ssu13#" + HASH + "ss13" + HASH));
        assertEquals("<b>Hi</b>", Globals.prepareData("#deb64#" + Base64.encodeToString("<b>Hi</b>".getBytes(), Base64.DEFAULT)));
        assertEquals("#deb64#", Globals.printMode);
        assertEquals("a\nb", Globals.prepareData("$fidel$a$lf$b"));
        assertEquals("$fidel$", Globals.printMode);

        assertEquals("Total: 5 #lf", Globals.prepareData("Total: 5#imageurl#http://127.0.0.1/a.png#/imageurl# #lf"));
        assertEquals("#escps#", Globals.printMode);
        assertEquals(Arrays.asList("http://127.0.0.1/a.png"), Globals.pendingUrls);
        assertEquals("", Globals.prepareData("#imageurl#http://127.0.0.1/b.png#/imageurl#"));
        assertEquals("", Globals.printMode);
        assertEquals(Arrays.asList("http://127.0.0.1/b.png"), Globals.pendingUrls);
        assertEquals("", Globals.prepareData("1.2.1"));
        assertTrue(Globals.pendingUrls.isEmpty());
    }

    @Test
    public void parseIntOrDefaultFallsBackOnNonNumbers() {
        assertEquals(Arrays.asList(9101, 4, 4), Arrays.asList(Globals.parseIntOrDefault("9101", 4),
                Globals.parseIntOrDefault("port", 4), Globals.parseIntOrDefault(null, 4)));
    }

    @Test
    public void bluetoothWritesReachThePairedPrinter() throws Exception {
        Globals.bluetoothDevice = PrinterSink.pair("00:11:22:33:44:55");
        PrinterSink sink = new PrinterSink();
        assertTrue(Globals.connectBluetooth());
        assertTrue(Globals.isPrinterConnected());
        Globals.outputStream.write("first".getBytes());
        assertTrue(PrinterSink.await(() -> new String(sink.bytes()).equals("first"), 5000));

        BluetoothSocket old = Globals.socket;
        ShadowBluetoothDevice.reset(); // the shadow hands out one socket until reset; a device gives a new one
        Globals.reconnectPrinter();
        assertFalse(old.isConnected());
        assertTrue(Globals.isPrinterConnected());
        Globals.outputStream.write(" again".getBytes());
        assertTrue(PrinterSink.await(() -> new String(sink.bytes()).equals("first again"), 5000));
        Globals.closeBluetooth();
        sink.close();
        assertFalse(Globals.isPrinterConnected());
    }

    @Test
    public void blackAndWhiteSquaresEncodeApart() {
        Bitmap black = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        Bitmap white = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        for (Bitmap square : new Bitmap[] {black, white}) {
            byte fill = (byte) (square == black ? 0xff : 0);
            BitmapEncoder raster = new BitmapEncoder(square, 3);
            raster.convert();
            byte[] lines = raster.getImageBytes();
            assertEquals(8 + 3 * 16, lines.length);
            assertArrayEquals(new byte[] {0x1d, 0x76, 0x30, 0, 3, 0, 16, 0}, Arrays.copyOf(lines, 8));
            assertArrayEquals(new byte[] {fill, fill, 0}, Arrays.copyOfRange(lines, 8 + 15 * 3, 8 + 16 * 3));

            byte[] rows = BitmapPrintEncoder.encode(square);
            assertEquals(3 + 5 + 16 * 3 + 1 + 2, rows.length);
            assertArrayEquals(new byte[] {0x1b, 0x33, 24, 0x1b, 0x2a, 33, 16, 0, fill, fill, 0}, Arrays.copyOf(rows, 11));
        }
    }

    @Test
    public void imageUpdateEventReachesTheSettingsScreen() throws Exception {
        PrinterSink.pair("00:11:22:33:44:55");
        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(showsPicture(settings));
        File picture = new File(settings.getCacheDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Globals.imagePath = picture.getPath();
        BroadcastSender.getInstance(settings).sendBroadcast(new Intent("image-update-event"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsPicture(settings));
        Globals.imagePath = null;
    }
}
