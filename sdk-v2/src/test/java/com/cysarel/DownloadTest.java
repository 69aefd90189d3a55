/*
 * Robolectric tests for the install button of a presented playable ad. Each test loads the sample
 * ad answer with chosen download fields, opens the presenter activity, and calls the page bridge's
 * install method by reflection. The tests then check the DownloadManager request, tracking pings,
 * the install and market intents, and failure toasts.
 */
package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cysarel.presenter.PlayableADActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

  private final TestServer server = new TestServer();
  private final Activity host = Robolectric.setupActivity(Activity.class);
  private final CysaRel cysaRel = CysaRel.init(host, "app-1");
  private final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Robolectric's shadow of this service records each enqueued request, so tests can read its URI
   * and set its status.
   */
  private final DownloadManager dm = host.getSystemService(DownloadManager.class);

  public DownloadTest() throws Exception {
  }

  @After public void tearDown() {
    server.close();
  }

  /** Loads the sample answer with these download fields under unit (the record store outlives a test:
   *  units of their own), presents it and taps install. */
  private Object presentAndInstall(String unit, boolean direct, String downloadUrl) throws Exception {
    JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("../stubs/ad-server/v2/ad.json")),
        "UTF-8").replace("{{server}}", server.base));
    // ad_unit_id keys the record. download_directly chooses DownloadManager over the market link,
    // and download_url is what gets enqueued.
    json.getJSONObject("ad").put("ad_unit_id", unit).put("download_directly", direct).put("download_url", downloadUrl);
    cysaRel.requestCysaRel(json, new PlayPreloadingListener() {
      @Override public void onLoadFinished() { events.add("loaded " + unit); }
      @Override public void onLoadFailed(int code, String msg) { events.add("failed " + code); }
    });
    TestServer.await(() -> events.contains("loaded " + unit));
    // Drops the load event so later assertions see only what presenting and installing produce.
    events.clear();
    cysaRel.presentPlayableAD(unit, new SimplePlayLoadingListener() {
      @Override public void onAdsError(int code, String msg) { events.add("error " + code); }
    });
    // The SDK starts the presenter as an intent on the host. Building the activity from that
    // intent and running setup shows it.
    ViewGroup root = Robolectric.buildActivity(PlayableADActivity.class, shadowOf(host).getNextStartedActivity())
        .setup().get().findViewById(android.R.id.content);
    // The WebView is the first child of the first child of the content view.
    WebView webView = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    // The page calls into the SDK through the JavaScript interface registered as CysaRel.
    Object bridge = shadowOf(webView).getJavascriptInterface("CysaRel");
    tap(bridge, "goInstallApp");
    return bridge;
  }

  private void tap(Object bridge, String method) throws Exception {
    Method m = bridge.getClass().getMethod(method);
    // setAccessible lets the call through even when the bridge class itself is not public.
    m.setAccessible(true);
    m.invoke(bridge);
    // Runs the work the bridge posted to the main looper, so its effects show before the caller
    // asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void directDownloadGoesToDownloadManager() throws Exception {
    presentAndInstall("dl-d", true, server.base + "v2/game.apk");
    // Both pings carry replay_num=0, the first play of the ad.
    server.request("/track/click?replay_num=0");
    assertEquals(Uri.parse(server.base + "v2/game.apk"), shadowOf(shadowOf(dm).getRequest(0)).getUri());
    server.request("/track/download_start?replay_num=0");
    // the install-clicked status reaches no host callback (and is no present error)
    assertEquals(Collections.emptyList(), events);
    assertNull(ShadowToast.getTextOfLatestToast());

    // DownloadManager takes http(s) only
    presentAndInstall("dl-f", true, "ftp://127.0.0.1/game.apk");
    // The ftp URL is refused. A toast shows, and the request count stays at the one left by the
    // first install.
    assertEquals("Download app failed", ShadowToast.getTextOfLatestToast());
    assertEquals(1, shadowOf(dm).getRequestCount());
  }

  @Test public void finishedDownloadIsInstalled() throws Exception {
    presentAndInstall("dl-i", true, server.base + "v2/game.apk");
    // Marking request 0 successful lets the completion handling find a finished download.
    shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
    host.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
    server.request("/track/download_finish");
    Intent install = shadowOf(host).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("application/vnd.android.package-archive", install.getType());
    // the system's Uri for download 0 (ShadowDownloadManager answers the status query)
    assertEquals(Uri.parse("content://downloads/all_downloads/0"), install.getData());

    // ID 7 was never enqueued, so its completion broadcast must start no install.
    host.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(host).getNextStartedActivity());
  }

  @Test public void marketUrlIsOpened() throws Exception {
    Object bridge = presentAndInstall("dl-m", false, server.base + "v2/game.apk");
    Intent market = shadowOf(host).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, market.getAction());
    // With download_directly false, the market link from the answer opens instead and nothing is
    // enqueued.
    assertEquals(Uri.parse("market://details?id=com.example.game"), market.getData());
    assertEquals(0, shadowOf(dm).getRequestCount());

    // no app handles market:// links
    shadowOf(host.getApplication()).checkActivities(true);
    // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
    // this tap reaches the failure toast.
    tap(bridge, "MediapageClick");
    assertEquals("Open App Market failed", ShadowToast.getTextOfLatestToast());
  }
}
