package com.taldevel.mobileprintutil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.*;
import android.graphics.Bitmap;
import android.hardware.usb.*;
import android.net.Uri;
import android.os.*;
import android.webkit.WebView;

import app.printing.Globals;
import com.sun.net.httpserver.HttpServer;
import host.PrinterSink;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PrintScreenTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrinterSink sink = new PrinterSink();

    @After
    public void endTasks() {
        Globals.inProgress = Globals.printingInProgress = false;
        Globals.savePreferences(prefs());
        sink.close();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Pairs a printer and saves the settings as the settings screen does once one is picked. */
    private void configure(int type, String paired, String saved) {
        PrinterSink.pair(paired);
        Globals.loadPreferences(prefs());
        Globals.firstLoad = false;
        Globals.manualLoad = Globals.configured = true;
        Globals.defaultPrinterType = type;
        Globals.bluetoothDeviceAddress = saved;
        // 128 dots a line keep each picture near the 1 KB that the socket's pipe holds.
        Globals.imageWidth = 16;
        Globals.savePreferences(prefs());
    }

    private InProgressStartTask print(Intent intent) throws Exception {
        InProgressStartTask screen = Robolectric.buildActivity(InProgressStartTask.class, intent).setup().get();
        assertTrue(PrinterSink.await(screen::isFinishing, 20000));
        return screen;
    }

    private byte[] received(int length) throws Exception {
        PrinterSink.await(() -> sink.bytes().length >= length, 3000);
        PrinterSink.await(() -> false, 100);
        return sink.bytes();
    }

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private Intent nextStarted(Class<?> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    /** The picture that the settings screen shows, for #prian#. */
    private void showImage(int width, int height) throws IOException {
        File file = new File(app.getCacheDir(), "shown.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Globals.imagePath = file.getPath();
        Globals.savePreferences(prefs());
    }

    /** A BitmapEncoder raster image (GS v 0, 16 bytes a line), then the given bytes. */
    private static void assertRaster(byte[] out, int rows, int... tail) {
        assertArrayEquals(new byte[] {0x1d, 0x76, 0x30, 0, 16, 0, (byte) rows, 0}, Arrays.copyOf(out, 8));
        assertEquals(8 + 16 * rows + tail.length, out.length);
        for (int i = 0; i < tail.length; i++) {
            assertEquals(tail[i], out[out.length - tail.length + i]);
        }
    }

    private boolean imageUpdateSent() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "image-update-event".equals(i.getAction()));
    }

    @Test
    public void sharedTextIsPrintedOnTheSavedPrinterAndTheScreenCloses() throws Exception {
        configure(4, PRINTER, PRINTER);
        print(share("Hello printer"));
        assertEquals("Hello printer\n", new String(received(14)));
    }

    @Test
    public void extrasChooseThePrinterAndConfigOpensTheSettings() throws Exception {
        configure(4, PRINTER, "AA:BB:CC:DD:EE:FF");
        print(share("Table 4").putExtra("printer_type_id", "4").putExtra("printer_bt_adress", PRINTER).putExtra("config", "1"));
        assertEquals("Table 4\n", new String(received(8)));
        nextStarted(MainActivity.class);
    }

    @Test
    public void viewLinkPrintsTheDecodedText() throws Exception {
        configure(4, PRINTER, PRINTER);
        print(new Intent(Intent.ACTION_VIEW, Uri.parse("mobileprintutil://printjob/" + URLEncoder.encode("4 & 5: 50% + tip", "UTF-8"))));
        assertEquals("4 & 5: 50% + tip\n", new String(received(17)));
    }

    @Test
    public void escPosHelpButtonSendsItsEscPosBytes() throws Exception {
        configure(4, PRINTER, PRINTER);
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.escPosHelp).performClick();
        Intent started;
        while (!(started = shadowOf(app).getNextStartedActivity()).getComponent().getClassName().endsWith("InProgressStartTask")) { }
        print(started);
        String out = new String(received(500));
        assertTrue(out, out.startsWith("\u001b!1ESC/POS Usage:  \n\n\u001b!\u00011. #lf# -> Linefeed\n"));
        assertTrue(out, out.contains("\u001b!\u00007. #sl# -> Large-size letter\n"));
    }

    @Test
    public void textTestPageIsDrawnSavedAndPrintedOnceTheViewHasASize() throws Exception {
        configure(4, PRINTER, PRINTER);
        InProgressStartTask screen = Robolectric.buildActivity(InProgressStartTask.class, share("#mling##sl40#Big#/sl40##lf#small")).setup().get();
        assertTrue(PrinterSink.await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        WebViewClientActivity web = Robolectric.buildActivity(WebViewClientActivity.class, nextStarted(WebViewClientActivity.class)).setup().get();
        WebView view = web.webView;
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<span style=\"font-size:40px\">Big</span><br>small</div>"));
        // Robolectric renders no page and its WebView ignores layout(): the test plays the page's
        // content height and sets the view's size.
        WebView page = new WebView(web) {
            @Override
            public int getContentHeight() {
                return 40;
            }
        };
        shadowOf(view).getWebViewClient().onPageFinished(page, null);
        assertEquals(0, sink.bytes().length);
        view.setRight(128);
        view.setBottom(40);
        assertRaster(received(8 + 16 * 64 + 5), 64, 0x1b, 0x64, 3, 0x1b, 0x40);
        assertTrue(new File(Globals.imagePath).length() > 0);
        assertTrue(imageUpdateSent());
        assertTrue(PrinterSink.await(screen::isFinishing, 5000));
        assertTrue(web.isFinishing());
    }

    @Test
    public void imageTestPagePrintsTheShownImageScaledToTheLine() throws Exception {
        configure(4, PRINTER, PRINTER);
        showImage(256, 20);
        print(share("#prian#").putExtra("internal", "1"));
        assertRaster(received(8 + 16 * 34 + 2), 34, 0x1b, 0x40);
    }

    /** A web server that serves a 40x30 PNG at /logo.png. */
    private static HttpServer serveLogo() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logo.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        return server;
    }

    /** The printer at the address, connected earlier on a socket that has broken since. */
    private static BluetoothDevice connectBroken(String address) {
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Globals.bluetoothDevice = printer;
        Globals.socket = Shadow.newInstanceOf(BluetoothSocket.class);
        Globals.outputStream = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("broken pipe");
            }
        };
        return printer;
    }

    @Test
    public void imageUrlIsDownloadedSavedAndPrinted() throws Exception {
        configure(4, PRINTER, PRINTER);
        HttpServer server = serveLogo();
        try {
            print(share("#imageurl#http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png#/imageurl#"));
        } finally {
            server.stop(0);
        }
        assertRaster(received(8 + 16 * 54 + 2), 54, 0x1b, 0x40);
        assertTrue(new File(Globals.imagePath).length() > 0);
        assertTrue(imageUpdateSent());
    }

    /**
     * A web server on a raw socket: /once.jpg answers its first request only, and /cut.jpg breaks
     * off its body.
     */
    private static ServerSocket breakingServer() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            boolean answered = false;
            while (true) {
                try (Socket client = server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    OutputStream out = client.getOutputStream();
                    if (request.contains("/cut.jpg")) {
                        out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                        out.write(new byte[100]);
                    } else if (!answered) {
                        answered = true;
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                    }
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        return server;
    }

    @Test
    public void imagesThatCannotBeDownloadedShowTheFailure() throws Exception {
        configure(4, PRINTER, PRINTER);
        List<Throwable> crashes = new Vector<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // As on a device, data that is no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.jpg", ex -> {
            ex.sendResponseHeaders(200, 6);
            ex.getResponseBody().write("<html>".getBytes());
            ex.close();
        });
        server.start();
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        String web = "http://127.0.0.1:" + server.getAddress().getPort();
        try (ServerSocket breaking = breakingServer()) {
            String broken = "http://127.0.0.1:" + breaking.getLocalPort();
            for (String url : new String[] {"http://127.0.0.1:" + closed + "/x.jpg", web + "/x.jpg", "htp://127.0.0.1/x.jpg",
                    web + "/page.jpg", broken + "/once.jpg", broken + "/cut.jpg"}) {
                print(share("#imageurl#" + url + "#/imageurl#").putExtra("internal", "1"));
                assertEquals(url, app.getString(R.string.str_print_download_failed), InProgressStartTask.labelStatus.getText().toString());
            }
            // No download goes on after its screen closed.
            PrinterSink.await(() -> false, 300);
            assertFalse(prefs().getBoolean("downloadError", false));
        } finally {
            server.stop(0);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(0, sink.bytes().length);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void failedWriteIsTriedAgainAfterReconnecting() throws Exception {
        configure(4, "00:0D:18:01:02:03", "00:0D:18:01:02:03");
        showImage(100, 20);
        connectBroken("00:0D:18:01:02:03");
        print(share("#prian#"));
        // BitmapPrintEncoder's bands, 24 dots high.
        byte[] out = received(3 + 2 * (6 + 128 * 3) + 2);
        assertEquals(3 + 2 * (6 + 128 * 3) + 2, out.length);
        assertArrayEquals(new byte[] {0x1b, 0x33, 24, 0x1b, 0x2a, 33, (byte) 128, 0}, Arrays.copyOf(out, 8));
    }

    @Test
    public void aFailedWriteToAPrinterThatCannotBeReachedAgainShowsTheErrorScreen() throws Exception {
        configure(4, PRINTER, PRINTER);
        showImage(100, 20);
        BluetoothDevice printer = connectBroken(PRINTER);
        // The printer was switched off: its socket is closed, so connecting again fails.
        printer.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        HttpServer server = serveLogo();
        try {
            print(share("#prian#"));
            nextStarted(ErrorConnection.class);
            print(share("#imageurl#http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png#/imageurl#"));
            nextStarted(ErrorConnection.class);
        } finally {
            server.stop(0);
        }
        InProgressStartTask screen = Robolectric.buildActivity(InProgressStartTask.class, share("#mling#Hi")).setup().get();
        assertTrue(PrinterSink.await(() -> shadowOf(app).peekNextStartedActivity() != null, 5000));
        WebView view = Robolectric.buildActivity(WebViewClientActivity.class, nextStarted(WebViewClientActivity.class)).setup().get().webView;
        view.setRight(128);
        view.setBottom(40);
        WebView page = new WebView(app) {
            @Override
            public int getContentHeight() {
                return 40;
            }
        };
        shadowOf(view).getWebViewClient().onPageFinished(page, null);
        assertTrue(PrinterSink.await(screen::isFinishing, 20000));
        nextStarted(ErrorConnection.class);
        assertEquals(0, sink.bytes().length);
    }

    @Test
    public void bluetoothThatCannotConnectShowsTheErrorScreen() throws Exception {
        configure(4, PRINTER, "AA:BB:CC:DD:EE:FF");
        print(share("Lost"));
        Intent error = nextStarted(ErrorConnection.class);
        ErrorConnection screen = Robolectric.buildActivity(ErrorConnection.class, error).setup().get();
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(0, sink.bytes().length);
    }

    @Test
    public void printTaskPrintsNothingBeforeTheFirstConfigurationOrForAnUnknownType() throws Exception {
        PrinterSink.pair(PRINTER);
        // The first automatic load hands the text over without connecting.
        print(share("First"));
        nextStarted(ErrorConnection.class);
        configure(4, PRINTER, PRINTER);
        print(share("Nowhere").putExtra("printer_type_id", "7"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, sink.bytes().length);
    }

    /** A USB device's id, as Android's native code gives it: bus * 1000 + device of /dev/bus/usb/BBB/DDD. */
    @Implements(UsbDevice.class)
    public static class ShadowUsbDeviceId {
        @Implementation
        protected static int getDeviceId(String name) {
            String[] part = name.split("/");
            return Integer.parseInt(part[4]) * 1000 + Integer.parseInt(part[5]);
        }
    }

    /** A USB printer (vendor 1234, product 8) with a bulk OUT and a bulk IN endpoint. */
    private UsbDevice usbPrinter(String name, boolean permission) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", 7, 1, 2);
        printer.setEndpoints(new Parcelable[] {new UsbEndpoint(0x01, 2, 64, 0), new UsbEndpoint(0x81, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0, 50);
        config.setInterfaces(new Parcelable[] {printer});
        UsbDevice device = new UsbDevice.Builder(name, 1234, 8, 7, 1, 2, "Maker", "Printer", "1.0",
                new UsbConfiguration[] {config}, "42", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private Intent usbShare(String text, String deviceId) {
        return share(text).putExtra("printer_type_id", "3").putExtra("printer_usb_device_id", deviceId)
                .putExtra("printer_usb_vendor_id", "1234").putExtra("printer_usb_product_id", "8");
    }

    private static String sentOverUsb() throws IOException {
        InputStream out = shadowOf(Globals.usbConnection).getOutgoingDataStream();
        return new String(out.readNBytes(out.available()));
    }

    private void plug(String action, UsbDevice device) throws Exception {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        PrinterSink.await(() -> false, 50);
    }

    @Test
    @Config(shadows = ShadowUsbDeviceId.class)
    public void usbPrinterIsFoundByIdElseByVendorAndProductAndFollowedWhenPlugged() throws Exception {
        configure(4, PRINTER, PRINTER);
        UsbDevice device = usbPrinter("/dev/bus/usb/001/002", true);
        print(usbShare("By id", "1002").putExtra("printer_usb_vendor_id", "1"));
        assertEquals("By id", sentOverUsb());
        InProgressStartTask screen = print(usbShare("By vendor_product", "7"));
        assertEquals("By vendor_product", sentOverUsb());

        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        plug(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertNull(screen.usbDevice);
        assertNull(screen.usbInterface);
        // Plugged in again, it gets a new device number.
        device = usbPrinter("/dev/bus/usb/001/003", true);
        plug(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        assertEquals(device, screen.usbDevice);
        assertNotNull(screen.usbInterface);
    }

    @Test
    public void usbPrinterWithoutPermissionIsAskedForItAndPrintsNothing() throws Exception {
        configure(3, PRINTER, PRINTER);
        usbPrinter("/dev/bus/usb/001/002", false);
        print(usbShare("Not yet", "0"));
        assertNull(Globals.usbConnection);
        assertEquals("Permission TO READ: false", ShadowToast.getTextOfLatestToast());
    }
}
