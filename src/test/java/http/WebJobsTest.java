/*
 * Runs InProgressStartTask with the fromWeb extra against local HTTP services and checks what
 * reaches the paired printer's PrinterSink and what the screen posted. Before each start,
 * printFromWeb writes the service address, endpoint and connection code into Globals and the
 * default preferences. Services come from PrintDataServer, which queues jobs per code, or from
 * serve(), which records each request body in asked and answers with set replies. The @After step
 * stops every server and closes the sink, which collects all prints of a test.
 */
package http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.printing.Globals;
import com.sun.net.httpserver.HttpServer;
import com.taldevel.mobileprintutil.InProgressStartTask;
import host.PrinterSink;
import standin.PrintDataServer;

import java.net.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Print jobs that the print screen asks the print-data service for (the fromWeb extra). */
@RunWith(RobolectricTestRunner.class)
public class WebJobsTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    /**
     * Reply template: result, then the text placed as data inside a nested object, then its id;
     * the nested object is itself a JSON string.
     */
    private static final String REPLY = "{\"result\":\"%s\",\"async\":\"geturl\",\"process\":\"getdata\",\"data\":\"{\\\"data\\\":\\\"%s\\\",\\\"id\\\":\\\"%s\\\"}\"}";
    private final PrinterSink sink = new PrinterSink();
    /**
     * Request bodies are added from the server's handler threads, hence the concurrent lists.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private final List<HttpServer> servers = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        servers.forEach(server -> server.stop(0));
        sink.close();
    }

    /** Starts the print screen from the web, the service's address and code saved as settings. */
    private String printFromWeb(String baseUrl) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        PrinterSink.pair(PRINTER);
        // Globals are loaded first and saved back after the changes, so settings not set here keep
        // their stored values.
        Globals.loadPreferences(prefs);
        Globals.firstLoad = false;
        Globals.manualLoad = Globals.configured = true;
        Globals.bluetoothDeviceAddress = PRINTER;
        Globals.baseUrl = baseUrl;
        Globals.dataEndpoint = "/getdata";
        Globals.connCode = "shop-7";
        Globals.savePreferences(prefs);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mobileprintutil://printjob/")).putExtra("fromWeb", "1");
        InProgressStartTask screen = Robolectric.buildActivity(InProgressStartTask.class, intent).setup().get();
        // Waits up to 20 s for the screen to close, then 200 ms for late bytes; the sink keeps
        // everything, so each call returns all text printed so far in the test.
        assertTrue(PrinterSink.await(screen::isFinishing, 20000));
        PrinterSink.await(() -> false, 200);
        return new String(sink.bytes(), UTF_8);
    }

    /** A one-off print-data service that answers the posts it gets with the replies in turn. */
    private String serve(String... replies) throws Exception {
        // Port 0 lets the system pick a free port, read back below for the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/getdata", ex -> {
            asked.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            // The n-th request gets the n-th reply, and later requests repeat the last one: with
            // two replies, requests 1, 2 and 3 get replies 1, 2 and 2.
            byte[] reply = replies[Math.min(asked.size(), replies.length) - 1].getBytes(UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void eachJobOfTheServiceIsPrintedOnceWithALineFeed() throws Exception {
        PrintDataServer service = new PrintDataServer(0);
        service.addJob("shop-7", "Receipt 42");
        service.addJob("shop-7", "Receipt 43");
        service.start();
        try {
            String baseUrl = "http://127.0.0.1:" + service.getPort();
            // Each start prints one queued job plus two newlines, so the second call returns both
            // receipts.
            assertEquals("Receipt 42\n\n", printFromWeb(baseUrl));
            assertEquals("Receipt 42\n\nReceipt 43\n\n", printFromWeb(baseUrl));
            // Nothing waits: the "no data" reply prints no job, and the screen closes.
            assertEquals("Receipt 42\n\nReceipt 43", printFromWeb(baseUrl).trim());
        } finally {
            service.stop();
        }
    }

    @Test
    public void replyWithoutDataButAnIdAsksAgainWithThatId() throws Exception {
        // The first reply carries id 5, so the screen posts again with that id; the second reply
        // carries id 0.
        printFromWeb(serve(String.format(REPLY, "ok", "1.2.1", "5"), String.format(REPLY, "ok", "1.2.1", "0")));
        assertTrue(PrinterSink.await(() -> asked.size() == 2, 10000));
        // Each body holds the connection code and an id, and the first post sends id 0.
        assertEquals("{\"conncode\":\"shop-7\",\"id\":\"0\"}", asked.get(0));
        assertEquals("{\"conncode\":\"shop-7\",\"id\":\"5\"}", asked.get(1));
    }

    @Test
    public void nothingOfAFailedReplyIsPrinted() throws Exception {
        int closed;
        // Binding then closing a socket gives a port with nothing listening, so the first print
        // cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        printFromWeb("http://127.0.0.1:" + closed);
        printFromWeb(serve(String.format(REPLY, "error", "Secret", "3")));
        String printed = printFromWeb(serve("Secret, not JSON"));
        assertEquals("", printed.trim());
        // The error reply and the non-JSON body were both received, hence two requests, yet none
        // of the three starts printed any text.
        assertEquals(2, asked.size());
    }
}
