/*
 * Shows one playable ad, found by the id in the intent, in a full-screen WebView. It reports
 * lifecycle statuses to CysaRelDispatcher and tracking URLs to TrackingReporter. onCreate builds
 * the views: WebView, centred spinner, close button and exit dialog. It then loads the local ad
 * file if one is set, otherwise the remote ad URL. After that the page drives the flow through the
 * CysaRel JavaScript bridge: video start and end, replay, install clicks and close. While an end
 * card shows, the rigid and animated flags route close and click reports to the end-card URLs, and
 * onDestroy sends a closed status if no close path already did.
 */
package com.cysarel.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cysarel.entity.AdRecord;
import com.cysarel.entity.AdPayload;
import com.cysarel.entity.AdRecordStore;
import com.cysarel.CysaRelDispatcher;
import com.cysarel.tracking.TrackingReporter;
import com.cysarel.util.AppUtils;
import com.cysarel.util.LogUtil;
import com.cysarel.util.PrefsHelper;
import com.cysarel.constants.StatusCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告展示页面
 *
 */
public class PlayableADActivity extends Activity {
    /**
     * 展示的广告
     */
    AdPayload adData;
    /**
     * 加载进度
     */
    View loadingView;
    /**
     * 用于展示广告内容
     */
    WebView webView;
    /**
     * 用于展示关闭按钮
     */
    CloseButton closeButton;
    /**
     * 展示对话框
     */
    ExitDialog exitDialog;
    /**
     * True between onResume and onPause. The exit dialog's dismiss listener resumes media only
     * while this is set, so dismissing the dialog in the background does not restart playback.
     */
    private boolean resumed;
    /**
     * Set from each load error reported on API 23+, true when the description contains
     * ERR_ACCESS_DENIED. While true, Back finishes the activity instead of being consumed.
     */
    private boolean accessDenied;

    /**
     * 关闭按钮当前的方向模式
     */
    int orientationMode = 0;
    /**
     * Converts the dp sizes below to pixels; for example 30 dp at density 2.0 gives a 60 px close
     * button.
     */
    float density;

    /**
     * Set by markAdClosed, so onDestroy sends PRESENT_AD_CLOSED only when no close path already
     * sent it.
     */
    private boolean closed;

    /**
     * 广告结束卡片展示
     */
    boolean animated;
    /**
     * Set by the JS replay callback and never cleared here. Once set, mediationStart stops
     * reporting video start, and onPageFinished reuses the stored orientation and resumes the
     * countdown instead of restarting it.
     */
    boolean replaying;
    /**
     * True once the separately loaded end-card page has finished. Together with animated it sends
     * close and click reports to the end-card URLs with landing_page rigid or animated; replay
     * clears both.
     */
    boolean rigid;
    /**
     * Count of replays, sent as replay_num with every tracking report.
     */
    private int replayCount;
    /**
     * 页面方向定义，取值LANDSCAPE PORTRAIT
     */
    private String orientationName;
    /**
     * 页面方向角度
     */
    private int angle;
    /**
     * Taken from the intent extra first, then replaced with the found record's own id.
     */
    String adId;
    /**
     * Record found by id in AdRecordStore; its payload becomes adData.
     */
    AdRecord adRecord;


    /**
     * The activity is locked to portrait. The close button and exit dialog follow the ad's own
     * orientation through orientationMode instead of rotating the activity.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        density = getResources().getDisplayMetrics().density;
        // Without a record or payload, UNKNOWN is sent and the activity finishes before any view
        // exists. That is why onResume, onPause and onDestroy return early when adData is null.
        adData = loadAdData();
        if (adData == null) {
            CysaRelDispatcher.getInstance().notifyStatus(adId, StatusCode.UNKNOWN);
            finish();
            return;
        }
        adRecord.setState(18);

        adId = adRecord.getId();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            LogUtil.debug("PlayableADActivity", "web contents debugging enable");
            // Remote WebView debugging follows the SDK debug-log flag; the API exists only from
            // KitKat.
            WebView.setWebContentsDebuggingEnabled(LogUtil.debugEnabled);
        }


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);
        rootView.setLayoutParams(params);

        // The call order sets the stacking order in the FrameLayout: WebView at the bottom, then
        // the spinner, then the close button on top.
        setupWebView(rootView);
        addLoadingView(rootView);
        addCloseButton(rootView);
        setupExitDialog();

        setContentView(rootView, params);

        loadAdPage();

        // Show URLs are reported once per creation here; replay reports them again.
        reportEvent(adData.getShowTrackingUrls());
    }

    /**
     * Returns null when the intent is missing, when no record matches the id, or when the record
     * has no payload. In the last two cases notifyState is called with the record and 0 first.
     */
    private AdPayload loadAdData() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        adId = intent.getStringExtra("extra_parc");

