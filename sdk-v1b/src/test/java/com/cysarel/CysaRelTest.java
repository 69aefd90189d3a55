/*
 * Robolectric tests that drive the SDK against a local TestServer: preloading an ad with its
 * cached pages, previewing by ad id, presenting PlayableADActivity with calls from the page's
 * bridge, and downloading and launching an app inside an ad session. Events records each listener
 * callback as one string, and expect() waits until a given string appears, so each step triggers
 * an action and then waits for its callback. tearDown destroys any SDK instance and closes the
 * server so no state carries into the next test.
 */
package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.request.SessionManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CysaRelTest {

  private final TestServer server = new TestServer();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A started plain activity serves as the launching context, so the intent the SDK starts from it
   * can be read back with getNextStartedActivity.
   */
  private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
  private final Events events = new Events();
  private PlayableADActivity activity;

  public CysaRelTest() throws Exception {
  }

  @After public void tearDown() {
    if (CysaRel.getInstance() != null) {
      CysaRel.getInstance().onDestroy();
    }
    server.close();
  }

  /**
   * Failure callbacks are recorded as "<code> <message>", the form the tests pass to expect().
   */
  static class Events extends SimplePlayLoadingListener implements PlayPreloadingListener {
    final List<String> list = new CopyOnWriteArrayList<>();
    public void onLoadFinished() { list.add("finished"); }
    public void onLoadFailed(int code, String msg) { list.add(code + " " + msg); }
    @Override public void onVideoStart() { list.add("start"); }
    @Override public void onVideoFinished() { list.add("end"); }
    @Override public void cysaRelIncentive() { list.add("reward"); }
    @Override public void onAdsError(int code, String msg) { list.add(code + " " + msg); }
  }

  /** A finished download (Robolectric's DownloadManager keeps no files). */
  @Implements(DownloadManager.class)
  public static class FinishedDownloads extends ShadowDownloadManager {
    /**
     * Every download id resolves to this APK and the package-archive MIME type, so the
     * download-complete handling has an installable file to open.
     */
    static final Uri APK = Uri.parse("file:///sdcard/Download/sample-game.apk");
    @Implementation protected String getMimeTypeForDownloadedFile(long id) { return "application/vnd.android.package-archive"; }
    @Implementation protected Uri getUriForDownloadedFile(long id) { return APK; }
  }

  private void expect(String event) {
    TestServer.await(() -> events.list.contains(event));
  }

  private CysaRel preload() {
    CysaRel ads = CysaRel.init(app, "app1", "key1");
    ads.requestCysaRel(events);
    expect("finished");
    return ads;
  }

  /**
   * Installs a Wi-Fi NetworkInfo that is either connected or disconnected as the active network,
   * which is how the tests take the device offline.
   */
  private void online(boolean up) {
    shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo
        .newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, up ? State.CONNECTED : State.DISCONNECTED));
  }

  /** Presents the ad: the activity opens on a cached page. */
  private WebView present(CysaRel ads) {
    ads.presentPlayableAD(host, events);
    ActivityController<PlayableADActivity> controller = Robolectric.buildActivity(
        PlayableADActivity.class, shadowOf(host).getNextStartedActivity()).create();
    activity = controller.get();
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Checked before start/resume: the WebView must already be showing a local .html file, not a
    // remote page.
    assertTrue(shadowOf(webView).getLastLoadedUrl().matches("file://.*\\.html"));
    controller.start().resume().visible();
    return webView;
  }


  @Test public void preloadCachesBothPagesOrReportsWhy() {
    // The package's versionName is nulled before preloading, and the ad request must still carry
    // the parameters checked below.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
    CysaRel ads = preload();
    String query = server.request("/v1b/ad?");
    assertTrue(query, query.contains("app_id=app1") && query.contains("ad_unit_id=key1")
        && query.contains("app_bundle_id=com.cysarel") && query.contains("latitude=0.0"));
    assertTrue(ads.canPresentAd());

    // A 404 for the landing page makes caching fail, which is reported as -1 with the cache
    // message and leaves nothing to present.
    server.answer("/pages/landing.html", 404, "");
    ads.requestCysaRel(events);
    expect("-1 " + app.getString(R.string.cache_landing_page_failed));
    assertFalse(ads.canPresentAd());

    // A failing ad endpoint passes its status and body straight through, e.g. "500 server busy".
    server.answer("/v1b/", 500, "server busy");
    ads.requestCysaRel(events);
    expect("500 server busy");

    online(false);
    ads.requestCysaRel(events);
    expect("6 network error");

    // onDestroy must clear the singleton, end the session and unregister the download-complete
    // receiver.
    ads.onDestroy();
    assertNull(CysaRel.getInstance());
    assertNull(SessionManager.getInstance().getSessionId());
    assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
  }

  @Test public void previewLoadsAdById() {
    // Passing an ad id sends the request to the previewer endpoint instead of /v1b/ad.
    CysaRel.init(app, "app1", "key1").requestCysaRel("1001", events);
    server.request("/previewer/ad/1001");
    expect("finished");

    // Unlike the ad endpoint, a 500 from the previewer is reported as the generic code 6 network
    // error.
    server.answer("/previewer/", 500, "");
    CysaRel.getInstance().requestCysaRel("1001", events);
    expect("6 network error");
  }

  @Test public void presentRelaysBridgeCallsAndRewardsOnce() throws Exception {
    CysaRel ads = CysaRel.init(host, "app1", "key1");
    ads.presentPlayableAD(host, events);
    expect("204 " + app.getString(R.string.no_ad));
    preload();
    // With an ad ready but no network, presenting fails with -1 and the network-error message.
    online(false);
    ads.presentPlayableAD(host, events);
    expect("-1 " + app.getString(R.string.network_error));
    online(true);

    WebView webView = present(ads);
    // Volume keys must not trigger back navigation even when the WebView could go back.
    shadowOf(webView).setCanGoBack(true);
    activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(0, shadowOf(webView).getGoBackInvocations());
    // Each bridge call must both reach the listener and hit its tracking endpoint.
    TestServer.callBridge(webView, "mediationStart");
    expect("start");
    server.request("/track/v1b/mediation_start");
    String adPage = shadowOf(webView).getLastLoadedUrl();
    // Ending the mediation must switch the WebView to a different local file, the cached landing
    // page.
    TestServer.callBridge(webView, "mediationEnd");
    expect("end");
    String landing = shadowOf(webView).getLastLoadedUrl();
    assertTrue(landing, landing.startsWith("file://") && !landing.equals(adPage));
    server.request("/track/v1b/mediation_end");
    server.request("/track/v1b/landing_page");

    // A click opens the online landing page, tagged from=click, in an external activity.
    TestServer.callBridge(webView, "MediapageClick");
    assertEquals(server.base + "pages/landing.html?from=click",
        shadowOf(app).getNextStartedActivity().getDataString());
    TestServer.callBridge(webView, "MediapageClose");
    expect("reward");
    assertTrue(activity.isFinishing());
    assertFalse(ads.canPresentAd());
    server.request("/track/v1b/page_close");
  }

  @Config(shadows = FinishedDownloads.class)
  @Test public void downloadsInSessionInstallsAndLaunches() throws Exception {
    ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
    Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
    CysaRel.init(app, "app1", "key1");
    app.sendBroadcast(added);  // before an ad, and below before its download: neither tracked nor launched
    WebView webView = present(preload());
    app.sendBroadcast(added);
    // Runs pending main-thread work so a launch caused by the broadcast would already have
    // happened; none may occur because no download has started.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());
    DownloadListener download = shadowOf(webView).getDownloadListener();
    download.onDownloadStart(server.base + "game.apk", "agent", "", "application/octet-stream", 10);
    DownloadManager dm = app.getSystemService(DownloadManager.class);
    // The file is queued under the name sample-game.apk, and the same name appears in the toast.
    assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().toString().endsWith("/sample-game.apk"));
    assertEquals(app.getString(R.string.download_app) + "sample-game.apk", ShadowToast.getTextOfLatestToast());
    server.request("/track/v1b/download");

    // Completing download 0 must be tracked and must open an ACTION_VIEW intent for the file the
    // shadow reports.
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
    server.request("/track/v1b/download_complete");
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(FinishedDownloads.APK, install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());

    // Once the package is added, the event is tracked, the download entry is gone and the game's
    // launcher activity is started.
    app.sendBroadcast(added);
    server.request("/track/v1b/package_added");
    assertEquals(0, shadowOf(dm).getRequestCount());
    assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());

    // After the reward the session is over, so a new download is refused with code 4 and nothing
    // is queued.
    TestServer.callBridge(webView, "MediapageClose");
    expect("reward");
    download.onDownloadStart(server.base + "game.apk", "agent", "", "application/octet-stream", 10);
    expect("4 " + app.getString(R.string.download_error));
    assertEquals(0, shadowOf(dm).getRequestCount());
  }
}
