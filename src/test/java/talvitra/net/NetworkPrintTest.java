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
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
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
        printer = new NetPrintServer(0, new PrintStream(new ByteArrayOutputStream()));
        printer.start();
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
        Globals.defaultPrinterType = 1;
        Globals.defaultHost = "127.0.0.1";
        Globals.defaultPort = printer.getPort();
        Globals.savePreferences(app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE));

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Total: 5");
        InProgressStartTask screen = Robolectric.buildActivity(InProgressStartTask.class, share).setup().get();
        assertTrue(PrinterSink.await(() -> screen.isFinishing() && printer.received().size() == 1
                && InProgressStartTask.pClient.pendingData.equals("1.2.1"), 10000));
        assertEquals("1.2.1Total: 5", new String(printer.received().get(0), StandardCharsets.UTF_8));
    }

    @Test
    public void refusedHostSendsNothingAndTheListenerHears() throws Exception {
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
        client.queuePrint("Total: 5");
        assertTrue(PrinterSink.await(() -> results.get() == 1, 5000));
        assertNull(client.socket);
        assertEquals("1.2.1Total: 5", client.pendingData);
    }
}
