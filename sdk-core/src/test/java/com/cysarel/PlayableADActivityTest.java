/*
 * Drives PlayableADActivity under Robolectric with a local TestServer. Each test builds an AdInfo
 * pointing at server paths, starts the activity through start(), then calls bridge methods or the
 * download listener as the page would. Results come from the last broadcast's code, the WebView's
 * last loaded URL, the toast and DownloadManager requests, and the tracking requests the server
 * records.
 */
package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.model.AdInfo;
import com.cysarel.util.StorageManager;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayableADActivityTest {

  private final TestServer server = new TestServer();
  private final Application app = RuntimeEnvironment.getApplication();
  private PlayableADActivity activity;

  public PlayableADActivityTest() throws Exception {
  }

  @After public void tearDown() {
    server.close();
  }

  /**
   * A null startLocalPath makes the online ad URL the first page. type is passed straight to
   * setType; the tests use "builtin_system" and "external" to get the two click paths. Each
   * tracking list gets its own /track/ path, so server.request can wait for each ping separately.
   */
  private AdInfo adInfo(String startLocalPath, String type) {
    AdInfo info = new AdInfo();
    info.setUrl(server.base + "pages/ad.html");
    info.setStartLocalPath(startLocalPath);
    info.setEndUrl(server.base + "pages/landing.html");
    info.setEndLocalPath("/cache/end.html");
    info.setClickUrl(server.base + "click");
    info.setType(type);
    info.setAppName("game.apk");
    info.addStartTrackUrl(server.base + "track/start");
    info.addEndTrackUrl(server.base + "track/end");
    info.addLoadEndTrackUrl(server.base + "track/loadend");
    info.addCloseTrackUrl(server.base + "track/close");
    info.addClickTrackUrl(server.base + "track/click");
    return info;
  }

  /** Starts the activity for info, checks the first page it loads, and shows it. */
  private WebView open(AdInfo info, String firstUrl) {
    // A plain host activity catches the real intent that start() builds, including the
    // "extra_parc" extra, and that intent is then passed to buildActivity.
    Activity host = Robolectric.setupActivity(Activity.class);
    PlayableADActivity.start(host, info);
    Intent intent = shadowOf(host).getNextStartedActivity();
    ActivityController<PlayableADActivity> controller =
        Robolectric.buildActivity(PlayableADActivity.class, intent).create();
    activity = controller.get();
    WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content))
        .getChildAt(0);
    // Checked after create but before resume, because onResume loads a javascript: URL that
    // becomes the last loaded URL.
    assertEquals(firstUrl, shadowOf(webView).getLastLoadedUrl());
    controller.start().resume().visible();
    return webView;
  }


  /**
   * The default of -100 matches no real code, so a broadcast without "code" fails the assertions.
   */
  private int lastCode() {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    Intent last = sent.get(sent.size() - 1);
    assertEquals("com.cysarel.PlayableADActivity", last.getAction());
    return last.getIntExtra("code", -100);
  }

  @Test public void playsCachedAdAndRelaysBridgeCalls() throws Exception {
    WebView webView = open(adInfo("/cache/start.html", null), "file:///cache/start.html");
    // Back is consumed even when there is no history. After canGoBack is set to true, a volume key
    // must still not trigger goBack.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    shadowOf(webView).setCanGoBack(true);
    activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals(0, shadowOf(webView).getGoBackInvocations());

    TestServer.callBridge(webView, "mediationStart");
    assertEquals(3, lastCode());
    server.request("/track/start");

    TestServer.callBridge(webView, "mediationEnd");
    assertEquals("file:///cache/end.html", shadowOf(webView).getLastLoadedUrl());
    server.request("/track/end");
    server.request("/track/loadend");

    // MediapageClose must send code 0, finish the activity and send the close ping.
    TestServer.callBridge(webView, "MediapageClose");
    assertEquals(0, lastCode());
    assertTrue(activity.isFinishing());
    server.request("/track/close");
  }

  @Test public void clickOpensTargetInWebViewOrBrowser() throws Exception {
    WebView webView = open(adInfo(null, "builtin_system"), server.base + "pages/ad.html");
    TestServer.callBridge(webView, "MediapageClick");
    assertEquals(server.base + "click", shadowOf(webView).getLastLoadedUrl());
    assertEquals(2, lastCode());

    // A second activity is opened with type "external". The click then starts ACTION_VIEW for the
    // click URL instead of loading it in the WebView.
    webView = open(adInfo(null, "external"), server.base + "pages/ad.html");
    TestServer.callBridge(webView, "MediapageClick");
    Intent view = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(server.base + "click", view.getDataString());
  }

  @Test public void downloadFromPageIsEnqueuedOrReportsError() throws Exception {
    WebView webView = open(adInfo(null, null), server.base + "pages/ad.html");
    shadowOf(webView).getDownloadListener()
        .onDownloadStart(server.base + "app.apk", "agent", "", "application/octet-stream", 10);
    DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = shadowOf(dm).getRequest(0);
    // The destination ends with the app name from adInfo, and the toast joins the download_app
    // string with that name.
    assertTrue(shadowOf(request).getDestination().toString().endsWith("/game.apk"));
    assertEquals("Downloading game.apk", ShadowToast.getTextOfLatestToast());
    server.request("/track/click");

    String root = app.getFilesDir().getPath();
    // Pointing StorageManager at an unusable directory is meant to leave no cache dir. The second
    // download must then report code 4 and add no request, and finally restores the files dir.
    StorageManager.getInstance("/proc/no-such-dir");
    try {
      shadowOf(webView).getDownloadListener()
          .onDownloadStart(server.base + "app.apk", "agent", "", "application/octet-stream", 10);
      assertEquals(4, lastCode());
      assertEquals(1, shadowOf(dm).getRequestCount());
    } finally {
      StorageManager.getInstance(root);
    }
  }
}
