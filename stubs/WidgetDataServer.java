/*
 * Stand-in for the widget data server https://widget-data.example, which is not reachable here.
 * A small static file server on 127.0.0.1: GET /data/<name>.json returns that file from the root
 * folder (stubs by default), anything missing answers 404.
 * Start: java stubs/WidgetDataServer.java [port] [root]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class WidgetDataServer {
  private WidgetDataServer() {}

  public static HttpServer start(int port, Path root) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    Path base = root.toAbsolutePath().normalize();
    server.createContext("/", exchange -> {
      Path file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!file.startsWith(base) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
      } else {
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    HttpServer server = start(port, Paths.get(args.length > 1 ? args[1] : "stubs"));
    System.out.println("Widget data on http://127.0.0.1:" + server.getAddress().getPort());
  }
}
