package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import app.printing.Globals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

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