        adRecord = AdRecordStore.getInstance().findById(adId);
        if (adRecord != null && adRecord.getPayload() != null) {
            return adRecord.getPayload();
        } else {
            AdRecord.notifyState(adRecord, 0);
        }

        return null;
    }

    /**
     * The load is posted to the WebView's queue so it runs on the UI thread, which matters when
     * landingPageReplay calls it from the bridge thread. Showing the spinner again makes Back pass
     * through until the ad page finishes.
     */
    private void loadAdPage() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(adData.getLocalAdPath())) {
                    webView.loadUrl(adData.getAdUrl());
                } else {
                    webView.loadUrl("file://" + adData.getLocalAdPath());
                }
            }
        });
    }

    /**
     * The WebView stays invisible until onPageFinished sees the ad URL, so the black root and the
     * spinner show until then. The bridge is exposed to page scripts as CysaRel, and the default
     * user agent string is saved through PrefsHelper.
     */
    private void setupWebView(ViewGroup rootView) {
        webView = new WebView(this);
        webView.setVisibility(View.INVISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "CysaRel");
        webView.setWebViewClient(new WebClient());
        webView.setWebChromeClient(new ChromeClient());
        rootView.addView(webView);
        PrefsHelper.getInstance(this).saveUserAgent(webView.getSettings().getUserAgentString());
    }

    private void addLoadingView(ViewGroup rootView) {
        loadingView = new ProgressBar(this);
        // A 25 dp spinner, centred over the WebView.
        int size = (int) (25.0F * density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        rootView.addView(loadingView, params);
    }

    /**
     * The close button is a 30 dp square with 3 dp padding and a 10 dp margin, and it starts GONE.
     */
    private void addCloseButton(ViewGroup rootView) {
        closeButton = new CloseButton(this);
        closeButton.setVisibility(View.GONE);
        int padding = (int) (3.0F * density);
        closeButton.setPadding(padding, padding, padding, padding);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams((int) (30.0F * density), (int) (30.0F * density));
        int margin = (int) (10.0F * density);
        buttonParams.setMargins(margin, margin, margin, margin);
        closeButton.setLayoutParams(buttonParams);
        closeButton.setCloseClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rigid) {
                    markPresentSuccessful();
                    reportEventWithPage(adData.getEndCardCloseUrls(), "rigid");
                    finish();
                } else if (animated) {
                    markPresentSuccessful();
                    reportEventWithPage(adData.getEndCardCloseUrls(), "animated");
                    finish();
                } else {
                    if (adData.isCloseWithoutConfirm()) {
                        closeAndReport();
                    } else {
                        exitDialog.show();
                        exitDialog.setOrientationMode(orientationMode);
                        pauseMedia();
                    }
                }
            }
        });
        rootView.addView(closeButton);
    }

    private void setupExitDialog() {
        exitDialog = new ExitDialog(this);
        // Confirm takes the same path as a no-confirm close. Cancel only dismisses, and the
        // dismiss listener then resumes media if the activity is resumed.
        exitDialog.setListener(new ExitDialog.Listener() {
            @Override
            public void onConfirm() {
                closeAndReport();
            }

            @Override
            public void onCancel() {

            }
        });

        exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (resumed) {
                    resumeMedia();
                }
            }
        });
    }

    /**
     * Sends PRESENT_AD_CLOSED without PRESENT_SUCCESSFUL and reports the single close URL. It
     * collects the page's touch events only when no end card is showing.
     */
    private void closeAndReport() {
        markAdClosed();
        reportEvent(Collections.singletonList(adData.getCloseUrl()));
        if (!rigid && !animated) {
            collectJsEvents();
        }
        finish();
    }

    /**
     * Success is always paired with closed, so onDestroy never sends a second closed status after
     * it.
     */
    private void markPresentSuccessful() {
        CysaRelDispatcher.getInstance().notifyStatus(adId, StatusCode.PRESENT_SUCCESSFUL);
        markAdClosed();
    }

    private void markAdClosed() {
        closed = true;
        CysaRelDispatcher.getInstance().notifyStatus(adId, StatusCode.PRESENT_AD_CLOSED);
    }

    /**
     * Every report carries the current replay count; for example, after two replays each URL gets
     * replay_num=2 appended.
     */
    private void reportEvent(List<String> actions) {
        HashMap<String, String> map = new HashMap<>(1);
        map.put("replay_num", String.valueOf(replayCount));
        TrackingReporter.report(this, actions, map);
    }

    /**
     * Works like reportEvent but adds landing_page, naming which end card was showing; a null or
     * empty page becomes an empty value.
     */
    private void reportEventWithPage(List<String> actions, String page) {
        if (TextUtils.isEmpty(page)) {
            page = "";
        }
        HashMap<String, String> map = new HashMap<>(2);
        map.put("replay_num", String.valueOf(replayCount));
        map.put("landing_page", page);
        TrackingReporter.report(this, actions, map);
    }

    /**
     * Asks the page's getEvents() for recorded touches and reports them through the events URL as
     * x,y,t triples, each ending with a colon. For example, events
     * [{center:{x:10,y:20},videoTime:3}] give "x,y,t:10.0,20.0,3.0:". A missing x, y or videoTime
     * becomes -1.0. Any exception, including a missing center, appends one "-1,-1,-1:" after
     * whatever was already built. Nothing is sent below KitKat.
     */
    private void collectJsEvents() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        webView.evaluateJavascript("getEvents()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                StringBuilder xy = new StringBuilder();
                xy.append("x,y,t:");
                try {
                    JSONObject root = new JSONObject(s);
                    JSONArray eventArray = root.getJSONArray("events");
                    int len = eventArray.length();
                    for (int i = 0; i < len; ++i) {
                        JSONObject obj = eventArray.getJSONObject(i);
                        JSONObject center = obj.optJSONObject("center");
                        Double x = center.optDouble("x", -1);
                        Double y = center.optDouble("y", -1);
                        Double t = obj.optDouble("videoTime", -1);

                        xy.append(x).append(",").append(y).append(",").append(t).append(":");
                    }
                } catch (Exception e) {
                    xy.append(-1).append(",").append(-1).append(",").append(-1).append(":");
                }
                reportEvent(Collections.singletonList(adData.getEventsUrl(xy.toString())));
            }
        });
    }

    /**
     * Reports the click to the end-card click URLs when an end card is showing, otherwise to the
     * normal click URLs. It then starts the direct download, reporting download start on success,
     * or opens the market URL, and shows a toast on failure. The install-click status is sent even
     * when opening failed.
     */
    private void handleInstallClick() {
        if (rigid) {
            reportEventWithPage(adData.getEndCardClickUrls(), "rigid");
        } else if (animated) {
            reportEventWithPage(adData.getEndCardClickUrls(), "animated");
        } else {
            reportEvent(adData.getClickUrls());
        }
        if (adData.isDownloadDirectly()) {
            if (AppUtils.startAction(this, adData.getAppId(), adData.getDownloadUrl())) {
                reportEvent(adData.getDownloadStartUrls());
            } else {
                Toast.makeText(this, "Download app failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!AppUtils.startAction(this, adData.getAppId(), adData.getMarketUrl())) {
                Toast.makeText(this, "Open App Market failed", Toast.LENGTH_SHORT).show();
            }
        }

        CysaRelDispatcher.getInstance().notifyStatus(adId, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    /**
     * Sets the countdown, asks the page for its orientation, then starts counting. The page's
     * answer is read as JSON such as {"orientation":"LANDSCAPE","angle":-90}. On a parse failure
     * the previous orientationName and angle stay. Below KitKat the button is always set to
     * portrait.
     */
    private void updateCountAndOrientation(int count) {
        closeButton.setCount(count);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("getOrientation()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    LogUtil.debug("PlayableADActivity", "onReceiveValue: " + s);
                    try {
                        JSONObject root = new JSONObject(s);
                        orientationName = root.optString("orientation", "");
                        angle = root.optInt("angle", 0);
                    } catch (Exception e) {
                        LogUtil.debug("PlayableADActivity", "getOrientation parse error");
                    }
                    applyOrientation(orientationName, true);
                }
            });
        } else {
            applyOrientation("", true);
        }
    }

    /**
     * LANDSCAPE with angle -90 gives reverse landscape (mode 2); LANDSCAPE at any other angle
     * gives landscape (mode 1). Anything else, including empty or null, gives portrait (mode 0).
     * grow true calls startCounting for a first show; false calls resumeCounting, which is used
     * after a replay.
     */
    private void applyOrientation(String orientation, boolean grow) {
        if ("LANDSCAPE".equals(orientation)) {
            if (angle == -90) {
                orientationMode = 2;
                closeButton.setReverseLandscape();
            } else {
                orientationMode = 1;
                closeButton.setLandscape();
            }
        } else {
            closeButton.setPortrait();
            orientationMode = 0;
        }
        if (grow) {
            closeButton.startCounting();
        } else {
            closeButton.resumeCounting();
        }
    }

    private void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }

    /**
     * True for either form the ad page is loaded under, so onPageFinished treats local and remote
     * pages alike.
     */
    private boolean isAdUrl(String url) {
        return !TextUtils.isEmpty(url) &&
                (TextUtils.equals(url, "file://" + adData.getLocalAdPath()) || TextUtils.equals(url, adData.getAdUrl()));
    }

    /**
     * Same two-form match for the end-card page.
     */
    private boolean isEndCardUrl(String url) {
        return !TextUtils.isEmpty(url) &&
                (TextUtils.equals(url, "file://" + adData.getLocalEndCardPath()) || TextUtils.equals(url, adData.getEndCardUrl()));
    }

    /**
     * Back finishes the activity only while the spinner shows or after an access-denied error.
     * Otherwise Back is consumed and only steps back through pages reached by links, so it never
     * closes the ad.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadingView.getVisibility() == View.VISIBLE || accessDenied) {
                return super.onKeyDown(keyCode, event);
            }
            if (canGoBackInAd()) {
                webView.goBack();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * False while on the ad or end-card page in either form, so Back never returns from the end
     * card to the ad.
     */
    private boolean canGoBackInAd() {
        String url = webView.getUrl();
        String endcard = adData.getEndCardUrl();
        String endcardLocal = "file://" + adData.getLocalEndCardPath();
        String ad = adData.getAdUrl();
        String adLocal = "file://" + adData.getLocalAdPath();
        return !TextUtils.equals(url, endcard) && !TextUtils.equals(url, endcardLocal) && !TextUtils.equals(url, ad) && !TextUtils.equals(url, adLocal) && webView.canGoBack();
    }

    /**
     * Media stays paused while the exit dialog is up; its dismiss listener resumes it instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adData == null) {
            return;
        }
        resumed = true;
        if (exitDialog.isShowing()) {
            return;
        }
        resumeMedia();
    }

    /**
     * Calls page functions through javascript: URLs to resume the ad's video and audio and the
     * page's bgMusicPlayer element; pauseMedia mirrors this.
     */
    private void resumeMedia() {
        webView.loadUrl("javascript:resumeVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adData == null) {
            return;
        }
        resumed = false;
        pauseMedia();
    }

    private void pauseMedia() {
        webView.loadUrl("javascript:pauseVideoAudio()");
        webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    /**
     * Destroys the WebView and sends PRESENT_AD_CLOSED once if no close path ran, for example
     * after Back during loading.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (adData == null) {
            return;
        }
        webView.destroy();

        if (!closed) {
            markAdClosed();
        }
    }

    /**
     * Passes only the ad id; the activity reads the payload from AdRecordStore, so the record must
     * be stored before this call. A non-activity context needs FLAG_ACTIVITY_NEW_TASK. Always
     * returns true.
     */
    public static synchronized boolean launch(Context context, String adId) {
        Intent intent = new Intent(context, PlayableADActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putString("extra_parc", adId);
        intent.putExtras(bundle);
        context.startActivity(intent);
        return true;
    }

    /**
     * Methods page scripts call as CysaRel. They run on a WebView background thread, which is why
     * the view changes below are posted to the WebView.
     */
    private class JsBridge {

        @JavascriptInterface
        public void videoDidFailLoading() {
            reportEvent(adData.getVideoErrorUrls());
            CysaRelDispatcher.getInstance().notifyStatus(adId, StatusCode.UNKNOWN);
            finish();
        }

        @JavascriptInterface
        public void replay() {
            LogUtil.debug("PlayableADActivity", "replay: ");
            replayCount++;
            rigid = false;
            animated = false;
            reportEvent(adData.getShowTrackingUrls());
            if (adData.getCloseCountdown() <= 0 && adData.getSkipCountdown() < 0) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.setVisibility(View.GONE);
                    }
                });
            }
            replaying = true;
        }

        @JavascriptInterface
        public void landingPageReplay() {
            LogUtil.debug("PlayableADActivity", "replay: from landingPageReplay");
            replay();
            loadAdPage();
        }

        @JavascriptInterface
        public void mediationEnd() {
            LogUtil.debug("PlayableADActivity", "mediationEnd: ");
            reportEvent(adData.getVideoEndUrls());
            if (TextUtils.isEmpty(adData.getEndCardUrl()) && TextUtils.isEmpty(adData.getLocalEndCardPath())) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        closeAndReport();
                    }
                });
            } else {
                CysaRelDispatcher.getInstance().notifyStatus(adId, StatusCode.PRESENT_VIDEO_FINISHED);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        collectJsEvents();
                        if (TextUtils.isEmpty(adData.getLocalEndCardPath())) {
                            webView.loadUrl(adData.getEndCardUrl());
                        } else {
                            webView.loadUrl("file://" + adData.getLocalEndCardPath());
                        }
                        reportEventWithPage(adData.getEndCardShowUrls(), "rigid");
                    }
                });
            }
        }

        @JavascriptInterface
        public void goInstallApp() {
            LogUtil.debug("PlayableADActivity", "goInstallApp: ");
            handleInstallClick();
        }

        @JavascriptInterface
        public void closeWebView() {
            LogUtil.debug("PlayableADActivity", "closeWebView: ");
            markPresentSuccessful();
            if (rigid) {
                reportEventWithPage(adData.getEndCardCloseUrls(), "rigid");
            } else if (animated) {
                reportEventWithPage(adData.getEndCardCloseUrls(), "animated");
            } else {
                reportEvent(Collections.singletonList(adData.getCloseUrl()));
            }
            finish();
        }


        @JavascriptInterface
        public void mediationStart() {
            if (!replaying) {
                LogUtil.debug("PlayableADActivity", "mediationStart: ");
                CysaRelDispatcher.getInstance().notifyStatus(adId, StatusCode.PRESENT_VIDEO_START);
            }
        }

        @JavascriptInterface
        public void animatedEndCard() {
            LogUtil.debug("PlayableADActivity", "animatedEndCard: ");
            CysaRelDispatcher.getInstance().notifyStatus(adId, StatusCode.PRESENT_VIDEO_FINISHED);
            animated = true;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    collectJsEvents();
                    updateCountAndOrientation(0);
                }
            });
            reportEvent(adData.getVideoEndUrls());
            reportEventWithPage(adData.getEndCardShowUrls(), "animated");
        }

        @JavascriptInterface
        public void MediapageClose() {
            closeWebView();
        }

        @JavascriptInterface
        public void MediapageClick() {
            LogUtil.debug("PlayableADActivity", "MediapageClick: ");
            handleInstallClick();
        }

    }

    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (isAdUrl(url)) {
                // Reveals the page and hides the spinner, which also makes Back be consumed from
                // now on.
                webView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                // After 500 ms the page receives the Android release and a fixed SDK version
                // string, then startAd() is called.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:setAndroidVersion('" + AppUtils.getAndroidVersion() + "')");
                        webView.loadUrl("javascript:setSdkVersionNumber('2.3.0')");
                        webView.loadUrl("javascript:startAd()");
                    }
                }, 500);

                // A skip countdown of zero or more wins over a close countdown, which is used only
                // when positive; for example, skip 5 with close 10 counts 5. With neither, no
                // count starts. On replay, the stored orientation is reused and the count resumed.
                if (adData.getSkipCountdown() >= 0) {
                    if (replaying) {
                        applyOrientation(orientationName, false);
                    } else {
                        updateCountAndOrientation(adData.getSkipCountdown());
                    }
                } else if (adData.getCloseCountdown() > 0) {
                    if (replaying) {
                        applyOrientation(orientationName, false);
                    } else {
                        updateCountAndOrientation(adData.getCloseCountdown());
                    }
                }

                // The delay is in seconds; for example, 3 becomes 3000 ms before
                // showInstallButton() runs.
                if (adData.getInstallButtonDelay() > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:showInstallButton()");
                        }
                    }, adData.getInstallButtonDelay() * 1000);
                }
            } else if (isEndCardUrl(url)) {
                // On the separate end-card page the close button is hidden and rigid is set. The
                // replay button appears only when the payload enables replay.
                hideCloseButton();
                rigid = true;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:setSdkVersionNumber('2.3.0')");
                        if (adData.isReplayEnabled()) {
                            webView.loadUrl("javascript:showReplayBtn()");
                        }
                    }
                });
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            Log.d("PlayableADActivity", "onReceivedError: ");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (error.getDescription() != null) {
                    String str = error.getDescription().toString();
                    accessDenied = str.contains("ERR_ACCESS_DENIED");
                }
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(PlayableADActivity.this);
            String message = "SSL Certificate error.";
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }
            message += " The page will not be loaded.";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 证书无效的页面不加载
                    handler.cancel();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.create().show();
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            // Returning true marks a console message as handled and keeps it out of the log, so
            // page console output is logged only when debug logging is on.
            return !LogUtil.debugEnabled;
        }
    }
}
