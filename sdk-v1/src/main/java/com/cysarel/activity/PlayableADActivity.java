/*
 * Shows one ad in a full-screen WebView, using the AdInfo that launch puts in the intent. The ad
 * page loads from its cached file when a cache path is set, otherwise from its URL, and once it
 * has loaded the activity calls the page's startAd function. Page script then drives the flow
 * through JsBridge: each event is broadcast to the host app by sendStatus and fires the matching
 * tracking URL, and media end switches the view to the landing page. Downloads started by the page
 * are handed to the system DownloadManager.
 */
package com.cysarel.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cysarel.model.AdInfo;
import com.cysarel.utils.AdManager;
import com.cysarel.utils.TrackingExecutor;
import com.cysarel.utils.UserAgentStore;
import com.cysarel.constants.StatusCode;

public class PlayableADActivity extends Activity {
    /**
     * Created in onCreate and destroyed in onDestroy; the JS bridge and the lifecycle methods all
     * act on this one view.
     */
    WebView webView;
    /**
     * Read from the intent extra "extra_parc"; the rest of onCreate dereferences it, so the
     * activity must be started through launch.
     */
    AdInfo adInfo;

    private class AdWebViewClient extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            // Only the ad page itself, in cached or remote form, gets startAd; landing and click
            // pages loaded later in the same view do not.
            if (isAdPage(url)) {
                // Waits 500 ms after the load before calling startAd, so the page's script must
                // define that function.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:startAd()");
                    }
                }, 500);
            }
        }

        /**
         * Every navigation stays in this WebView; returning true stops the system from handing the
         * URL to another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.loadUrl(url);
            return true;
        }
    }


    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
        );
        setContentView(webView, params);
        adInfo = getIntent().getParcelableExtra("extra_parc");

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        // Page script reaches JsBridge as window.CysaRel, so the page must use that exact name.
        webView.addJavascriptInterface(new JsBridge(), "CysaRel");
        webView.setWebViewClient(new AdWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        // Records the WebView's user agent in UserAgentStore, the same store that
        // NetworkUtils.getUserAgent reads from.
        UserAgentStore.getInstance(this).setUserAgent(webView.getSettings().getUserAgentString());
        if (TextUtils.isEmpty(adInfo.getVideoPageCachePath())) {
            webView.loadUrl(adInfo.getVideoPageUrl());
        } else {
            webView.loadUrl("file://" + adInfo.getVideoPageCachePath());
        }
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The cache directory is only checked as a precondition here; the file itself goes
                // to the public Downloads directory under downloadFileName.
                if (TextUtils.isEmpty(AdManager.getInstance().getStoragePath())) {
                    sendStatus(StatusCode.DOWNLOAD_ERROR.code, StatusCode.DOWNLOAD_ERROR.getMessage());
                } else {
                    DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, adInfo.getDownloadFileName());
                    downloadManager.enqueue(request);
                    // The download-start tracking URL fires only after the request has been
                    // queued, never on the error branch.
                    TrackingExecutor.getInstance().track(adInfo.getDownloadStartTrackUrl());
                    Toast.makeText(PlayableADActivity.this, StatusCode.DOWNLOAD_APP.getMessage() + adInfo.getDownloadFileName(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private boolean isAdPage(String url) {
        return !TextUtils.isEmpty(url) && (TextUtils.equals(url, "file://" + adInfo.getVideoPageCachePath()) || TextUtils.equals(url, adInfo.getVideoPageUrl()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBackInPage()) {
            webView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false on the landing page, in either its cached or its remote form, so the user
     * cannot go back from it to the ad page.
     */
    private boolean canGoBackInPage() {
        String url = webView.getUrl();
        String landingPage = adInfo.getLandingPageUrl();
        return !TextUtils.equals(url, "file://" + adInfo.getLandingPageCachePath())
                && !TextUtils.equals(url, landingPage)
                && webView.canGoBack();
    }

    /**
     * WebView calls these methods on its own background thread rather than the UI thread, which is
     * why the loadUrl calls below are posted to the view.
     */
    private class JsBridge {
        @JavascriptInterface
        public void MediapageClose() {
            // Broadcasts before finishing, so the host app hears about the close even while the
            // activity is being torn down.
            sendStatus(StatusCode.MEDIA_PAGE_CLOSE.code, StatusCode.MEDIA_PAGE_CLOSE.getMessage());
            finish();
            TrackingExecutor.getInstance().track(adInfo.getCloseTrackUrl());
        }

        @JavascriptInterface
        public void mediationStart() {
            sendStatus(StatusCode.MEDIA_START.code, StatusCode.MEDIA_START.getMessage());
            TrackingExecutor.getInstance().track(adInfo.getVideoStartTrackUrl());
        }

        @JavascriptInterface
        public void mediationEnd() {

            // The video-end tracking fires right away. The landing page load and its tracking run
            // later on the UI thread.
            sendStatus(StatusCode.MEDIA_END.code, StatusCode.MEDIA_END.getMessage());
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // The cached landing page takes precedence; an empty cache path falls back to
                    // the remote landing URL.
                    if (TextUtils.isEmpty(adInfo.getLandingPageCachePath())) {
                        webView.loadUrl(adInfo.getLandingPageUrl());
                    } else {
                        webView.loadUrl("file://" + adInfo.getLandingPageCachePath());
                    }
                    TrackingExecutor.getInstance().track(adInfo.getLandingPageTrackUrl());
                }
            });
            TrackingExecutor.getInstance().track(adInfo.getVideoEndTrackUrl());
        }

        @JavascriptInterface
        public void mediationEndLoading() {

        }

        @JavascriptInterface
        public void MediapageClick() {
            final String clickUrl = adInfo.getClickUrl();
            // An empty click URL does nothing at all, and no broadcast is sent.
            if (TextUtils.isEmpty(clickUrl)) return;
            // openInWebView keeps the click inside this view; otherwise an ACTION_VIEW intent lets
            // the system choose the app.
            if (adInfo.isOpenInWebView()) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(clickUrl);
                    }
                });
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(intent);
            }
            // Sent on both branches once the click has been dispatched.
            sendStatus(StatusCode.GOTO_APP_STORE.code, StatusCode.GOTO_APP_STORE.getMessage());

        }

    }

    /**
     * Broadcasts the action "com.cysarel.PlayableADActivity" with int "code" and String "msg"
     * extras; setPackage limits delivery to receivers in the host app's own package.
     */
    private void sendStatus(int code, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.cysarel.PlayableADActivity");
        intent.setPackage(getPackageName());
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes playback of the page element with id bgMusicPlayer through jQuery's $, so the
        // page must provide both.
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    public static void launch(Context context, @NonNull AdInfo adInfo) {
        Intent starter = new Intent(context, PlayableADActivity.class);
        // A non-Activity context has no task to start into, so the activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle data = new Bundle();
        data.putParcelable("extra_parc", adInfo);
        starter.putExtras(data);
        context.startActivity(starter);
    }

}
