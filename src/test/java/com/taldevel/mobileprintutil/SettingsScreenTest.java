/*
 * Drives MainActivity under Robolectric as a user would. Each test pairs a fake Bluetooth printer
 * through PrinterSink and opens the screen. It then clicks views or picks spinner items, and
 * checks the views, the default shared preferences, toasts and the intents the screen started. The
 * helpers at the end follow every user action with a main-looper idle, so posted work and
 * broadcasts are handled before the next assertion. Screens the main screen starts are popped from
 * the application's started-activity queue with next() and built in turn, so the click must come
 * before the next() that reads its intent.
 */
package com.taldevel.mobileprintutil;

import static android.Manifest.permission.CAMERA;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import app.printing.Globals;
import broadcast.BroadcastSender;
import host.PrinterSink;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, tried as a user would: its views clicked, the screens it starts run. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    /**
     * Bluetooth address paired before each screen opens; spinner items and saved preferences are
     * compared against it.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadowed USB manager lets tests add and remove the devices the screen lists.
     */
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    @Test
    public void openShowsTheSavedSettingsThePairedPrinterAndTheUsbDevices() {
        // Pairing comes before open(), as the assertions below expect the spinner to hold this
        // device as soon as the screen is set up.
        PrinterSink.pair(PRINTER);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 1155, 22336), true);
        // defaultHost is saved before opening so the test can see it loaded into the address field
        // even while that field is hidden.
        prefs().edit().putString("defaultHost", "192.168.1.50").commit();
        MainActivity a = open();
        for (int id : new int[] {R.id.deviceType, R.id.imageView, R.id.camera, R.id.saveImage, R.id.fullscreen,
                R.id.gallery, R.id.printTextTest, R.id.printImageTest, R.id.escPosHelp, R.id.tryData}) {
            assertTrue(a.findViewById(id).isShown());
        }
        // A Bluetooth spinner item is the device name, a newline, then its address; the name comes
        // from PrinterSink.pair.
        assertEquals("Receipt printer\n" + PRINTER, a.bluetoothDevicesSpinner.getSelectedItem());
        // A USB item holds the vendor and product ids in decimal joined by a colon, as in
        // 1155:22336.
        assertTrue(((String) a.usbDevicesSpinner.getSelectedItem()).contains("1155:22336"));
        assertEquals("192.168.1.50", a.deviceIpField.getText().toString());
        // With the default printer type the address field stays GONE although it already holds the
        // saved host.
        assertEquals(View.GONE, a.deviceIpField.getVisibility());
        // The version view only has to handle a click without throwing; nothing is asserted after
        // it.
        click(a, R.id.version);
    }

    @Test
    public void choosingNetworkShowsTheAddressFieldsAndSavesTheType() {
        PrinterSink.pair(PRINTER);
        MainActivity a = open();
        // Spinner position 2 shows both network fields, hides the Bluetooth spinner and is saved
        // as type 1, so spinner positions and stored type values differ.
        choose(a.deviceTypeSpinner, 2);
        assertEquals(View.VISIBLE, a.deviceIpField.getVisibility());
        assertEquals(View.VISIBLE, a.devicePortField.getVisibility());
        assertEquals(View.GONE, a.bluetoothDevicesSpinner.getVisibility());
        assertEquals(1, prefs().getInt("defaultPrinterType", 0));
    }

    @Test
    public void aNewUserPicksThePairedPrinterAndPrintsTheEscPosHelp() throws Exception {
        PrinterSink.pair(PRINTER);
        MainActivity a = open();
        // Choosing the paired device saves its address and its name under separate keys.
        choose(a.bluetoothDevicesSpinner, 0);
        assertEquals(PRINTER, prefs().getString("bluetoothDeviceAddress", null));
        assertEquals("Receipt printer", prefs().getString("bluetoothDeviceName", null));
        // Created before the print screen starts so it captures the bytes the print job sends to
        // the paired printer.
        PrinterSink sink = new PrinterSink();
        click(a, R.id.escPosHelp);
        // The help click starts InProgressStartTask; building that screen from the popped intent
        // runs the print job it was given.
        InProgressStartTask printing = Robolectric.buildActivity(InProgressStartTask.class, next()).setup().get();
        assertTrue(PrinterSink.await(printing::isFinishing, 30000));
        // A condition that is never true turns await into a plain 300 ms pause, giving late bytes
        // time to reach the sink before it closes.
        PrinterSink.await(() -> false, 300);
        sink.close();
        String received = new String(sink.bytes(), UTF_8);
        // Checks an escape sequence, the help heading and one command line rather than the whole
        // text; the received text is the failure message.
        assertTrue(received, received.contains("\u001b!") && received.contains("ESC/POS Usage:")
                && received.contains("#lf# -> Linefeed"));
    }

    @Test
    public void discoveryShowsProgressAndAFoundDeviceIsLogged() {
        BluetoothDevice printer = PrinterSink.pair(PRINTER);
        MainActivity a = open();
        // Discovery start shows the progress bar and disables the device spinner; discovery end
        // reverses both, leaving the bar INVISIBLE rather than GONE.
        broadcast(a, new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        assertFalse(a.bluetoothDevicesSpinner.isEnabled());
        broadcast(a, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        // A found device is logged under the screen's tag as a line starting with "MAC= " and its
        // address.
        assertTrue(ShadowLog.getLogsForTag("TalviTraUtil").stream().anyMatch(l -> l.msg.startsWith("MAC= " + PRINTER)));
        broadcast(a, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(View.INVISIBLE, a.progressBar.getVisibility());
        assertTrue(a.bluetoothDevicesSpinner.isEnabled());
    }

    @Test
    public void theChosenUsbDeviceIsSavedBeforeATestPageAndAttachingRefreshesTheList() {
        PrinterSink.pair(PRINTER);
        UsbDevice first = usbDevice("/dev/bus/usb/001/002", 1155, 22336);
        UsbDevice second = usbDevice("/dev/bus/usb/002/005", 1208, 514);
        shadowOf(usb).addOrUpdateUsbDevice(first, true);
        MainActivity a = open();
        // The second device is added after opening, so only the attach broadcast below can bring
        // it into the list.
        shadowOf(usb).addOrUpdateUsbDevice(second, true);
        broadcast(a, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals(2, a.usbDevicesSpinner.getCount());
        // Position 1 picks the USB type, which is checked as stored type 3 only after the
        // test-page click saves the choice.
        choose(a.deviceTypeSpinner, 1);
        choose(a.usbDevicesSpinner, 1);
        String chosen = (String) a.usbDevicesSpinner.getSelectedItem();
        // The test does not fix the list order, so the device really at position 1 is found from
        // its vendor:product text.
        UsbDevice printer = chosen.contains("1208:514") ? second : first;
        click(a, R.id.printTextTest);
        assertEquals(3, prefs().getInt("defaultPrinterType", 0));
        assertEquals(printer.getVendorId(), prefs().getInt("defaultUsbVendorId", 0));
        assertEquals(printer.getProductId(), prefs().getInt("defaultUsbProductId", 0));
        assertEquals(printer.getDeviceId(), prefs().getInt("defaultUsbDeviceId", -1));
        // A newly opened screen preselects the saved USB device.
        assertEquals(chosen, open().usbDevicesSpinner.getSelectedItem());
        shadowOf(usb).removeUsbDevice(printer);
        // The detach broadcast rebuilds the list from the manager, which now holds one device.
        broadcast(a, new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        assertEquals(1, a.usbDevicesSpinner.getCount());
    }

    @Test
    public void theTypedNetworkAddressIsSavedBeforeATestPage() {
        PrinterSink.pair(PRINTER);
        MainActivity a = open();
        // The fields are set while hidden; the test-page click still saves them, with the port
        // stored as an int.
        a.deviceIpField.setText("127.0.0.1");
        a.devicePortField.setText("9101");
        click(a, R.id.printImageTest);
        assertEquals("127.0.0.1", prefs().getString("defaultHost", null));
        assertEquals(9101, prefs().getInt("defaultPort", 0));
    }

    @Test
    public void theCameraAsksForItsPermissionAndItsPictureBecomesThePrintedImage() {
        PrinterSink.pair(PRINTER);
        // Denying CAMERA first makes the click request the permission instead of opening the
        // camera.
        shadowOf(app).denyPermissions(CAMERA);
        MainActivity a = open();
        click(a, R.id.camera);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(12345, asked.requestCode);
        assertArrayEquals(new String[] {CAMERA}, asked.requestedPermissions);
        shadowOf(app).grantPermissions(CAMERA);
        // The permission result is delivered by hand, with the same request code the screen asked
        // with.
        a.onRequestPermissionsResult(12345, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture comes back as a bitmap in the data extra; the screen shows it, writes it to
        // Globals.imagePath and saves that path.
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        assertTrue(shows(a.imageView));
        assertTrue(new File(Globals.imagePath).isFile());
        assertEquals(Globals.imagePath, prefs().getString("imagePath", null));
    }

    @Test
    public void saveAndFullScreenUseTheShownImageOrSayThereIsNone() {
        PrinterSink.pair(PRINTER);
        // No image path is saved yet, so both buttons answer with a toast.
        MainActivity empty = open();
        click(empty, R.id.saveImage);
        assertEquals("No image to save!!!", ShadowToast.getTextOfLatestToast());
        click(empty, R.id.fullscreen);
        assertEquals("No image to show!", ShadowToast.getTextOfLatestToast());
        // A real JPEG path is saved before a second screen opens, and that screen loads the image
        // at start.
        prefs().edit().putString("imagePath", jpeg()).commit();
        MainActivity a = open();
        click(a, R.id.saveImage);
        String saved = ShadowToast.getTextOfLatestToast();
        // 13 is the length of "Image saved: ", so the rest of the toast is the path of the file
        // that was written.
        assertTrue(saved, saved.startsWith("Image saved: ") && new File(saved.substring(13)).isFile());
        click(a, R.id.fullscreen);
        ImageFullscreen full = Robolectric.buildActivity(ImageFullscreen.class, next()).setup().get();
        ImageView shown = full.findViewById(R.id.imageView);
        assertTrue(shows(shown));
        // Tapping the full-screen image closes that screen.
        shown.performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void aRefusedPermissionOrBluetoothOffOpensTheDialogWithItsSettings() {
        PrinterSink.pair(PRINTER);
        shadowOf(app).denyPermissions(CAMERA);
        MainActivity a = open();
        click(a, R.id.camera);
        // A denial starts DialogActivity with a camera extra instead of the camera.
        a.onRequestPermissionsResult(12345, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        Intent refused = next();
        assertTrue(refused.hasExtra("camera"));
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, refused).setup().get();
        // The positive button opens this app's details page in system settings, and the negative
        // one closes the dialog.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent details = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(dialog.isFinishing());

        // With Bluetooth off, opening the main screen alone starts the dialog with an
        // enable_bluetooth extra, and its positive button opens Bluetooth settings.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        Intent off = next();
        assertTrue(off.hasExtra("enable_bluetooth"));
        Robolectric.buildActivity(DialogActivity.class, off).setup();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next().getAction());
    }

    @Test
    public void theRefreshDialogRefreshesTheListOrOpensTheStoreListing() throws Exception {
        PrinterSink.pair(PRINTER);
        // An empty bonded set makes the screen show its refresh dialog on open.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
        MainActivity a = open();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling lets the neutral button's start run before next() reads it; that intent views
        // this package's store listing.
        idle();
        Intent store = next();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + app.getPackageName()));
        // Pairing again before Refresh means the refreshed list should hold one device; the check
        // allows up to 5 seconds.
        PrinterSink.pair(PRINTER);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PrinterSink.await(() -> a.bluetoothDevicesSpinner.getCount() == 1, 5000));
    }

    @Test
    public void aSavedImageEventReloadsTheImage() {
        PrinterSink.pair(PRINTER);
        MainActivity a = open();
        assertFalse(shows(a.imageView));
        // Setting Globals.imagePath, then sending image-update-event through BroadcastSender,
        // makes the open screen reload its image from that path.
        Globals.imagePath = jpeg();
        BroadcastSender.getInstance(a).sendBroadcast(new Intent("image-update-event"));
        idle();
        assertTrue(shows(a.imageView));
    }

    @Test
    public void theGalleryAsksForAnImageAndShowsThePickedOne() {
        PrinterSink.pair(PRINTER);
        click(open(), R.id.gallery);
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, next()).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(gallery).getNextStartedActivityForResult();
        // The gallery screen asks for an image with ACTION_PICK under request code 1.
        assertEquals(1, ask.requestCode);
        assertEquals(Intent.ACTION_PICK, ask.intent.getAction());
        Picked.file = new File(jpeg());
        Robolectric.setupContentProvider(Picked.class, "picked");
        // Some providers give no path column: the image is shown all the same.
        for (String column : new String[] {MediaStore.Images.Media.DATA, "_id"}) {
            // Picked reads the column name at each query, so changing it between results changes
            // what the gallery's query finds.
            Picked.column = column;
            ImageView shown = gallery.findViewById(R.id.imageView);
            // Clearing the drawable first means the assertion only sees the image loaded for this
            // column.
            shown.setImageDrawable(null);
            shadowOf(gallery).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
            assertTrue(column, shows(shown));
        }
    }

    /** The gallery app's provider of the picked image. */
    public static class Picked extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates sees the values the test sets.
         */
        static File file;
        static String column;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with a one-row cursor whose only column is the chosen name and whose
         * value is the file path, whatever columns were asked for.
         */
        @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {column});
            cursor.addRow(new Object[] {file.getPath()});
            return cursor;
        }
        /**
         * Opens the same file read-only for any uri, for readers that use the stream rather than
         * the path.
         */
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Builds a new MainActivity through its whole start-up, then idles so work posted during start
     * is done before the caller asserts.
     */
    private MainActivity open() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * The default shared preferences file: the package name followed by _preferences.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Pops the next intent the application started; each intent is returned once, and null when
     * none is left.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Writes a new 40x30 bitmap as JPEG to a file named after nanoTime, so repeated calls in one
     * test don't share a path, and returns that path.
     */
    private String jpeg() {
        return MainActivity.writeJpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888),
                new File(app.getFilesDir(), "shown" + System.nanoTime() + ".jpg")).getPath();
    }

    /**
     * True only when the view holds a BitmapDrawable with a bitmap; an empty view or another
     * drawable type gives false.
     */
    private static boolean shows(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    /**
     * Builds a USB device through the platform builder; the serial reader stub answers "1" for any
     * package.
     */
    private static UsbDevice usbDevice(String name, int vendor, int product) {
        return new UsbDevice.Builder(name, vendor, product, 7, 1, 2, "Maker", "Printer", "1.0", new UsbConfiguration[0],
                "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "1"; }
                });
    }

    private static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
        idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        idle();
    }

    /**
     * Clicks a button of the most recent alert dialog, so it must follow the action that showed
     * that dialog.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Runs the tasks due on the main looper, so the effects of a click, selection or broadcast are
     * visible to the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
