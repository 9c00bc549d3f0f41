package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import app.printing.Globals;

import com.taldevel.mobileprintutil.InProgressStartTask;
import com.taldevel.mobileprintutil.LetsPrint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * What the paired Bluetooth printer, played by Robolectric's socket shadow, received: a thread
 * drains each socket that the app opens, as a printer would.
 */
public final class PrinterSink extends Thread {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean running = true;

    public PrinterSink() {
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (running) {
            try {
                BluetoothSocket socket = Globals.socket;
                InputStream sink = socket == null ? null : shadowOf(socket).getOutputStreamSink();
                if (sink != null && sink.available() > 0) {
                    int n = sink.read(buffer, 0, Math.min(buffer.length, sink.available()));
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                    // Wakes a writer that waits for room in the pipe at once, not after its second.
                    synchronized (sink) {
                        sink.notifyAll();
                    }
                    continue;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                // A socket that the app closed: the next one is drained.
            }
        }
    }

    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void close() {
        running = false;
    }

    /**
     * Pairs a Bluetooth printer with the given address, the adapter on and the app's permissions
     * granted, and drops the connections that an earlier run left in Globals.
     */
    public static BluetoothDevice pair(String address) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(address);
        shadowOf(printer).setName("Receipt printer");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(printer)));
        Globals.bluetoothDevice = null;
        Globals.socket = null;
        Globals.outputStream = null;
        Globals.inputStream = null;
        Globals.usbConnection = null;
        Globals.usbInterface = null;
        Globals.closeBluetoothDevice = false;
        Globals.pendingUrls.clear();
        InProgressStartTask.pClient = null;
        LetsPrint.printClient = null;
        return printer;
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}
