package app.printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * State shared by the screens and tasks: the saved settings and flags, the print markup and the
 * Bluetooth and USB connection to the printer. Screens and tasks see each other's flags only
 * through the preferences file, so whatever loadPreferences reads, savePreferences writes.
 */
public final class Globals {
    /** The serial port profile that receipt printers offer over Bluetooth. */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** Mode tag, e.g. #escps# or $escps$. */
    public static final Pattern MODE_TAG = Pattern.compile("^([#$])(escps|fidel|mling|deb64|prian)\\1");
    public static final Pattern IMAGE_URL = Pattern.compile("[#$]imageurl[#$](.*?)[#$]/imageurl[#$]");

    public static Boolean firstLoad = true;
    public static Boolean manualLoad = false;
    public static Boolean configured = false;
    public static Boolean prefsLoaded = false;
    public static Boolean inProgress = false;
    public static Boolean printingInProgress = false;
    public static Boolean printingFailed = false;
    public static Boolean downloadingMode = false;
    public static Boolean downloadError = false;
    public static Boolean downloadTimeout = false;
    public static Boolean isFirstPass = false;
    public static Boolean isSecondPass = false;
    // This run's Bluetooth outcome: kept in memory only, as PrintTask reloads the saved flags
    // between setting and reading it.
    public static Boolean success = false;
    public static Boolean openBluetoothDevice = false;
    public static Boolean closeBluetoothDevice = false;

    // The saved printer: 4 Bluetooth, 3 USB, 1 network.
    public static int defaultPrinterType = 4;
    public static String bluetoothDeviceAddress = "x:x:x:x";
    public static String bluetoothDeviceName = "";
    public static String defaultHost = "";
    public static int defaultPort = 9100;
    public static int defaultUsbDeviceId = 0;
    public static int defaultUsbVendorId = 0;
    public static int defaultUsbProductId = 0;
    /** Bytes in a printed line, 8 dots each: 48 gives 384 dots. */
    public static int imageWidth = 48;
    public static String imagePath = null;

    // The printer of this job.
    public static String tmpBluetoothDeviceAddress = "x:x:x:x";
    public static int usbDeviceId = 0;
    public static int usbVendorId = 0;
    public static int usbProductId = 0;

    public static String connCode = "";
    public static String baseUrl = "http://localhost:8080";
    public static String dataEndpoint = "/getdata";
    public static String currentVersionName = "";

    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothDevice bluetoothDevice;
    public static BluetoothSocket socket;
    public static OutputStream outputStream;
    public static InputStream inputStream;
    public static UsbDeviceConnection usbConnection;
    public static UsbInterface usbInterface;

    public static String printMode = "";
    public static StringBuilder printContent = new StringBuilder();
    public static LinkedList<String> pendingUrls = new LinkedList<String>();

    public static void loadPreferences(SharedPreferences p) {
        firstLoad = p.getBoolean("firstLoad", true);
        manualLoad = p.getBoolean("manualLoad", false);
        configured = p.getBoolean("configured", false);
        prefsLoaded = p.getBoolean("prefsLoaded", false);
        inProgress = p.getBoolean("inProgress", false);
        printingInProgress = p.getBoolean("printingInProgress", false);
        printingFailed = p.getBoolean("printingFailed", false);
        downloadingMode = p.getBoolean("downloadingMode", false);
        downloadError = p.getBoolean("downloadError", false);
        downloadTimeout = p.getBoolean("downloadTimeout", false);
        isFirstPass = p.getBoolean("isFirstPass", false);
        isSecondPass = p.getBoolean("isSecondPass", false);
        defaultPrinterType = p.getInt("defaultPrinterType", 4);
        bluetoothDeviceAddress = p.getString("bluetoothDeviceAddress", "x:x:x:x");
        bluetoothDeviceName = p.getString("bluetoothDeviceName", "");
        defaultHost = p.getString("defaultHost", "");
        defaultPort = p.getInt("defaultPort", 9100);
        defaultUsbDeviceId = p.getInt("defaultUsbDeviceId", 0);
        defaultUsbVendorId = p.getInt("defaultUsbVendorId", 0);
        defaultUsbProductId = p.getInt("defaultUsbProductId", 0);
        imageWidth = p.getInt("imageWidth", 48);
        imagePath = p.getString("imagePath", null);
        connCode = p.getString("connCode", "");
        baseUrl = p.getString("baseUrl", "http://localhost:8080");
        dataEndpoint = p.getString("dataEndpoint", "/getdata");
    }

