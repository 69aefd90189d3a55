/*
 * Robolectric tests drive the CysaRel SDK end to end against a local TestServer. They cover
 * preloading and page caching, error reporting, preview by id, presenting the ad and reacting to
 * bridge calls, the download-and-install flow, and teardown. Every listener callback is recorded
 * as a string in calls, and tests wait on those strings because the work finishes on other
 * threads. tearDown destroys the SDK, which clears its singleton, so the next test's field
 * initializers build a new instance.
 */
package com.cysarel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.utils.AdManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CysaRelTest {

    /**
     * MIME type the shadow reports for every download and the type the download listener is given.
     */
    static final String APK = "application/vnd.android.package-archive";

    // Robolectric's download cursor has no media type column, and a removed download no file
    @Implements(DownloadManager.class)
    public static class DownloadShadow extends ShadowDownloadManager {
        @Implementation protected String getMimeTypeForDownloadedFile(long id) {
            return APK;
        }
        @Implementation protected Uri getUriForDownloadedFile(long id) {
            return Uri.parse("content://downloads/all_downloads/" + id);
        }
    }

    private final TestServer server = new TestServer();
    /**
     * A plain Activity set up by Robolectric plays the host app: SDK init, activity starts and
     * broadcasts all go through it.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Thread-safe list, because await polls it while SDK callbacks append to it.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Listener listener = new Listener();
    private final ConnectivityManager cm = host.getSystemService(ConnectivityManager.class);
    private final CysaRel sdk = CysaRel.init(host, "app1", "key1");
    private PlayableADActivity activity;

    public CysaRelTest() throws Exception {
        // Downloads need mounted external storage, and downloadAndInstall later unmounts it to
        // force a download error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After public void tearDown() {
        // A test may already have destroyed the SDK, which leaves getInstance null.
        if (CysaRel.getInstance() != null) {
            CysaRel.getInstance().onDestroy();
        }
        server.close();
    }

    /**
     * Records each callback as a string: a fixed word for events and code plus message for
     * failures, for example 6 network error.
     */
    class Listener implements PlayPreloadingListener, PlayLoadingListener {
        public void onLoadFinished() { calls.add("finished"); }
        public void onLoadFailed(int code, String msg) { calls.add(code + " " + msg); }
        public void onVideoStart() { calls.add("start"); }
        public void onVideoFinished() { calls.add("end"); }
        public void cysaRelIncentive() { calls.add("reward"); }
        public void onAdsError(int code, String msg) { calls.add(code + " " + msg); }
    }

    /**
     * Waits until the named call has been recorded, using TestServer's polling helper.
     */
    private void await(String call) {
        TestServer.await(() -> calls.contains(call));
    }

    /**
     * Requests an ad and waits for onLoadFinished, after which both cached pages must make the ad
     * presentable.
     */
    private void preload() {
        sdk.requestCysaRel(listener);
        await("finished");
        assertTrue(sdk.canPresentAd());
    }

    /** Presents the ad: the activity opens on the cached video page. */
    private WebView present() {
        sdk.presentPlayableAD(host, listener);
        // The SDK starts PlayableADActivity through the host, so the started intent is taken from
        // the host's shadow and used to build the activity.
        ActivityController<PlayableADActivity> controller = Robolectric.buildActivity(
                PlayableADActivity.class, shadowOf(host).getNextStartedActivity()).create();
        activity = controller.get();
        // The first child of the content view is taken to be the ad WebView.
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page must load from the local cache directory, not from the server.
        assertTrue(url, url.startsWith("file://" + AdManager.getInstance().getStoragePath()));
        controller.start().resume().visible();
        return web;
    }


    @Test public void preloadRequestsAdAndCachesPages() {
        preload();
        // The recorded ad request must carry app_id and app_key next to each other, and os_version
        // before device_model, matching RequestParams' insertion order.
        String request = server.request("/v1/ad?");
        assertTrue(request, request.matches(".*app_id=app1&app_key=key1&.*os_version=.*device_model=.*"));
        // Two .html files are expected: the cached video page and the cached landing page.
        assertEquals(2, new File(AdManager.getInstance().getStoragePath()).list((d, n) -> n.endsWith(".html")).length);
        // Exactly one callback, so no error was reported alongside the success.
        assertEquals(List.of("finished"), calls);
    }

    @Test public void preloadReportsErrors() {
        // Each step makes one server path fail and expects the matching string. A page cache miss
        // gives -1 with the cache message, an ad request error gives the HTTP status and reason,
        // and no network gives 6 network error.
        server.answer("/pages/ad.html", 404, "");
        sdk.requestCysaRel(listener);
        await("-1 cache play page failed");

        server.answer("/v1/ad", 500, "");
        sdk.requestCysaRel(listener);
        await("500 Internal Server Error");

        // Removing the active network makes the availability check fail before any request is
        // sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        sdk.requestCysaRel(listener);
        await("6 network error");
    }

    @Test public void preloadCachesResourcesButNotLinks() throws Exception {
        // The landing page references a stylesheet and a script through the same resource URL, and
        // also links to a store page that must stay as written and never be fetched.
        String store = server.base + "store/ember-quest.html";
        server.answer("/pages/landing.html", 200, "<link rel=\"stylesheet\" href=\"" + server.base
                + "pages/style.css\"><script src=\"" + server.base + "pages/style.css\"></script>"
                + "<a href=\"" + store + "\">Get it</a>");
        server.answer("/store/", 404, "");
        preload();
        File dir = new File(AdManager.getInstance().getStoragePath());
        // Cached file names are the hex hashCode of the page's absolute URL followed by .html.
        File landing = new File(dir, Integer.toHexString((server.base + "pages/landing.html").hashCode()) + ".html");
        String html = new String(Files.readAllBytes(landing.toPath()), "UTF-8");
        assertTrue(html, html.contains("<a href=\"" + store + "\">"));
        // The resource URL no longer appears, so both references were rewritten away from the
        // server address.
        assertFalse(html, html.contains(server.base + "pages/style.css"));
        assertFalse(server.requests.toString(), server.requests.contains("/store/ember-quest.html"));
    }

    /**
     * The deprecated id overload fetches the ad from the previewer path. A 500 there surfaces as
     * the generic 6 network error rather than the HTTP status.
     */
    @Test public void previewById() {
        sdk.requestCysaRel("1001", listener);
        await("finished");
        server.request("/previewer/android/ad/1001");
        assertTrue(sdk.canPresentAd());

        server.answer("/previewer/", 500, "");
        sdk.requestCysaRel("1001", listener);
        await("6 network error");
    }

    @Test public void presentPlaysAdAndRewards() throws Exception {
        // Before any preload, presenting reports 204. After a preload, losing the network reports
        // -1 before any activity starts.
        sdk.presentPlayableAD(host, listener);
        await("204 no ad");
        preload();
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        sdk.presentPlayableAD(host, listener);
        await("-1 network error");
        shadowOf(cm).setActiveNetworkInfo(network);

        WebView web = present();
        // With back navigation possible, a volume key must still not be treated as back.
        shadowOf(web).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        // callBridge invokes the page's bridge method: mediationStart must produce onVideoStart
        // and a video_start tracking hit.
        TestServer.callBridge(web, "mediationStart");
        await("start");
        server.request("/track/video_start");

        TestServer.callBridge(web, "mediationEnd");
        await("end");
        // After mediationEnd the WebView loads a cached end page from disk, and its content is
        // checked directly from the file.
        String page = shadowOf(web).getLastLoadedUrl().substring("file://".length());
        assertTrue(new String(Files.readAllBytes(Paths.get(page)), "UTF-8").contains("Sample end page"));
        server.request("/track/landing_page");

        TestServer.callBridge(web, "MediapageClick");
        // A click opens the landing page's server address in a separate activity.
        assertEquals(server.base + "pages/landing.html", shadowOf(activity).getNextStartedActivity().getDataString());

        // Closing grants the reward, consumes the ad so it can no longer be presented, finishes
        // the activity and reports close.
        TestServer.callBridge(web, "MediapageClose");
        await("reward");
        assertFalse(sdk.canPresentAd());
        assertTrue(activity.isFinishing());
        server.request("/track/close");
    }

    /**
     * Uses the shadow above so the completed download has a MIME type and a URI.
     */
    @Config(shadows = DownloadShadow.class)
    @Test public void downloadAndInstall() throws Exception {
        preload();
        DownloadListener download = shadowOf(present()).getDownloadListener();
        String apk = server.base + "game.apk";
        // Starting a download enqueues a DownloadManager request saved as sample-game.apk, shows a
        // toast and reports download_start.
        download.onDownloadStart(apk, "", "", APK, 10);
        DownloadManager dm = host.getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/sample-game.apk"));
        assertEquals("downloading sample-game.apk", ShadowToast.getTextOfLatestToast());
        server.request("/track/download_start");

        // With storage unmounted, a second download fails with code 4 and enqueues nothing, so the
        // request count stays at 1.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download.onDownloadStart(apk, "", "", APK, 10);
        await("4 download error");
        assertEquals(1, shadowOf(dm).getRequestCount());

        // Registers a launcher activity for the game package so that its launch intent can
        // resolve.
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(game, launcher);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        host.sendBroadcast(added);  // no ad download waits for it: not launched
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());

        // Marking request 0 successful and broadcasting completion opens the installer for the
        // shadow's URI and records the id as awaited.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
        host.sendBroadcast(complete);
        server.request("/track/download_complete");
        Intent install = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://downloads/all_downloads/0", install.getDataString());

        // The package install now removes the awaited download, reports install and launches the
        // game.
        host.sendBroadcast(added);
        server.request("/track/install");
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals(game, shadowOf(host).getNextStartedActivity().getComponent());

        host.sendBroadcast(complete);  // then an app without a launcher activity is installed
        shadowOf(Looper.getMainLooper()).idle();
        Intent none = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.none"));
        // The receiver is invoked directly: the package has no launch intent, so nothing may start
        // and nothing may throw.
        shadowOf(host.getApplication()).getReceiversForIntent(none).get(0).onReceive(host, none);
    }

    @Test public void onDestroyUnregistersAndClearsInstance() {
        // While the SDK lives, exactly one non-exported receiver must match the result action.
        // After onDestroy none may match and the singleton must be cleared.
        Intent status = new Intent("com.cysarel.PlayableADActivity");
        assertEquals(1, shadowOf(host.getApplication()).getReceiversForIntent(status).size());
        assertTrue(shadowOf(host.getApplication()).getRegisteredReceivers().stream().anyMatch(r ->
                r.intentFilter.hasAction(status.getAction()) && r.flags == Context.RECEIVER_NOT_EXPORTED));
        sdk.onDestroy();
        assertTrue(shadowOf(host.getApplication()).getReceiversForIntent(status).isEmpty());
        assertNull(CysaRel.getInstance());
    }
}
