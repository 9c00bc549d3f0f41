// Stand-in for a network receipt printer, as spoken to by talvitra.net.PrintClient: each
// connection carries frames of a 4-byte big-endian length followed by that many payload bytes.
// Listens on 127.0.0.1 only. Start it with:
//   java -cp target/classes standin.NetPrintServer 9100
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class NetPrintServer {

  private static final int MAX_FRAME = 16 * 1024 * 1024;

  private final ServerSocket serverSocket;
  private final PrintStream out;
  private final List<byte[]> payloads = new ArrayList<>();
  private volatile Socket current; // the connection being read, closed by stop()
  private volatile boolean running;

  public NetPrintServer(int port, PrintStream out) throws IOException {
    InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
    this.serverSocket = new ServerSocket(port, 50, loopback);
    this.out = out;
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  public void start() {
    running = true;
    Thread acceptor = new Thread(this::acceptLoop, "NetPrintServer-accept");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  public void stop() {
    running = false;
    try {
      serverSocket.close();
      Socket client = current;
      if (client != null) {
        client.close();
      }
    } catch (IOException ignored) {
      // already closed
    }
  }

  /** The payloads received so far, oldest first (a copy). */
  public List<byte[]> received() {
    synchronized (payloads) {
      return new ArrayList<>(payloads);
    }
  }

  /** One connection at a time, like a printer, so jobs keep the order the clients connected. */
  private void acceptLoop() {
    while (running) {
      try {
        current = serverSocket.accept();
        readFrames(current);
      } catch (IOException e) {
        if (running) {
          out.println("accept failed: " + e);
        }
      }
    }
  }

  private void readFrames(Socket client) {
    try (client; DataInputStream in = new DataInputStream(client.getInputStream())) {
      client.setSoTimeout(30_000); // a stalled client must not block the next one forever
      while (true) {
        int length;
        try {
          length = in.readInt();
        } catch (EOFException e) {
          return; // clean end of the connection
        }
        if (length < 0 || length > MAX_FRAME) {
          out.println("bad frame length " + length + ", closing connection");
          return;
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        record(payload);
      }
    } catch (EOFException e) {
      out.println("connection ended in the middle of a frame");
    } catch (IOException e) {
      if (running) {
        out.println("connection error: " + e);
      }
    } finally {
      current = null;
    }
  }

  private void record(byte[] payload) {
    String text = readable(new String(payload, StandardCharsets.UTF_8));
    synchronized (payloads) {
      payloads.add(payload);
      out.println("job " + payloads.size() + " (" + payload.length + " bytes):");
      out.print(text.endsWith("\n") ? text : text + "\n");
      out.flush();
    }
  }

  /** Shows ESC and GS by name and other control characters (except line feed) as hex. */
  static String readable(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      if (c == 0x1B) {
        sb.append("<ESC>");
      } else if (c == 0x1D) {
        sb.append("<GS>");
      } else if (c < 0x20 && c != '\n') {
        sb.append(String.format("<0x%02X>", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
    NetPrintServer server = new NetPrintServer(port, System.out);
    server.start();
    System.out.println("listening on 127.0.0.1:" + server.getPort());
    Thread.currentThread().join(); // run until killed
  }
}
