/*
 * Stand-in for the ad server (an ad service, which is not rebuilt here).
 * Run from the repository root: java stubs/ad-server/AdServer.java PORT
 * It serves the files under stubs/ad-server/ by request path (the query is ignored), puts its own
 * base address where a served file says {{server}}, and prints each request line with its query,
 * so tracking pings and request parameters show. The SDKs reach it with -Dcysarel.server=<base>.
 */
package com.cysarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class AdServer implements HttpHandler {

  private final Path root;
  private final String base;

  public AdServer(Path root, String base) {
    this.root = root.toAbsolutePath().normalize();
    this.base = base;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    server.createContext("/", new AdServer(Paths.get("stubs/ad-server"), base));
    server.start();
    System.out.println("ad server at " + base);
  }

  @Override public void handle(HttpExchange exchange) throws IOException {
    System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
    if (!file.startsWith(root) || !Files.isRegularFile(file)) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    String name = file.getFileName().toString();
    String type = name.endsWith(".html") ? "text/html" : name.endsWith(".css") ? "text/css"
        : "application/json";
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    byte[] body = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
        .replace("{{server}}", base).getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
