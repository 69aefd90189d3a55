/*
 * End-to-end Robolectric tests for rewarded and interstitial playable ads. They cover preloading
 * by unit ID or from a JSON answer, request parameters, retry after no ad, and presenting in
 * PlayableADActivity. Presentation is driven by calling the page bridge through
 * TestServer.callBridge and by clicking the close button and dialogs. Results are checked against
 * listener events and the tracking pings the server saw. GDPR consent, auto-permission and
 * dispatcher auto-load flags are static, so tearDown resets them after each test.
 */
package com.cysarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.cysarel.entity.AdPayload;
import com.cysarel.entity.AdRecordStore;
import com.cysarel.entity.GDPRStatus;
import com.cysarel.presenter.PlayableADActivity;
import com.cysarel.util.BackoffPolicy;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class V2AdTest {

  private final TestServer server = new TestServer();
  private final Activity host = Robolectric.setupActivity(Activity.class);
  private final CysaRel cysaRel = CysaRel.init(host, "app-1");
  private final List<String> events = new CopyOnWriteArrayList<>();
  /**
   * Set by open(), then used by root() and the finishing checks on the current presenter.
   */
  private ActivityController<PlayableADActivity> controller;

  public V2AdTest() throws Exception {
  }

  @After public void tearDown() {
    server.close();
    CysaRelSettings.setGDPRConsent(null);
    CysaRelSettings.enableAutoRequestPermissions(false);
    CysaRelDispatcher.getInstance().setAutoLoad(false);
    CysaRelDispatcher.getInstance().setInterstitialAutoLoad(false);
  }

  /** Records preload and present callbacks in events. */
  private class Listener extends SimplePlayLoadingListener implements PlayPreloadingListener {
    @Override public void onLoadFinished() { events.add("loaded"); }
    @Override public void onLoadFailed(int code, String msg) { events.add("failed " + code + " " + msg); }
    @Override public void onVideoStart() { events.add("start"); }
    @Override public void onVideoFinished() { events.add("finished"); }
    @Override public void cysaRelIncentive() { events.add("reward"); }
    @Override public void onAdsError(int code, String msg) { events.add("error " + code); }
  }

  private long count(String prefix) {
    return server.requests.stream().filter(r -> r.startsWith(prefix)).count();
  }

  private void awaitEvent(String event) {
    TestServer.await(() -> events.contains(event));
  }

  /** Takes the presenter the host started, shows it and returns its WebView. */
  private WebView open() {
    // setup() takes the presenter through create, start and resume, so its views exist before they
    // are read.
    controller = Robolectric.buildActivity(PlayableADActivity.class,
        shadowOf(host).getNextStartedActivity()).setup();
    return (WebView) root().getChildAt(0);
  }

  private ViewGroup root() {
    // The presenter's root layout: child 0 is the WebView and child 2 is the close button.
    return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
  }


  @Test public void preloadsRewardedAdWithSettings() {
    CysaRelSettings.setGDPRConsent(GDPRStatus.CONSENT);
    CysaRelSettings.enableAutoRequestPermissions(true);
    cysaRel.setChannelId("ch-1");
    Listener listener = new Listener();
    cysaRel.requestCysaRel("unit-r", listener);
    // A second request for a unit that is still loading sends no second ad request; the count
    // below stays at 1.
    cysaRel.requestCysaRel("unit-r", listener);
    awaitEvent("loaded");
    String request = server.request("/v2/ad.json?");
    // os_version= checks only that the parameter is sent, not its value.
    for (String param : Arrays.asList("app_id=app-1", "ad_unit_id=unit-r", "ad_type=reward_video",
        "source=user", "channel_id=ch-1", "gdpr_consent=CONSENT", "os_version=")) {
      assertTrue(param, request.contains(param));
    }
    assertEquals(1, count("/v2/ad.json"));
    // With auto permission requests on and an Activity host, the missing READ_PHONE_STATE
    // permission is asked for.
    assertTrue(Arrays.asList(shadowOf(host).getLastRequestedPermission().requestedPermissions)
        .contains(Manifest.permission.READ_PHONE_STATE));

    AdPayload payload = AdRecordStore.getInstance().findReady("unit-r").getPayload();
    // A ready record has both the ad page and the end card cached as local files.
    assertTrue(new File(payload.getLocalAdPath()).exists());
    assertTrue(new File(payload.getLocalEndCardPath()).exists());
    assertTrue(cysaRel.canPresentAd("unit-r"));

    // Requesting a unit that is already ready reports loaded again at once, giving two loaded
    // events in all.
    cysaRel.requestCysaRel("unit-r", listener);
    assertEquals(Arrays.asList("loaded", "loaded"), events);
  }

  @Test public void noAdRetriesAfterNoAdDelayAndErrorsCarryTheirCode() {
    server.answer("/v2/ad.json", 200, "{}");
    cysaRel.requestCysaRel("unit-n", new Listener());
    awaitEvent("failed 2004 PRELOAD_NO_AD");
    assertFalse(cysaRel.canPresentAd("unit-n"));
    assertEquals(1, count("/v2/ad.json"));
    // Idles for exactly the 60000 ms no-ad wait, after which a second request for unit-n goes out.
    shadowOf(Looper.getMainLooper()).idleFor(
        Duration.ofMillis(BackoffPolicy.getInstance(null).getNoAdDelay()));
    TestServer.await(() -> count("/v2/ad.json") == 2);

    server.answer("/bad/", 400, "");
    // A 400 answer maps to 1003 REQUEST_PARAMS_ERROR, unlike the 500 that other tests map to 1002.
    System.setProperty("cysarel.server", server.base + "bad/");
    cysaRel.requestCysaRel("unit-e", new Listener());
    awaitEvent("failed 1003 REQUEST_PARAMS_ERROR");
    // Nothing is expected to listen on port 1 of the loopback, so the connection fails and the
    // load reports 6 NETWORK_ERROR.
    System.setProperty("cysarel.server", "http://127.0.0.1:1/");
    cysaRel.requestCysaRel("unit-e", new Listener());
    awaitEvent("failed 6 NETWORK_ERROR");
  }

  @Test public void presentsRewardedAdThroughTheBridge() throws Exception {
    Listener listener = new Listener();
    cysaRel.requestCysaRel("unit-p", listener);
    awaitEvent("loaded");
    ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm.getActiveNetworkInfo();
    // With no active network, present fails with error 6 and starts no presenter. The network is
    // restored right after.
    shadowOf(cm).setActiveNetworkInfo(null);
    cysaRel.presentPlayableAD("unit-p", listener);
    shadowOf(cm).setActiveNetworkInfo(network);
    // A unit that was never loaded fails with 3001.
    cysaRel.presentPlayableAD("unit-none", new Listener());
    assertEquals(Arrays.asList("loaded", "error 6", "error 3001"), events);
    events.clear();

    // Auto-load makes a new ad request for the unit after it is presented, which the later count
    // of two ad requests checks.
    cysaRel.setAutoLoadAd(true);
    cysaRel.presentPlayableAD("unit-p", listener);
    WebView webView = open();
    String adPage = "file://" + AdRecordStore.getInstance().findById("unit-p").getPayload().getLocalAdPath();
    assertEquals(adPage, shadowOf(webView).getLastLoadedUrl());
    // replay_num=0 marks the first play; the replay below sends 1.
    server.request("/track/show?replay_num=0");

    // the close button shows after the payload's 5 s countdown
    shadowOf(webView).getWebViewClient().onPageFinished(webView, adPage);
    // Answers the script the SDK evaluated after the page finished, reporting the page's
    // orientation.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"orientation\":\"PORTRAIT\"}");
    View closeButton = root().getChildAt(2);
    // At 4 s the close button is still gone; the fifth second reveals it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    assertEquals(View.GONE, closeButton.getVisibility());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.VISIBLE, closeButton.getVisibility());

    TestServer.callBridge(webView, "mediationStart");
    closeButton.performClick();
    // Once play has started, the close button first asks through an exit dialog.
    Dialog exit = ShadowDialog.getLatestDialog();
    assertTrue(exit.isShowing());
    // button2, the negative choice, dismisses the dialog and resumes the page's background music
    // through a javascript: URL.
    exit.findViewById(android.R.id.button2).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(exit.isShowing());
    assertEquals("javascript:$('#bgMusicPlayer').get(0).play()", shadowOf(webView).getLastLoadedUrl());

    // Replay reloads the local ad page and counts as play 1.
    TestServer.callBridge(webView, "landingPageReplay");
    assertEquals(adPage, shadowOf(webView).getLastLoadedUrl());
    server.request("/track/show?replay_num=1");
    TestServer.callBridge(webView, "mediationEnd");
    // Ending the play swaps to the cached end card and pings video_end and end_card_show with the
    // same replay number.
    assertEquals("file://" + AdRecordStore.getInstance().findById("unit-p").getPayload().getLocalEndCardPath(),
        shadowOf(webView).getLastLoadedUrl());
    server.request("/track/video_end?replay_num=1");
    String endCardShow = server.request("/track/end_card_show?");
    assertTrue(endCardShow.contains("landing_page=rigid") && endCardShow.contains("replay_num=1"));

    shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
      @Override public void proceed() { events.add("proceed"); }
    }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d")));
    // The SSL error raises an alert dialog, which the next line answers with button1.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.button1).performClick();

    TestServer.callBridge(webView, "closeWebView");
    // Closing after the end gives start, finished and reward, in that order, and finishes the
    // presenter.
    assertEquals(Arrays.asList("start", "finished", "reward"), events);
    assertTrue(controller.get().isFinishing());
    server.request("/track/close?replay_num=1");
    // Two ad requests: the preload and the auto-load after presenting.
    assertEquals(2, count("/v2/ad.json?"));
    cysaRel.destroy();
    // The auto-loaded ad still becomes ready after destroy, yet it adds no event; the list still
    // holds three.
    TestServer.await(() -> cysaRel.canPresentAd("unit-p"));
    assertEquals(3, events.size());
  }

  @Test public void presentsAdFromJsonAnswer() throws Exception {
    String answer = new String(Files.readAllBytes(Paths.get("../stubs/ad-server/v2/ad.json")), "UTF-8")
        .replace("{{server}}", server.base);
    JSONObject json = new JSONObject(answer);
    json.getJSONObject("ad").put("ad_unit_id", "unit-j");
    Listener listener = new Listener();
    // Preloads straight from a JSON answer, with the unit ID overridden to unit-j.
    cysaRel.requestCysaRel(json, listener);
    awaitEvent("loaded");
    assertTrue(cysaRel.canPresentAd("unit-j"));

    // closed before the end: the exit dialog's confirm closes without reward
    cysaRel.presentPlayableAD("unit-j", listener);
    WebView webView = open();
    TestServer.callBridge(webView, "mediationStart");
    root().getChildAt(2).performClick();
    // button1, the positive choice, closes before the end, so there is no finished event and no
    // reward.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    assertTrue(controller.get().isFinishing());
    server.request("/track/close?");
    assertEquals(Arrays.asList("loaded", "start"), events);
    // Without auto-load, the shown ad is used up and the unit can no longer be presented.
    assertFalse(cysaRel.canPresentAd("unit-j"));

    cysaRel.requestCysaRel(new JSONObject("{}"), listener);
    // An answer without an ad fails with 2004 at once, as the third event.
    assertEquals("failed 2004 PRELOAD_NO_AD", events.get(2));
  }

  @Test public void interstitialHasItsOwnTypeAutoLoadAndListeners() throws Exception {
    PlayableInterstitial interstitial = PlayableInterstitial.init(host, "app-1");
    interstitial.setChannelId("ch-i");
    interstitial.setAutoload(true);
    Listener listener = new Listener();
    interstitial.requestCysaRel("unit-i", listener);
    awaitEvent("loaded");
    String request = server.request("/v2/ad.json?");
    // The interstitial sends its own ad type and its own channel ID.
    assertTrue(request.contains("ad_type=interstitial") && request.contains("channel_id=ch-i"));
    assertTrue(interstitial.canPresentAd("unit-i"));

    interstitial.presentPlayableAd("unit-i", listener);
    WebView webView = open();
    // A video load failure reported by the page finishes the presenter and reports error -1 to the
    // present listener.
    TestServer.callBridge(webView, "videoDidFailLoading");
    assertTrue(controller.get().isFinishing());
    server.request("/track/video_error");
    // Takes the presenter through pause, stop and destroy so its teardown runs before the
    // interstitial is destroyed.
    controller.pause().stop().destroy();
    interstitial.destroy();
    // Auto-load makes the unit ready again; that reload is the second ad request counted below.
    TestServer.await(() -> interstitial.canPresentAd("unit-i"));
    assertEquals(2, count("/v2/ad.json?"));
    assertEquals(Arrays.asList("loaded", "error -1"), events);
  }
}
