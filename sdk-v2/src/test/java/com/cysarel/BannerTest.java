/*
 * Robolectric tests for the banner. Each test builds a banner on a host activity's container,
 * answers the ad request from a sample banner answer served by TestServer, and records listener
 * callbacks as strings. Tests reach the banner through its private bannerView field and deliver
 * its page finish by hand. They advance the main looper's clock to check refresh and retry timing.
 * tearDown destroys the banner, closes the server and resets the shared BackoffPolicy, so a
 * changed delay does not carry into the next test.
 */
package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cysarel.entity.BannerSize;
import com.cysarel.presenter.widget.AtmosBannerView;
import com.cysarel.util.BackoffPolicy;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

  private final TestServer server = new TestServer();
  private final Activity host = Robolectric.setupActivity(Activity.class);
  private final FrameLayout container = new FrameLayout(host);
  private final AtmosplayAdsBanner banner =
      new AtmosplayAdsBanner(host, "app-1", "unit-b", BannerSize.BANNER_320x50, container);
  /**
   * A copy-on-write list, so await's polling can read it while callbacks append.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();

  public BannerTest() throws Exception {
    // The sample file holds {{server}} placeholders. Replacing them with this server's base makes
    // the page and click URLs point back here.
    server.answer("/v2/ad.json", 200, new String(Files.readAllBytes(
        Paths.get("../stubs/ad-server/v2/banner.json")), "UTF-8").replace("{{server}}", server.base));
    host.setContentView(container);
    banner.setBannerListener(new BannerListener() {
      @Override public void onBannerPrepared(AtmosBannerView view) { events.add("prepared"); }
      @Override public void onBannerPreparedFailed(int code, String msg) { events.add(code + " " + msg); }
      @Override public void onBannerClicked() { events.add("clicked"); }
    });
  }

  @After public void tearDown() {
    banner.destroy();
    server.close();
    // BackoffPolicy is a static singleton whose delay outlives the test. getInstance ignores its
    // context, so passing null works.
    BackoffPolicy.getInstance(null).reset();
  }

  private long count() {
    // Counts only ad requests that carry a query string. This includes requests sent under a path
    // such as bad/ that the cysarel.server property sets.
    return server.requests.stream().filter(r -> r.contains("v2/ad.json?")).count();
  }

  private void idle(long seconds) {
    // Advances the paused main looper's clock, running each delayed task that falls due within
    // that span.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  /** Waits for a banner view other than old. */
  private WebView next(WebView old) throws Exception {
    // bannerView is private, so it is read reflectively. Each load replaces it with a new WebView.
    Field field = AtmosplayAdsBanner.class.getDeclaredField("bannerView");
    field.setAccessible(true);
    TestServer.await(() -> { try { return field.get(banner) != old; } catch (Exception e) { return false; } });
    return (WebView) field.get(banner);
  }

  /** Waits for a banner view other than old, then delivers its page. */
  private WebView prepare(WebView old) throws Exception {
    WebView view = next(old);
    assertEquals(server.base + "v2/pages/banner.html", shadowOf(view).getLastLoadedUrl());
    // Robolectric's WebView loads nothing, so the page finish the banner waits for is delivered by
    // hand.
    shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    return view;
  }

  @Test public void loadsBannerIntoContainerAndOpensTargetOnClick() throws Exception {
    banner.loadAd();
    String request = server.request("/v2/ad.json?");
    assertTrue(request, request.contains("ad_unit_id=unit-b") && request.contains("ad_type=banner")
        && request.contains("banner_size=320x50"));
    WebView view = prepare(null);
    assertEquals(view, container.getChildAt(0));
    // The width is 320 dp converted to pixels, within 1 px; at density 2.0 that is 640.
    assertEquals(320 * host.getResources().getDisplayMetrics().density, view.getLayoutParams().width, 1);

    // The URL the page navigates to is overridden. The opened target comes from the ad answer, not
    // from the clicked URL.
    assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, server.base + "x"));
    Intent intent = shadowOf(host).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(server.base + "pages/landing.html", intent.getDataString());
    assertEquals(Arrays.asList("prepared", "clicked"), events);
  }

  @Test public void refreshesAfterRefreshIntervalOnceShown() throws Exception {
    banner.loadAd();
    WebView first = prepare(null);
    assertTrue(((AtmosBannerView) first).hasShown());
    // 29 s after showing there is still one request; the 30th second triggers the refresh.
    idle(29);
    assertEquals(1, count());
    idle(1);
    WebView second = prepare(first);
    assertEquals(2, count());
    assertTrue(shadowOf(first).wasDestroyCalled());
    assertEquals(1, container.getChildCount());
    assertEquals(second, container.getChildAt(0));
    assertEquals(Arrays.asList("prepared", "prepared"), events);
  }

  @Test public void bannerPageThatFailsIsReportedFailedAndNotShown() throws Exception {
    banner.loadAd();
    WebView view = next(null);
    // Every method of this proxy answers true, so the request reads as a main-frame load.
    WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> true);
    // as a WebView reports a banner page that answers 404: the HTTP error, then the page finished
    shadowOf(view).getWebViewClient().onReceivedHttpError(view, mainFrame,
        new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
    shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    // Only the error reaches the listener. The later page finish neither reports the banner
    // prepared nor adds it to the container.
    assertEquals(Arrays.asList("6 NETWORK_ERROR"), events);
    assertEquals(0, container.getChildCount());
  }

  @Test public void failureReportsAndRetriesAfterBaseThenNoAdDelay() {
    server.answer("/bad/", 500, "");
    server.answer("/none/", 200, "{}");
    System.setProperty("cysarel.server", server.base + "bad/");
    banner.loadAd();
    TestServer.await(() -> events.size() == 1);
    System.setProperty("cysarel.server", server.base + "none/");
    // At t=10 s the base delay set by the 500 error has passed. The second request, now sent to
    // none/, finds no ad.
    idle(10);
    TestServer.await(() -> events.size() == 2);
    // each failure waits the delay the one before it set: base after an error, no-ad after no ad
    idle(10);
    TestServer.await(() -> events.size() == 3);
    assertEquals(Arrays.asList("1002 REQUEST_ERROR", "2004 PRELOAD_NO_AD", "2004 PRELOAD_NO_AD"), events);
    // The third failure, no ad again, sets the next wait to the 60 s no-ad delay: no request at 59
    // s, the fourth at 60 s.
    idle(59);
    assertEquals(3, count());
    idle(1);
    TestServer.await(() -> count() == 4);
  }

  @Test public void destroyReleasesViewAndStopsRequests() throws Exception {
    banner.loadAd();
    WebView view = prepare(null);
    banner.destroy();
    assertTrue(shadowOf(view).wasDestroyCalled());
    assertEquals(0, container.getChildCount());
    idle(60);
    // A short real-time wait lets a request still in flight reach the server before counting.
    Thread.sleep(200);
    assertEquals(1, count());
  }
}
