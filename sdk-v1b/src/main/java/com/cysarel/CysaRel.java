/*
 * Singleton entry point of the ad SDK. requestCysaRel fetches an ad on a background executor and
 * parses it. It then resolves and caches the ad's video and landing pages, and reports each result
 * as an intent posted to AdsReceiver on the main thread, which forwards it to the listeners.
 * presentPlayableAD opens PlayableADActivity for the current ad. The same receiver watches
 * download completion to open the installer, and watches package installs to launch the downloaded
 * app. The ad and both listeners are shared fields overwritten by each call, so callbacks go to
 * whichever listener was set last.
 */
package com.cysarel;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cysarel.activity.PlayableADActivity;
import com.cysarel.model.AdInfo;
import com.cysarel.request.AdInfoParser;
import com.cysarel.request.DeviceUtils;
import com.cysarel.request.EventReporter;
import com.cysarel.request.Logger;
import com.cysarel.request.PageLoader;
import com.cysarel.request.PageRequest;
import com.cysarel.request.RequestParams;
import com.cysarel.request.SessionManager;
import com.cysarel.request.UrlLoader;
import com.cysarel.request.task.PageRequestTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class CysaRel {

    private static CysaRel instance;
    private Context context;
    private String secretKey;
    private String appId;
    /**
     * The ad currently loaded. Each successful request replaces it, and the page callbacks,
     * canPresentAd, presentPlayableAD and the receiver all read it.
     */
    private AdInfo adInfo;
    private AdRequestCallback requestCallback;
    private PlayPreloadingListener preloadingListener;
    private PlayLoadingListener loadingListener;
    private PageRequest videoPageRequest;
    private PageRequest landingPageRequest;
    private AdsReceiver receiver;
    /**
     * Ids of finished downloads whose installer was opened. A later package install removes them
     * from DownloadManager and empties the list.
     */
    private ArrayList<Long> downloadIds;
    /**
     * All result delivery is posted here so that listeners run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores the local path and reports -1 when it is empty, that is when caching failed. Code 5
     * (loaded) is sent only once both pages are cached. For example, if the video page finishes
     * first while the landing path is still empty, nothing is sent; the landing callback then sees
     * both paths and sends 5.
     */
    private PageLoader.PageCallback videoPageCallback = new PageLoader.PageCallback() {
        @Override
        public void onPageLoaded(String localHtmlPath) {
            adInfo.setLocalVideoPagePath(localHtmlPath);
            if (TextUtils.isEmpty(localHtmlPath)) {
                sendResultBroadcast(-1, context.getString(R.string.cache_play_page_failed));
            }
            if (canPresentAd()) {
                sendResultBroadcast(5, "");
            }
        }
    };

    /**
     * Mirrors the video callback for the landing page, so whichever page finishes second triggers
     * onLoadFinished.
     */
    private PageLoader.PageCallback landingPageCallback = new PageLoader.PageCallback() {
        @Override
        public void onPageLoaded(String localHtmlPath) {
            adInfo.setLocalLandingPagePath(localHtmlPath);
            if (TextUtils.isEmpty(localHtmlPath)) {
                sendResultBroadcast(-1, context.getString(R.string.cache_landing_page_failed));
            }
            if (canPresentAd()) {
                sendResultBroadcast(5, "");
            }
        }
    };

    public static CysaRel getInstance() {
        return instance;
    }

    /**
     * The instance is created only on the first call. Later calls just replace appId and secretKey
     * on the existing instance, which keeps its first context and receiver registrations.
     */
    public static synchronized CysaRel init(Context context, String appId, String secretKey) {
        if (instance == null) {
            instance = new CysaRel(context, appId, secretKey);
        }
        instance.appId = appId;
        instance.secretKey = secretKey;
        return instance;
    }

    /**
     * Registers one receiver for package-added broadcasts and for download completion. The package
     * data scheme is needed for package-added intents to match. onDestroy's single unregister then
     * removes both registrations.
     */
    private CysaRel(Context context, String appId, String secretKey) {
        this.context = context;
        this.secretKey = secretKey;
        this.appId = appId;
        receiver = new AdsReceiver();
        downloadIds = new ArrayList<>();
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        context.registerReceiver(receiver, packageFilter);
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(receiver, downloadFilter);
        // On success the response becomes a new AdInfo marked unrewarded, and caching of both
        // pages starts. On failure the code and message go straight to the current preloading
        // listener.
        requestCallback = new AdRequestCallback() {
            @Override
            public void onRequestFailed(int errorCode, String errorMsg) {
                preloadingListener.onLoadFailed(errorCode, errorMsg);
            }

            @Override
            public void onRequestSucceeded(String response) {
                adInfo = AdInfoParser.parse(response);
                adInfo.setRewarded(false);
                requestVideoPage();
                requestLandingPage();
            }
        };
    }

    /**
     * Redirects are resolved first so the cache request targets the final address. The PageRequest
     * is kept so that cancelPendingRequests can stop it.
     */
    private void requestVideoPage() {
        UrlLoader.load(adInfo.getVideoPageUrl(), new UrlLoader.UrlCallback() {
            @Override
            public void onUrlLoaded(String finalUrl) {
                videoPageRequest = new PageRequest(finalUrl);
                videoPageRequest.start(videoPageCallback);
            }
        });
    }

    private void requestLandingPage() {
        UrlLoader.load(adInfo.getLandingPageUrl(), new UrlLoader.UrlCallback() {
            @Override
            public void onUrlLoaded(String finalUrl) {
                landingPageRequest = new PageRequest(finalUrl);
                landingPageRequest.start(landingPageCallback);
            }
        });
    }

    public void requestCysaRel(PlayPreloadingListener listener) {
        preloadingListener = listener;
        if (context != null) {
            EventReporter.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Cancels page caching still running for the previous ad before a new ad is
                    // fetched.
                    cancelPendingRequests();
                    if (!DeviceUtils.isNetworkAvailable(context)) {
                        Logger.info("CysaRel", "没有网络连接");
                        // Code 6 reaches onLoadFailed through the receiver as 6 network error.
                        sendResultBroadcast(6, "network error");
                        return;
                    }
                    String url = RequestParams.buildRequestParams(context, appId, secretKey);
                    if (url == null) {
                        Logger.warn("CysaRel", "request param is null");
                        // This failure is reported directly on the executor thread, not through
                        // the receiver.
                        preloadingListener.onLoadFailed(-1, context.getString(R.string.request_param_is_null));
                        return;
                    }
                    new PageRequestTask(context, requestCallback).execute(url);
                }
            });
        } else {
            // Without a context the listener is told synchronously on the caller's thread.
            listener.onLoadFailed(-1, "not initial context");
        }
    }

    @Deprecated
    public void requestCysaRel(final String adId, PlayPreloadingListener listener) {
        preloadingListener = listener;
        if (context != null) {
            EventReporter.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    cancelPendingRequests();
                    try {
                        // The server base can be overridden through the cysarel.server system
                        // property, as for the standard request.
                        String requestUrl = System.getProperty("cysarel.server", "https://ad-engine.example/") + "previewer/ad/" + adId;
                        URL url = new URL(requestUrl);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("GET");
                        conn.setRequestProperty("user_agent", DeviceUtils.getUserAgent(context));
                        conn.setReadTimeout(8000);
                        conn.setConnectTimeout(8000);
                        conn.connect();
                        // The status is only logged. For an error status getInputStream throws,
                        // and the catch turns that into 6 network error.
                        int requestCodeNum = conn.getResponseCode();
                        Logger.warn("HttpHandler", "request code = " + requestCodeNum);
                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                        InputStream inStream = conn.getInputStream();
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        while ((len = inStream.read(buffer, 0, buffer.length)) != -1) {
                            outStream.write(buffer, 0, len);
                        }
                        String response = new String(outStream.toByteArray(), "UTF-8");
                        inStream.close();
                        conn.disconnect();
                        Log.d("CysaRel", "run: " + response);
                        // Only the three addresses are read from the response; optString gives an
                        // empty string for a missing key.
                        adInfo = new AdInfo();
                        JSONObject obj = new JSONObject(response);

                        adInfo.setVideoPageUrl(obj.optString("video_page_url"));
                        adInfo.setLandingPageUrl(obj.optString("landing_page_url"));
                        adInfo.setTargetUrl(obj.optString("target_url"));
                        Log.d("CysaRel", "run: " + adInfo.getVideoPageUrl());
                        // Page resolution and caching are started from the main thread.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                requestVideoPage();
                                requestLandingPage();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendResultBroadcast(6, "network error");
                    }
                }
            });
        } else {
            listener.onLoadFailed(-1, "not initial context");
        }
    }

    public void presentPlayableAD(Context context, PlayLoadingListener listener) {
        loadingListener = listener;
        // Checks run in order: no ad gives 204, then no network gives -1. Both are reported
        // synchronously to the listener, not through the receiver.
        if (adInfo == null) {
            listener.onAdsError(204, context.getString(R.string.no_ad));
            return;
        }
        if (!DeviceUtils.isNetworkAvailable(context)) {
            listener.onAdsError(-1, context.getString(R.string.network_error));
            return;
        }
        cancelPendingRequests();
        // Only the receiver's listener gets reward (0) and error (4) results, so it is set before
        // the activity can send them.
        receiver.setListener(listener);
        PlayableADActivity.start(context, adInfo);
    }

    private void cancelPendingRequests() {
        if (landingPageRequest != null) {
            landingPageRequest.cancel(true);
        }
        if (videoPageRequest != null) {
            videoPageRequest.cancel(true);
        }
    }

    public boolean canPresentAd() {
        // The ad can be shown only if it exists, has not expired, and both page copies have
        // non-empty local paths.
        return adInfo != null && !adInfo.isExpired()
                && !TextUtils.isEmpty(adInfo.getLocalVideoPagePath())
                && !TextUtils.isEmpty(adInfo.getLocalLandingPagePath());
    }

    /**
     * Codes the receiver understands: -1 and 6 are load failures, 5 loaded, 3 video start, 49
     * video end, 0 reward and 4 error. They travel as the code and msg extras.
     */
    private void sendResultBroadcast(int code, String msg) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.cysarel.PlayableADActivity");
        resultIntent.putExtra("code", code);
        resultIntent.putExtra("msg", msg);
        deliverResult(resultIntent);
    }

    /**
     * Hands the intent to the receiver directly on the main thread instead of broadcasting it, so
     * no registration is involved.
     */
    public void deliverResult(final Intent resultIntent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                receiver.onReceive(context, resultIntent);
            }
        });
    }

    public void onDestroy() {
        // Clears the singleton, so the next init builds a new instance with new registrations.
        context.unregisterReceiver(receiver);
        instance = null;
        SessionManager.getInstance().clear();
    }

    /**
     * Dispatches by intent action to the package-install, result and download-complete branches.
     * An intent carries one action, so at most one branch runs.
     */
    class AdsReceiver extends BroadcastReceiver {
        private PlayLoadingListener listener;

        public void setListener(PlayLoadingListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the intent has no code extra.
            int result = intent.getIntExtra("code", -1);
            // An app that an ad download waits for was installed: drop finished downloads and launch it
            if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, intent.getAction()) && !downloadIds.isEmpty()) {
                EventReporter.getInstance().report(adInfo.getPackageAddedReportUrl());
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (!(downloadIds == null || downloadIds.isEmpty())) {
                    for (Long id : downloadIds) {
                        downloadManager.remove(id);
                    }
                    downloadIds.clear();
                }
                PackageManager pm = CysaRel.this.context.getPackageManager();
                // Package-added data reads package:<name>, and the last colon-separated part is
                // the name; for example package:com.example.game gives com.example.game.
                String[] parts = intent.getDataString().split(":");
                String packageName = parts[parts.length - 1];
                if (!TextUtils.isEmpty(packageName)) {
                    Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                    // The app is launched only if it has a launch intent that resolves to an
                    // activity; otherwise nothing starts.
                    if (launchIntent != null && launchIntent.resolveActivity(pm) != null) {
                        CysaRel.this.context.startActivity(launchIntent);
                    }
                }
            }
            if (TextUtils.equals("com.cysarel.PlayableADActivity", intent.getAction())) {
                // Preload results go to preloadingListener and video events to loadingListener,
                // each taken from the most recent request or present call.
                if (result == -1) {
                    String knownError = intent.getStringExtra("msg");
                    preloadingListener.onLoadFailed(-1, knownError);
                } else if (result == 5) {
                    preloadingListener.onLoadFinished();
                } else if (result == 6) {
                    String error = intent.getStringExtra("msg");
                    preloadingListener.onLoadFailed(result, error);
                } else if (result == 3) {
                    loadingListener.onVideoStart();
                } else if (result == 49) {
                    loadingListener.onVideoFinished();
                }

                // Reward and error results go only to the listener set by presentPlayableAD;
                // before any present call they are dropped.
                if (listener != null) {
                    if (result == 0) {
                        listener.cysaRelIncentive();
                        // After notifying, the ad is marked rewarded and the session is cleared.
                        adInfo.setRewarded(true);
                        SessionManager.getInstance().clear();
                    } else if (result == 4) {
                        String errorMessage = intent.getStringExtra("msg");
                        listener.onAdsError(result, errorMessage);
                    }
                }

            }
            // A download finished: open the downloaded file for installation
            if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction())) {
                EventReporter.getInstance().report(adInfo.getDownloadCompleteReportUrl());
                // -1 when the extra is absent.
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                String mimeString = downloadManager.getMimeTypeForDownloadedFile(completedId);
                if (TextUtils.isEmpty(mimeString)) {
                    mimeString = "*/*";
                }
                Uri uri = downloadManager.getUriForDownloadedFile(completedId);
                if (uri == null) {
                    // Without a URI no installer opens and the id is not recorded.
                    return;
                }
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From API 24 on, the app handling the intent is granted read access to the
                    // download's content URI.
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                if (!(CysaRel.this.context instanceof Activity)) {
                    // Starting an activity from a non-Activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                installIntent.setDataAndType(uri, mimeString);
                CysaRel.this.context.startActivity(installIntent);
                // Recording the id arms the package-added branch, which acts only while this list
                // is non-empty.
                downloadIds.add(completedId);
            }
        }
    }
}
