// Stand-in for the print-data web server the app polls for print jobs: the app POSTs
// {"conncode":"<code>","id":"<last id>"} and gets the next job after that id; each job goes out
// once, in one reply. Jobs are added with POST /jobs/<conncode> (raw UTF-8 body) or addJob().
// Listens on 127.0.0.1 only. Start it with:
//   java -cp target/classes standin.PrintDataServer 8080 demo=Hello
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PrintDataServer {

  private static final Pattern PAIR =
      Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

  private final HttpServer server;
  private final Map<String, List<Job>> jobs = new HashMap<>(); // by conncode, oldest first
  private long lastId = 0;

  private record Job(long id, String text) {}

  public PrintDataServer(int port) throws IOException {
    InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
    server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
    server.createContext("/jobs/", this::handleAddJob);
    server.createContext("/", this::handleGetData); // default endpoint /getdata, any path works
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  /** Queues a job for the connection code and returns its id ("1", "2", ...). */
  public synchronized String addJob(String conncode, String text) {
    Job job = new Job(++lastId, text);
    jobs.computeIfAbsent(conncode, k -> new ArrayList<>()).add(job);
    return String.valueOf(job.id());
  }

  /**
   * Takes the first waiting job for the conncode with an id above afterId out of the queue, so
   * that it is served once; else the "nothing to print" job.
   */
  private synchronized Job nextJob(String conncode, long afterId) {
    List<Job> waiting = jobs.getOrDefault(conncode, new ArrayList<>());
    for (int i = 0; i < waiting.size(); i++) {
      if (waiting.get(i).id() > afterId) {
        return waiting.remove(i);
      }
    }
    return new Job(0, "1.2.1");
  }

  private void handleAddJob(HttpExchange ex) throws IOException {
    String conncode = ex.getRequestURI().getPath().substring("/jobs/".length());
    if (!ex.getRequestMethod().equals("POST")) {
      send(ex, 405, "text/plain", "use POST\n");
    } else if (conncode.isEmpty()) {
      send(ex, 400, "text/plain", "missing conncode in /jobs/<conncode>\n");
    } else {
      String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      send(ex, 200, "text/plain", addJob(conncode, text));
    }
  }

  private void handleGetData(HttpExchange ex) throws IOException {
    if (!ex.getRequestMethod().equals("POST")) {
      send(ex, 405, "text/plain", "use POST\n");
      return;
    }
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    Map<String, String> fields = new HashMap<>();
    Matcher m = PAIR.matcher(body);
    while (m.find()) {
      fields.put(unescape(m.group(1)), unescape(m.group(2)));
    }
    String conncode = fields.get("conncode");
    String id = fields.get("id");
    if (!body.startsWith("{") || !body.endsWith("}") || conncode == null || id == null
        || !id.matches("\\d{1,18}")) {
      send(ex, 400, "text/plain", "expected {\"conncode\":\"...\",\"id\":\"<number>\"}\n");
      return;
    }
    Job job = nextJob(conncode, Long.parseLong(id));
    String inner = "{\"data\":\"" + escape(job.text()) + "\",\"id\":\"" + job.id() + "\"}";
    send(ex, 200, "application/json; charset=utf-8", "{\"result\":\"ok\",\"async\":\"geturl\","
        + "\"process\":\"getdata\",\"data\":\"" + escape(inner) + "\"}");
  }

  private static void send(HttpExchange ex, int status, String type, String text)
      throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(bytes);
    }
  }

  /** JSON string escaping of quotes, backslashes and control characters. */
  static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (char c : s.toCharArray()) {
      int k = "\"\\\b\f\n\r\t".indexOf(c);
      if (k >= 0) {
        sb.append('\\').append("\"\\bfnrt".charAt(k));
      } else if (c < 0x20) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Undoes JSON string escaping (also the \/ that org.json writes). */
  static String unescape(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) {
        sb.append(c);
        continue;
      }
      char e = s.charAt(++i);
      int k = "bfnrt".indexOf(e);
      if (k >= 0) {
        sb.append("\b\f\n\r\t".charAt(k));
      } else if (e == 'u' && i + 5 <= s.length()
          && s.substring(i + 1, i + 5).matches("\\p{XDigit}{4}")) {
        sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
        i += 4;
      } else {
        sb.append(e); // \" \\ \/
      }
    }
    return sb.toString();
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    PrintDataServer server = new PrintDataServer(port);
    for (int i = 1; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      if (eq > 0) {
        String id = server.addJob(args[i].substring(0, eq), args[i].substring(eq + 1));
        System.out.println("job " + id + " for " + args[i].substring(0, eq));
      } else {
        System.err.println("ignoring argument (expected conncode=text): " + args[i]);
      }
    }
    server.start();
    System.out.println("listening on http://127.0.0.1:" + server.getPort());
  }
}
