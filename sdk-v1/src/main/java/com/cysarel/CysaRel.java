/*
 * The v1 SDK's singleton entry point. It requests an ad, caches its video and landing pages, and
 * launches PlayableADActivity to show it. Status travels as broadcasts with action
 * "com.cysarel.PlayableADActivity", sent both by sendStatus and by the activity. The AdReceiver
 * registered in the constructor turns them into listener calls, and it also handles download
 * completion and package installs. The expected order is init, then requestCysaRel, then waiting
 * for onLoadFinished (code 5, sent once both pages are cached), then presentPlayableAD, with
 * onDestroy to unregister. adInfo and the cache loaders are shared by the worker thread, the main
 * thread and the receiver.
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
import com.cysarel.utils.AdInfoParser;
import com.cysarel.utils.AdManager;
import com.cysarel.utils.CacheCallbacks;
import com.cysarel.utils.NetworkUtils;
import com.cysarel.utils.PageCacheLoader;
import com.cysarel.utils.PageLoader;
import com.cysarel.utils.RequestParams;
import com.cysarel.utils.Logger;
import com.cysarel.utils.TrackingExecutor;
import com.cysarel.utils.net.PlayRequestTask;
import com.cysarel.constants.StatusCode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class CysaRel {
    /**
     * init sets this and onDestroy clears it, so getInstance returns null before init and after
     * onDestroy.
     */
    private static CysaRel instance;

    private Context context;

    // 私有化构造方法
    private CysaRel(Context context, String appId, String appKey) {
        this.context = context;
        this.appKey = appKey;
        this.appId = appId;
        receiver = new AdReceiver();
        downloadIds = new ArrayList<>();

        // From API 33 the status filter is registered as not exported, so the receiver gets only
        // this app's broadcasts on it. sendStatus also sets the package.
        IntentFilter adFilter = new IntentFilter();
        adFilter.addAction("com.cysarel.PlayableADActivity");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, adFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, adFilter);
        }

        // ACTION_PACKAGE_ADDED intents carry a package: URI, so the filter must name the "package"
        // scheme to match them.
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        context.registerReceiver(receiver, packageFilter);

        // The same receiver starts the installer when a DownloadManager download completes.
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(receiver, downloadFilter);

        // On success the response is parsed into adInfo, marked as not shown, and both page loads
        // start. Each finished cache then reaches pageCallback or landingCallback. A failure
        // reaches the preload listener directly, without a broadcast.
        responseCallback = new ResponseCallback() {
            @Override
            public void onFailure(int code, String status) {
                preloadListener.onLoadFailed(code, status);
            }

            @Override
            public void onSuccess(String content) {
                adInfo = AdInfoParser.parse(content);
                adInfo.setShown(false);
                loadVideoPage();
                loadLandingPage();
            }
        };
    }

    /**
     * Whatever URL PageLoader hands to onLoaded is cached by a new PageCacheLoader. The loader is
     * kept in a field so cancelCaching can stop it; loadLandingPage does the same for the landing
     * page.
     */
    private void loadVideoPage() {
        PageLoader.load(adInfo.getVideoPageUrl(), new PageLoader.PageLoadListener() {
            @Override
            public void onLoaded(String url) {
                pageCacheLoader = new PageCacheLoader(url);
                pageCacheLoader.start(pageCallback);
            }
        });
    }

    private void loadLandingPage() {
        PageLoader.load(adInfo.getLandingPageUrl(), new PageLoader.PageLoadListener() {
            @Override
            public void onLoaded(String url) {
                landingCacheLoader = new PageCacheLoader(url);
                landingCacheLoader.start(landingCallback);
            }
        });
    }

    public static CysaRel getInstance() {
        return instance;
    }

    /**
     * synchronized so that concurrent first calls build only one instance. A later call keeps the
     * first context and receiver but replaces appId and appKey.
     */
    public static synchronized CysaRel init(Context context, String appId, String appKey) {
        if (instance == null) {
            instance = new CysaRel(context, appId, appKey);
        }

        instance.appId = appId;
        instance.appKey = appKey;

        return instance;
    }

    /**
     * The listener is stored first because the receiver and responseCallback reach the host
     * through preloadListener. On the executor, caching left from an earlier request is cancelled,
     * then the network and the parameters are checked before PlayRequestTask runs.
     */
    public void requestCysaRel(final PlayPreloadingListener listener) {
        preloadListener = listener;
        if (context != null) {

            TrackingExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    cancelCaching();
                    if (!NetworkUtils.isConnected(context)) {
                        Logger.error("CysaRel", "没有网络连接");
                        // Sent as a broadcast with code 6, so the receiver calls onLoadFailed from
                        // onReceive instead of from this worker thread.
                        sendStatus(StatusCode.NETWORK_ERROR.code, "network error");
                    } else {
                        String param = RequestParams.build(context, appId, appKey);

                        if (param == null) {
                            Logger.debug("CysaRel", "request param is null");
                            preloadListener.onLoadFailed(-1, StatusCode.REQUEST_PARAM_IS_NULL.getMessage());
                        } else {
                            new PlayRequestTask(context, responseCallback).execute(param);
                        }
                    }
                }
            });
        } else {
            // With no context the call fails at once, with -1, on the caller's thread.
            listener.onLoadFailed(-1, "not initial context");
        }
    }

    /**
     * Fetches a given ad by id from "previewer/android/ad/<id>" on the cysarel.server base, which
     * TestServer sets, or on the built-in host. optString gives "" for any missing key. Any
     * exception, including bad JSON or an error status that makes getInputStream throw, is
     * reported as network error 6 through a broadcast.
     */
    @Deprecated
    public void requestCysaRel(final String adId, final PlayPreloadingListener listener) {
        preloadListener = listener;
        if (context != null) {

            TrackingExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    cancelCaching();

                    try {
                        String urlString = System.getProperty("cysarel.server", "https://ads-engine.example/") + "previewer/android/ad/" + adId;
                        URL url = new URL(urlString);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");

                        connection.setRequestProperty("user_agent", NetworkUtils.getUserAgent(context));

                        // Connecting and reading each time out after 8 seconds.
                        connection.setReadTimeout(8000);
                        connection.setConnectTimeout(8000);

                        connection.connect();
                        int code = connection.getResponseCode();
                        Logger.debug("HttpHandler", "request code = " + code);

                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        InputStream is = connection.getInputStream();
                        int len;
                        byte buffer[] = new byte[1024];
                        // The whole body is collected in 1 KB chunks before being decoded as
                        // UTF-8, so a multibyte character split across chunks still decodes
                        // correctly.
                        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                            os.write(buffer, 0, len);
                        }
                        String responseStr = os.toString("UTF-8");
                        is.close();
                        connection.disconnect();

                        Log.d("CysaRel", "run: " + responseStr);
                        adInfo = new AdInfo();

                        JSONObject object = new JSONObject(responseStr);
                        adInfo.setVideoPageUrl(object.optString("video_page_url"));
                        adInfo.setLandingPageUrl(object.optString("landing_page_url"));
                        adInfo.setTargetUrl(object.optString("target_url"));

                        Log.d("CysaRel", "run: " + adInfo.getVideoPageUrl());
                        // The page loads are posted to the main looper instead of being started
                        // from this worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                loadVideoPage();
                                loadLandingPage();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendStatus(StatusCode.NETWORK_ERROR.code, "network error");
                    }

                }
            });
        } else {
            listener.onLoadFailed(-1, "not initial context");
        }
    }

    /**
     * With no parsed ad this reports 204 (NO_AD), and with no network it reports -1. Otherwise it
     * cancels caching, gives the listener to the receiver for the close and download-error
     * callbacks, and launches the activity.
     */
    public void presentPlayableAD(Context context, PlayLoadingListener listener) {
        this.loadingListener = listener;
        if (adInfo == null) {
            listener.onAdsError(StatusCode.NO_AD.code, StatusCode.NO_AD.getMessage());
            return;
        }
        if (!NetworkUtils.isConnected(context)) {
            listener.onAdsError(-1, StatusCode.NETWORK_ERROR.getMessage());
            return;
        }
        cancelCaching();
        receiver.setListener(listener);
        PlayableADActivity.launch(context, adInfo);
    }

    /**
     * Each loader is null until its first page load, hence the checks.
     */
    private void cancelCaching() {
        if (landingCacheLoader != null) {
            landingCacheLoader.setCancelled(true);
        }
        if (pageCacheLoader != null) {
            pageCacheLoader.setCancelled(true);
        }
    }

    /**
     * True only when an ad is parsed, not yet shown, and both cache paths are non-empty. A close
     * sets shown, which keeps this false until the next successful request parses a new ad.
     */
    public boolean canPresentAd() {
        return adInfo != null && !adInfo.isShown()
                && !TextUtils.isEmpty(adInfo.getVideoPageCachePath())
                && !TextUtils.isEmpty(adInfo.getLandingPageCachePath());
    }

    /**
     * The package is set so the broadcast stays inside the host app. The receiver maps -1 to a
     * failure with msg, 5 to finished and 6 to a network error.
     */
    private void sendStatus(int code, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.cysarel.PlayableADActivity");
        intent.setPackage(context.getPackageName());
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        context.sendBroadcast(intent);
    }

    /**
     * A single receiver was registered for all three filters, so one unregister covers them all. A
     * later init then builds a new instance.
     */
    public void onDestroy() {
        context.unregisterReceiver(receiver);
        instance = null;
        AdManager.getInstance().clear();
    }

    private String appId;
    private String appKey;
    private PageCacheLoader pageCacheLoader;
    private PageCacheLoader landingCacheLoader;
    /**
     * The path is stored even when empty, and an empty path sends a failure. Code 5 comes from
     * whichever callback finishes second. For example, if the video page caches first,
     * canPresentAd is still false because the landing path is empty. When the landing page caches
     * next, both paths are set and code 5 is sent. If either page fails, code 5 is never sent for
     * that ad.
     */
    private CacheCallbacks.Listener pageCallback = new CacheCallbacks.Listener() {
        @Override
        public void onCached(String url) {
            adInfo.setVideoPageCachePath(url);
            if (TextUtils.isEmpty(url)) {
                sendStatus(-1, StatusCode.CACHE_PLAY_PAGE_FAILED.getMessage());
            }
            if (canPresentAd()) {
                sendStatus(5, "");
            }
        }
    };

    private CacheCallbacks.Listener landingCallback = new CacheCallbacks.Listener() {
        @Override
        public void onCached(String url) {
            adInfo.setLandingPageCachePath(url);
            if (TextUtils.isEmpty(url)) {
                sendStatus(-1, StatusCode.CACHE_LANDING_PAGE_FAILED.getMessage());
            }
            if (canPresentAd()) {
                sendStatus(5, "");
            }
        }
    };
    private PlayLoadingListener loadingListener;
    private PlayPreloadingListener preloadListener;
    private ResponseCallback responseCallback;
    private AdInfo adInfo;
    private AdReceiver receiver;
    private ArrayList<Long> downloadIds;

    /**
     * One receiver handles all three actions, each checked in its own if. listener is set by
     * presentPlayableAD.
     */
    class AdReceiver extends BroadcastReceiver {
        private PlayLoadingListener listener;

        public void setListener(PlayLoadingListener listener) {
            this.listener = listener;
        }

        public AdReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "code" reads as -1, which on a status broadcast becomes onLoadFailed.
            int code = intent.getIntExtra("code", -1);
            // An app was installed: only one that an ad download waits for is tracked and launched
            if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, intent.getAction()) && !downloadIds.isEmpty()) {
                // The install ping goes out first. Every recorded download is then removed from
                // DownloadManager, which also deletes its file.
                TrackingExecutor.getInstance().track(adInfo.getInstallTrackUrl());
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (downloadIds != null && !downloadIds.isEmpty()) {
                    Iterator<Long> it = downloadIds.iterator();
                    for (; it.hasNext(); ) {
                        long id = it.next();
                        downloadManager.remove(id);
                    }
                    downloadIds.clear();
                }
                PackageManager packageManager = CysaRel.this.context.getPackageManager();
                // The data string has the form "package:<name>", so the part after the last ':' is
                // the package name.
                String[] split = intent.getDataString().split(":");
                String packageName = split[split.length - 1];
                if (!TextUtils.isEmpty(packageName)) {
                    Intent launcherIntent = packageManager.getLaunchIntentForPackage(packageName);
                    // The app is launched only when it has a launcher intent that resolves to an
                    // activity.
                    if (null != launcherIntent && null != launcherIntent.resolveActivity(packageManager)) {
                        CysaRel.this.context.startActivity(launcherIntent);
                    }
                }
            }
            if (TextUtils.equals("com.cysarel.PlayableADActivity", intent.getAction())) {
                // -1 is a failure with msg, 5 is finished, 6 is a network error, 3 calls
                // onVideoStart and 49 calls onVideoFinished. loadingListener is set by
                // presentPlayableAD, the only method here that launches the activity.
                if (code == -1) {
                    String msg = intent.getStringExtra("msg");
                    preloadListener.onLoadFailed(-1, msg);
                } else if (code == 5) {
                    preloadListener.onLoadFinished();
                } else if (code == StatusCode.NETWORK_ERROR.code) {
                    String msg = intent.getStringExtra("msg");
                    preloadListener.onLoadFailed(code, msg);
                } else if (code == StatusCode.MEDIA_START.code) {
                    loadingListener.onVideoStart();
                } else if (code == StatusCode.MEDIA_END.code) {
                    loadingListener.onVideoFinished();
                }
                if (listener != null) {
                    // On close (0) the incentive fires, and adInfo is marked shown so canPresentAd
                    // turns false. On code 4 the download error goes to onAdsError.
                    if (code == StatusCode.MEDIA_PAGE_CLOSE.code) {
                        listener.cysaRelIncentive();
                        adInfo.setShown(true);
                        AdManager.getInstance().clear();
                    } else if (code == StatusCode.DOWNLOAD_ERROR.code) {
                        listener.onAdsError(code, intent.getStringExtra("msg"));
                    }
                }
            }
            if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction())) {
                TrackingExecutor.getInstance().track(adInfo.getDownloadCompleteTrackUrl());
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);
                if (TextUtils.isEmpty(mimeType)) {
                    mimeType = "*/*";
                }

                Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                if (uri == null) {
                    return;
                }
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // From API 24 (N) the installer is granted read access to the content URI. A
                // non-Activity context also needs FLAG_ACTIVITY_NEW_TASK.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                if (!(CysaRel.this.context instanceof Activity)) {
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                installIntent.setDataAndType(uri, mimeType);
                CysaRel.this.context.startActivity(installIntent);
                // The id is recorded so that the next package install removes this download.
                downloadIds.add(downloadId);
            }
        }
    }


}
