/*
 * Stand-in for the tracker server that GuardService reports to. The real server is not part of
 * this app; this is a small working replacement on the JDK's own HTTP server, for the two calls
 * the app makes:
 *   POST /api/vehicles/ping {code,lat,lon,speed,ts,src}  keeps the vehicle's last lat, lon, speed, ts
 *   POST /api/vehicles/exit {code,...}                    forgets the vehicle
 * A body without a code gets 400, any other call 200, and each call prints one line.
 * Start it with: java stubs/TrackerStub.java [port]   (8099 by default), then set its address,
 * e.g. http://127.0.0.1:8099, through Guard.trackCfg or Guard.start's track.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackerStub {
  // one "key": value pair of the flat JSON object the app sends
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

  /** The last lat, lon, speed and ts of each vehicle, by its code. */
  public final Map<String, Map<String, String>> vehicles = new ConcurrentHashMap<>();
  private final HttpServer server;

  public TrackerStub(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/vehicles/ping", ex -> answer(ex, false));
    server.createContext("/api/vehicles/exit", ex -> answer(ex, true));
    server.start();
  }

  public String address() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

  public void stop() { server.stop(0); }

  private void answer(HttpExchange ex, boolean exit) throws IOException {
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, String> fields = new TreeMap<>();
    Matcher m = FIELD.matcher(body);
    while (m.find()) fields.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
    String code = fields.remove("code");
    int status;
    if (!"POST".equals(ex.getRequestMethod())) status = 405;
    else if (code == null || code.isEmpty()) status = 400;
    else {
      status = 200;
      if (exit) vehicles.remove(code);
      else {
        fields.keySet().retainAll(Set.of("lat", "lon", "speed", "ts"));
        vehicles.put(code, fields);
      }
    }
    System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + " -> " + status);
    ex.sendResponseHeaders(status, -1);
    ex.close();
  }

  public static void main(String[] args) throws IOException {
    TrackerStub stub = new TrackerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
    System.out.println("tracker stand-in on " + stub.address());
  }
}