    public static void savePreferences(SharedPreferences p) {
        p.edit()
                .putBoolean("firstLoad", firstLoad)
                .putBoolean("manualLoad", manualLoad)
                .putBoolean("configured", configured)
                .putBoolean("prefsLoaded", prefsLoaded)
                .putBoolean("inProgress", inProgress)
                .putBoolean("printingInProgress", printingInProgress)
                .putBoolean("printingFailed", printingFailed)
                .putBoolean("downloadingMode", downloadingMode)
                .putBoolean("downloadError", downloadError)
                .putBoolean("downloadTimeout", downloadTimeout)
                .putBoolean("isFirstPass", isFirstPass)
                .putBoolean("isSecondPass", isSecondPass)
                .putInt("defaultPrinterType", defaultPrinterType)
                .putString("bluetoothDeviceAddress", bluetoothDeviceAddress)
                .putString("bluetoothDeviceName", bluetoothDeviceName)
                .putString("defaultHost", defaultHost)
                .putInt("defaultPort", defaultPort)
                .putInt("defaultUsbDeviceId", defaultUsbDeviceId)
                .putInt("defaultUsbVendorId", defaultUsbVendorId)
                .putInt("defaultUsbProductId", defaultUsbProductId)
                .putInt("imageWidth", imageWidth)
                .putString("imagePath", imagePath)
                .putString("connCode", connCode)
                .putString("baseUrl", baseUrl)
                .putString("dataEndpoint", dataEndpoint)
                .commit();
    }

    /**
     * Reads the mode tag into printMode and turns the markup into what that mode prints. Image
     * URLs leave the content for pendingUrls. Text without a mode tag prints as ESC/POS text,
     * unless it only held image URLs; "1.2.1", the app's mark for no data, prints nothing.
     */
    public static String prepareData(String text) {
        pendingUrls.clear();
        Matcher url = IMAGE_URL.matcher(text.equals("1.2.1") ? "" : text);
        StringBuffer rest = new StringBuffer();
        while (url.find()) {
            pendingUrls.add(url.group(1));
            url.appendReplacement(rest, "");
        }
        url.appendTail(rest);
        String content = rest.toString();
        Matcher tag = MODE_TAG.matcher(content);
        if (!tag.find()) {
            printMode = pendingUrls.isEmpty() || !content.trim().isEmpty() ? "#escps#" : "";
            return unescape(escPos(content, "#"));
        }
        printMode = tag.group();
        String d = tag.group(1);
        content = content.substring(tag.end());
        switch (tag.group(2)) {
            case "mling":
                return unescape(html(content, d));
            case "deb64":
                return new String(Base64.decode(content.trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
            case "prian":
                return "";
            default:
                return unescape(escPos(content, d));
        }
    }

    /** ESC/POS text: ESC ! n picks the letter size (bit 0 small font, 4 tall, 5 wide). */
    private static String escPos(String content, String d) {
        String[] tags = {"sl", "slh", "slw", "slhw", "ss", "ssh", "ssw", "sshw"};
        int[] modes = {0x00, 0x10, 0x20, 0x30, 0x01, 0x11, 0x21, 0x31};
        for (int i = 0; i < tags.length; i++) {
            content = content.replace(d + tags[i] + d, "\u001b!" + (char) modes[i]);
        }
        return content.replace(d + "lf" + d, "\n").replace(d + "cutt" + d, "\u001dV\u0001");
    }

    /** HTML body: paired size tags become styled text, #hr# a rule and #lf# a line break. */
    private static String html(String content, String d) {
        String q = Pattern.quote(d);
        return content
                .replaceAll(q + "s[sl]u(\\d+)" + q, "<span style=\"font-size:$1px;text-decoration:underline\">")
                .replaceAll(q + "s[sl](\\d+)" + q, "<span style=\"font-size:$1px\">")
                .replaceAll(q + "/s[sl]u?\\d+" + q, "</span>")
                .replace(d + "ss" + d, "<small>").replace(d + "/ss" + d, "</small>")
                .replace(d + "hr" + d, "<hr>").replace(d + "lf" + d, "<br>");
    }

    /** ·35· stands for a literal #, ·47· for /. */
    private static String unescape(String content) {
        return content.replace("\u00b735\u00b7", "#").replace("\u00b747\u00b7", "/");
    }

    /** What the network print client appends to its frame: the prepared print text. */
    public static String encode(String text) {
        return prepareData(text);
    }

    public static byte[] toBytes(String data) {
        return data.getBytes(StandardCharsets.UTF_8);
    }

    public static Integer parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /** Opens a serial-port socket to bluetoothDevice and keeps its streams. */
    public static boolean connectBluetooth() {
        try {
            socket = bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            return true;
        } catch (IOException | NullPointerException | SecurityException e) {
            Log.i("Globals", "Bluetooth connection failed: " + e);
            return false;
        }
    }

    public static void closeBluetooth() throws IOException {
        if (outputStream != null) {
            outputStream.close();
        }
        if (inputStream != null) {
            inputStream.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    /** Closes the connection and opens it again, so that a failed write can be tried again. */
    public static void reconnectPrinter() throws IOException {
        closeBluetooth();
        connectBluetooth();
    }

    public static boolean isPrinterConnected() {
        return socket != null && socket.isConnected();
    }

    /** Writes the text to the bulk OUT endpoint of the USB interface that the print task opened. */
    public static void sendData(String data) {
        if (usbConnection == null || usbInterface == null) {
            Log.i("Globals", "USB printer not open");
            return;
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] bytes = toBytes(data);
                usbConnection.bulkTransfer(endpoint, bytes, bytes.length, 5000);
                return;
            }
        }
    }
}
