/*
 * Robolectric tests for the two native ad loaders. Each load goes through a listener that records
 * either the NativeAd or a "code name" string, while tests swap the served answer between sample
 * files. They check the request parameters and that a host render or the payload's cached page
 * builds the ad view. They also check that showing pings once even after the view is re-added, and
 * that error answers reach the host.
 */
package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cysarel.entity.AdPayload;
import com.cysarel.nativead.BaseNativeAdLoader;
import com.cysarel.nativead.NativeAd;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

  private final TestServer server = new TestServer();
  private final Activity host = Robolectric.setupActivity(Activity.class);
  /**
   * Holds the listener results of each load. It is copy-on-write so await can poll it while
   * callbacks add to it.
   */
  private final List<Object> results = new CopyOnWriteArrayList<>();
  private final BaseNativeAdLoader.NativeAdListener listener = new BaseNativeAdLoader.NativeAdListener() {
    @Override public void onNativeAdLoaded(NativeAd ad) { results.add(ad); }
    @Override public void onNativeAdFailed(int code, String msg) { results.add(code + " " + msg); }
  };

  public NativeAdTest() throws Exception {
  }

  @After public void tearDown() {
    server.close();
  }

  private void answer(String sample) throws Exception {
    // Serves the named sample file for every ad request, with {{server}} turned into this server's
    // base.
    server.answer("/v2/ad.json", 200, new String(Files.readAllBytes(
        Paths.get("../stubs/ad-server/v2/" + sample)), "UTF-8").replace("{{server}}", server.base));
  }

  /** Loads an ad and returns what the host heard: the NativeAd or "code name". */
  private Object load(BaseNativeAdLoader loader) {
    // Cleared first so results.get(0) is this load's answer, not an earlier one's.
    results.clear();
    loader.loadAd(listener);
    TestServer.await(() -> !results.isEmpty());
    return results.get(0);
  }

  /** Shows the view on the host, takes it off and shows it again: one show ping, one gone. */
  private void showTwice(View view) throws Exception {
    ViewGroup content = host.findViewById(android.R.id.content);
    content.addView(view);
    // Attaching the view to the window is what sends the first show ping.
    server.request("/track/native_show");
    content.removeView(view);
    assertTrue(ShadowLog.getLogsForTag("NativeAd").stream().anyMatch(l -> l.msg.startsWith("ad view gone")));
    content.addView(view);
    // Gives a second ping real time to arrive, if one were sent; the count must still be one.
    Thread.sleep(300);
    assertEquals(1, server.requests.stream().filter(r -> r.startsWith("/track/native_show")).count());
  }

  @Test public void nativeAdIsDrawnByTheHostsRender() throws Exception {
    PlayableNativeAd loader = new PlayableNativeAd(host, "app-1", "unit-n");
    // The render turns the ad's title and description into the host's own view.
    loader.setAdRender((context, ad) -> {
      TextView view = new TextView(context);
      view.setText(ad.getTitle() + ": " + ad.getDescription());
      return view;
    });
    assertEquals("1004 KEY_ERROR", load(loader));  // the default answer is a rewarded ad
    String request = server.request("/v2/ad.json?");
    // The trailing & keeps a longer type that starts with native from matching.
    assertTrue(request.contains("ad_unit_id=unit-n") && request.contains("ad_type=native&"));

    answer("native.json");
    TextView view = (TextView) ((NativeAd) load(loader)).getAdView();
    assertEquals("Sample game: A sample native ad", view.getText().toString());
    showTwice(view);

    // without a render the load throws on the main looper, and the host hears nothing
    new PlayableNativeAd(host, "app-1", "unit-n").loadAd(listener);
    results.clear();
    // With a condition that never holds, await can end only through the exception, whose message
    // names the missing render.
    RuntimeException e = assertThrows(RuntimeException.class, () -> TestServer.await(() -> false));
    assertEquals("Native Ad needs set up NativeAdRender.", e.getMessage());
    assertTrue(results.isEmpty());
  }

  @Test public void nativeExpressAdShowsThePayloadsPage() throws Exception {
    PlayableNativeExpressAd loader = new PlayableNativeExpressAd(host, "app-1", "unit-x");
    assertEquals("1004 KEY_ERROR", load(loader));

    answer("native-express.json");
    NativeAd ad = (NativeAd) load(loader);
    // payload is private in NativeAd, so it is read reflectively to learn the page URL and the
    // local copy.
    Field field = NativeAd.class.getDeclaredField("payload");
    field.setAccessible(true);
    AdPayload payload = (AdPayload) field.get(ad);
    assertEquals(server.base + "pages/ad.html", payload.getAdUrl());
    // the dispatcher caches the payload's page; once cached, the view shows the local copy
    TestServer.await(() -> payload.getLocalAdPath() != null);
    WebView view = (WebView) ad.getAdView();
    assertEquals("file://" + payload.getLocalAdPath(), shadowOf(view).getLastLoadedUrl());
    assertTrue(new String(Files.readAllBytes(Paths.get(payload.getLocalAdPath())), "UTF-8").contains("<html"));
    showTwice(view);
  }

  @Test public void failedOrEmptyAnswerReachesTheHost() {
    PlayableNativeExpressAd loader = new PlayableNativeExpressAd(host, "app-1", "unit-f");
    server.answer("/v2/ad.json", 200, "{}");
    assertEquals("2004 PRELOAD_NO_AD", load(loader));
    server.answer("/bad/", 500, "");
    // Pointing the server property at bad/ makes the 500 answer come back as REQUEST_ERROR.
    System.setProperty("cysarel.server", server.base + "bad/");
    assertEquals("1002 REQUEST_ERROR", load(loader));
  }
}
