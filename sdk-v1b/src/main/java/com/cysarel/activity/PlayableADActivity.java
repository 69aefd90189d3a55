/*
 * Shows a playable ad full screen in a WebView and turns the page's events into SDK result intents
 * and report requests. start() packs an AdInfo into the intent, and onCreate reads it back and
 * loads the cached local ad page if a path is set, or the remote page if not. When that page
 * finishes loading, PageClient calls the page's startAd(). The page then calls back through
 * JsBridge, which script sees as CysaRel, to report start and end, switch to the landing page,
 * open the click URL and close. Downloads started from the page go to the system DownloadManager.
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
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cysarel.CysaRel;
import com.cysarel.R;
import com.cysarel.model.AdInfo;
import com.cysarel.request.EventReporter;
import com.cysarel.request.SessionManager;
import com.cysarel.request.UserAgentStore;

public class PlayableADActivity extends Activity {

    /**
     * webView and adInfo are set in onCreate and used by every callback and bridge method below,
     * so none of those may run before onCreate.
     */
    WebView webView;

    AdInfo adInfo;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(webView, params);
        // The key must match the one start() uses; without this extra, adInfo is null and the call
        // to getLocalVideoPagePath below throws.
        adInfo = getIntent().getParcelableExtra("extra_parc");
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        // Page script reaches the JsBridge methods under the name CysaRel.
        webView.addJavascriptInterface(new JsBridge(), "CysaRel");
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new WebChromeClient());
        // Saves the WebView's user agent string in UserAgentStore, which DeviceUtils.getUserAgent
        // also reads from.
        UserAgentStore.getInstance(this).setUserAgent(webView.getSettings().getUserAgentString());
        if (TextUtils.isEmpty(adInfo.getLocalVideoPagePath())) {
            webView.loadUrl(adInfo.getVideoPageUrl());
        } else {
            webView.loadUrl("file://" + adInfo.getLocalVideoPagePath());
        }
        // With no session id the download is refused and code 4 is sent; otherwise the file is
        // queued, the download report URL is requested and a toast shows the app name.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String sessionId = SessionManager.getInstance().getSessionId();
                if (TextUtils.isEmpty(sessionId)) {
                    sendResultBroadcast(4,getString(R.string.download_error));
                    return;
                }
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The saved file is named with the app name as it is, with no extension added.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, adInfo.getAppName());
                downloadManager.enqueue(request);
                EventReporter.getInstance().report(adInfo.getDownloadReportUrl());
                Toast.makeText(PlayableADActivity.this, getString(R.string.download_app) + adInfo.getAppName(), Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * Matches the ad page as it was loaded, local or remote, so onPageFinished calls startAd()
     * only for that page and not for the landing page or followed links.
     */
    private boolean isAdPageUrl(String url) {
        return !TextUtils.isEmpty(url) && (TextUtils.equals(url, "file://" + adInfo.getLocalVideoPagePath())
                || TextUtils.equals(url, adInfo.getVideoPageUrl()));
    }

    /**
     * Bridge methods run on the WebView's JavaScript thread, not the main thread, so every call
     * that loads a URL into webView is posted to it.
     */
    private class JsBridge {

        @JavascriptInterface
        public void mediationStart() {
            sendResultBroadcast(3, getString(R.string.media_start));
            EventReporter.getInstance().report(adInfo.getMediationStartUrl());
        }

        @JavascriptInterface
        public void mediationEnd() {
            sendResultBroadcast(49, getString(R.string.media_end));
            // Posted because loadUrl must run on the WebView's own thread; the landing report is
            // sent only after that load has started.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (TextUtils.isEmpty(adInfo.getLocalLandingPagePath())) {
                        webView.loadUrl(adInfo.getLandingPageUrl());
                    } else {
                        webView.loadUrl("file://" + adInfo.getLocalLandingPagePath());
                    }
                    EventReporter.getInstance().report(adInfo.getLandingPageReportUrl());
                }
            });
            EventReporter.getInstance().report(adInfo.getMediationEndUrl());
        }

        @JavascriptInterface
        public void mediationEndLoading() {
        }

        @JavascriptInterface
        public void MediapageClose() {
            sendResultBroadcast(0, getString(R.string.media_page_close));
            // finish() only schedules the close, so adInfo can still be read for the report that
            // follows.
            finish();
            EventReporter.getInstance().report(adInfo.getPageCloseReportUrl());
        }

        @JavascriptInterface
        public void MediapageClick() {
            // When the ad has no click URL, nothing happens, not even the code 2 result.
            final String clickUrl = adInfo.getClickUrl();
            if(TextUtils.isEmpty(clickUrl)){
                return;
            }
            // When opensInWebView is true, the URL opens in this WebView; otherwise it goes to
            // whichever app handles ACTION_VIEW for it.
            if (adInfo.opensInWebView()) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(clickUrl);
                    }
                });
            } else {
                Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                startActivity(linkIntent);
            }
            sendResultBroadcast(2, getString(R.string.goto_app_store));
        }
    }

    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (isAdPageUrl(url)) {
                // startAd() is called 500 ms after the ad page finishes. The new Handler binds to
                // the main looper because onPageFinished runs on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:startAd()");
                    }
                }, 500L);
            }


        }

        /**
         * Loading every URL here and returning true keeps all navigation, link clicks included,
         * inside this WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.loadUrl(url);
            return true;
        }
    }

    /**
     * Back steps through WebView history except on the landing page. In every other case the key
     * is consumed, so back never finishes this activity; MediapageClose does.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canNavigateBack()) {
            webView.goBack();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * False on the landing page, local or remote, so history cannot lead back from there to the ad
     * page.
     */
    private boolean canNavigateBack() {
        String currentUrl = webView.getUrl();
        String landingUrl = adInfo.getLandingPageUrl();
        return !(TextUtils.equals(currentUrl, "file://" + adInfo.getLocalLandingPagePath())
                || TextUtils.equals(currentUrl, landingUrl))
                && webView.canGoBack();
    }


    /**
     * Codes used in this class: 0 close, 2 click, 3 start, 4 download refused, 49 end. The intent
     * is dropped when CysaRel.getInstance() returns null.
     */
    private void sendResultBroadcast(int code, String msg) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.cysarel.PlayableADActivity");
        resultIntent.putExtra("code", code);
        resultIntent.putExtra("msg", msg);
        CysaRel ads = CysaRel.getInstance();
        if (ads != null) {
            ads.deliverResult(resultIntent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These calls only take effect if the page defines jQuery's $ and an element with id
        // bgMusicPlayer.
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
        // Releases the WebView; no webView call is valid after this point.
        webView.destroy();
    }

    /**
     * From a context that is not an Activity, Android requires FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    public static void start(Context context, @NonNull AdInfo adInfo) {
        Intent intent = new Intent(context, PlayableADActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle b = new Bundle();
        b.putParcelable("extra_parc", adInfo);
        intent.putExtras(b);
        context.startActivity(intent);
    }

}
