package com.cysarel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.cysarel.stubs.AdServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stand-in ad server on 127.0.0.1 at a free port, set as the SDKs' cysarel.server.
 * It records each request; a test may answer a path itself.
 */
public final class TestServer implements AutoCloseable {

  public final List<String> requests = new CopyOnWriteArrayList<>();
  public final String base;
  private final HttpServer http;

  public TestServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    AdServer files = new AdServer(Paths.get("../stubs/ad-server"), base);
    http.createContext("/", exchange -> {
      requests.add(exchange.getRequestURI().toString());
      files.handle(exchange);
    });
    http.start();
    System.setProperty("cysarel.server", base);
  }

  /** Answers requests under path with this status and body. */
  public void answer(String path, int status, String body) {
    http.createContext(path, exchange -> {
      requests.add(exchange.getRequestURI().toString());
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
  }

  /** Waits for a request whose path and query start with prefix, and returns it. */
  public String request(String prefix) {
    await(() -> requests.stream().anyMatch(r -> r.startsWith(prefix)));
    return requests.stream().filter(r -> r.startsWith(prefix)).findFirst().get();
  }

  /** Runs the main looper until the condition holds, for 10 seconds at most. */
  public static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Calls a method of the page's "CysaRel" bridge, as the page would, and runs the main looper. */
  public static void callBridge(WebView webView, String method) throws Exception {
    Object bridge = shadowOf(webView).getJavascriptInterface("CysaRel");
    Method m = bridge.getClass().getMethod(method);
    m.setAccessible(true);
    m.invoke(bridge);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Override public void close() {
    http.stop(0);
    System.clearProperty("cysarel.server");
  }
}
