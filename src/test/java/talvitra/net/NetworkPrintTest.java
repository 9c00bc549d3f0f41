/*
 * Checks network printing through InProgressStartTask and PrintClient against NetPrintServer, a
 * local server that records each frame it receives. Each test starts a fresh server and clears the
 * static pClient. Afterwards Globals are reloaded from the defaults preferences file, so the host,
 * port and type set here don't reach later tests. A frame is pendingData's initial 1.2.1 followed
 * by the queued text. After a successful write pendingData returns to 1.2.1; after a refused
 * connection it keeps the unsent frame.
 */
package talvitra.net;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.printing.Globals;

import com.taldevel.mobileprintutil.InProgressStartTask;

import host.PrinterSink;

import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.NetPrintServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrintTest {
    private NetPrintServer printer;

    @Before
    public void startPrinter() throws Exception {
        // Port 0 for a free port; the server's log goes to a discarded in-memory stream.
        printer = new NetPrintServer(0, new PrintStream(new ByteArrayOutputStream()));
        printer.start();
        // With no static client set, the screen creates its own, which the wait below reads back.
        InProgressStartTask.pClient = null;
    }

    @After
    public void stopPrinter() {
        printer.stop();
        Globals.loadPreferences(RuntimeEnvironment.getApplication().getSharedPreferences("defaults", 0));
    }

    @Test
    public void sharedTextReachesTheNetworkPrinter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Type 1 with a host and port selects the network printer; saved to the default
        // preferences the print screen loads.
        Globals.defaultPrinterType = 1;
        Globals.defaultHost = "127.0.0.1";
        Globals.defaultPort = printer.getPort();
        Globals.savePreferences(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE));

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Total: 5");
        InProgressStartTask screen = Robolectric.buildActivity(InProgressStartTask.class, share).setup().get();
        // Done when the screen has closed, exactly one frame has arrived and the client's pending
        // data is back to 1.2.1.
        assertTrue(PrinterSink.await(() -> screen.isFinishing() && printer.received().size() == 1
                && InProgressStartTask.pClient.pendingData.equals("1.2.1"), 10000));
        assertEquals("1.2.1Total: 5", new String(printer.received().get(0), StandardCharsets.UTF_8));
    }

    @Test
    public void refusedHostSendsNothingAndTheListenerHears() throws Exception {
        // A port freed right after binding has no listener, so connecting is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Globals.defaultPort = closed.getLocalPort();
        }
        Globals.defaultHost = "127.0.0.1";
        AtomicInteger results = new AtomicInteger();
        PrintClient client = new PrintClient();
        client.listener = new PrintStatusListener() {
            public void onPrintResult() {
                results.incrementAndGet();
            }

            public void onStatusChange() {
            }
        };
        // Queuing on a client that cannot connect reports one print result, leaves no socket and
        // keeps the whole frame pending.
        client.queuePrint("Total: 5");
        assertTrue(PrinterSink.await(() -> results.get() == 1, 5000));
        assertNull(client.socket);
        assertEquals("1.2.1Total: 5", client.pendingData);
    }

    @Test
    public void textQueuedWhileAFrameGoesOutIsKeptForTheNextFrame() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            Globals.defaultPort = closed.getLocalPort();
        }
        Globals.defaultHost = "127.0.0.1";
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch written = new CountDownLatch(1);
        PrintClient client = new PrintClient();
        // A printer that takes its time over the frame.
        client.socket = new Socket() {
            public boolean isConnected() {
                return true;
            }

            public OutputStream getOutputStream() {
                return new OutputStream() {
                    public void write(int b) throws java.io.IOException {
                        writing.countDown();
                        try {
                            written.await();
                        } catch (InterruptedException e) {
                            throw new java.io.InterruptedIOException();
                        }
                    }
                };
            }
        };
        // Appending keeps the 1.2.1 prefix already in pendingData.
        client.pendingData += "First";
        Thread sending = new Thread(client::onStatusChange);
        sending.start();
        // Returns once the sending thread is inside the write of the first frame.
        writing.await();
        Thread queueing = new Thread(() -> client.queuePrint("Second"));
        queueing.start();
        // Waits up to 2 s for the queueing thread to be BLOCKED, as it is while the send holds a
        // monitor it needs, or for that thread to have ended.
        PrinterSink.await(() -> queueing.getState() == Thread.State.BLOCKED || !queueing.isAlive(), 2000);
        written.countDown();
        sending.join();
        queueing.join();
        // Once the first frame is out, pendingData holds the prefix and Second only: First left
        // with its frame and Second was kept for the next one.
        assertTrue(PrinterSink.await(() -> "1.2.1Second".equals(client.pendingData), 5000));
    }
}
