/*
 * Shows a playable ad full screen in a WebView and reports events as broadcasts with action
 * "com.cysarel.PlayableADActivity", carrying an int "code" and a "msg". onCreate reads the AdInfo
 * that start() packed into the intent, loads the start page and attaches the JsBridge the page
 * calls. When the start page finishes loading, startAd() runs after a delay. The page then calls
 * bridge methods that broadcast status, send tracking pings and switch to the end page. The back
 * key never leaves the activity, and downloads started by the page are handed to DownloadManager.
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

import com.cysarel.R;
import com.cysarel.model.AdInfo;
import com.cysarel.util.PrefsHelper;
import com.cysarel.util.StorageManager;
import com.cysarel.util.TaskExecutor;

public class PlayableADActivity extends Activity {

  WebView webView;

  AdInfo adInfo;

  /**
   * Wide viewport with overview mode fits the page to the screen width. JavaScript must be on for
   * both the "CysaRel" bridge and the javascript: audio calls in onResume and onPause.
   */
  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"}) @SuppressWarnings("deprecation") @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    webView = new WebView(this);
    FrameLayout.LayoutParams layoutParams =
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
    setContentView(webView, layoutParams);
    // The activity expects to be launched through start(), which stores the AdInfo under
    // "extra_parc"; adInfo is used right away below without a null check.
    adInfo = getIntent().getParcelableExtra("extra_parc");
    WebSettings webSettings = webView.getSettings();
    webSettings.setUseWideViewPort(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new JsBridge(), "CysaRel");
    webView.setWebViewClient(new AdWebViewClient());
    webView.setWebChromeClient(new WebChromeClient());
    //保存userAgent
    PrefsHelper.getInstance(this).saveUserAgent(webView.getSettings().getUserAgentString());

    // Both branches load a URL in the same form that isAdUrl compares against, so the delayed
    // startAd() fires whichever start page is used.
    if (TextUtils.isEmpty(adInfo.getStartLocalPath())) {
      //本地start文件不存在时使用在线地址
      webView.loadUrl(adInfo.getUrl());
    } else {
      webView.loadUrl("file://" + adInfo.getStartLocalPath());
    }

    webView.setDownloadListener(new DownloadListener() {
      @Override public void onDownloadStart(String url, String userAgent, String contentDisposition,
          String mimetype, long contentLength) {
        // With an empty cache dir, code 4 (download error) is broadcast and nothing is enqueued.
        if (TextUtils.isEmpty(StorageManager.getInstance().getCacheDir())) {
          sendResultBroadcast(4, getString(R.string.download_error));
        } else {
          DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
          DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
          request.setNotificationVisibility(
              DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
          // The file is saved to the public Downloads folder under the ad's app name, for example
          // "game.apk".
          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
              adInfo.getAppName());
          downloadManager.enqueue(request);

          //点击监播
          TaskExecutor.getInstance().pingUrls(adInfo.getClickTrackUrls());

          Toast.makeText(PlayableADActivity.this,
              getString(R.string.download_app) + adInfo.getAppName(), Toast.LENGTH_SHORT)
              .show();
        }
      }
    });
  }

  private boolean isAdUrl(String url) {
    return !TextUtils.isEmpty(url) && (TextUtils.equals(url,
        "file://" + adInfo.getStartLocalPath()) || TextUtils.equals(url, adInfo.getUrl()));
  }

  /**
   * Back first steps through the WebView history. Otherwise it is consumed, so the page's close
   * call (MediapageClose, which calls finish) is the way out. Other keys get the default handling.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && shouldGoBack()) {
      webView.goBack();
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      //屏蔽返回键
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * False once the end page is showing, as either the local copy or the end URL, so back cannot
   * lead from the end page into the ad. It is also false when there is no history.
   */
  private boolean shouldGoBack() {
    String currentUrl = webView.getUrl();
    String endUrl = adInfo.getEndUrl();
    return (!TextUtils.equals(currentUrl, "file://" + adInfo.getEndLocalPath()))
        && !TextUtils.equals(currentUrl, endUrl) && webView.canGoBack();
  }

  /**
   * The code values used with this method match StatusCode: 0 page closed, 2 go to app store, 3
   * media start and 4 download error.
   */
  private void sendResultBroadcast(int code, String msg) {
    Intent intent = new Intent();
    intent.setAction("com.cysarel.PlayableADActivity");
    intent.putExtra("code", code);
    intent.putExtra("msg", msg);
    sendBroadcast(intent);
  }

  /**
   * The script expects the page to provide jQuery and an element with id bgMusicPlayer.
   */
  @Override protected void onResume() {
    super.onResume();
    //开始播放音频
    webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
  }

  @Override protected void onPause() {
    super.onPause();
    //暂停播放音频
    webView.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    webView.destroy();
  }

  private class AdWebViewClient extends WebViewClient {

    /**
     * Every navigation is loaded into this same WebView instead of another app. Returning true
     * tells WebView that the load has been handled here.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
      webView.loadUrl(url);
      return true;
    }

    @Override public void onPageFinished(WebView view, String url) {
      if (isAdUrl(url)) {
        // new Handler() binds to the calling thread's looper. onPageFinished runs on the UI
        // thread, so startAd() runs there 500 ms later.
        new Handler().postDelayed(new Runnable() {
          @Override public void run() {
            webView.loadUrl("javascript:startAd()");
          }
        }, 500);
      }
    }
  }

  /**
   * The page reaches these methods as window.CysaRel. They run on a WebView background thread, so
   * the methods that change the page post that work to the view's thread.
   */
  private class JsBridge {

    @JavascriptInterface public void mediationStart() {
      sendResultBroadcast(3, getString(R.string.media_start));
      //第三方监播（开始播放监播）
      TaskExecutor.getInstance().pingUrls(adInfo.getStartTrackUrls());
    }

    @JavascriptInterface public void mediationEnd() {
      // This sends code 3, the same code mediationStart uses, with the media end text as msg.
      sendResultBroadcast(3, getString(R.string.media_end));

      // The load-end pings go out from the posted runnable once the end page load is issued, while
      // the end pings just below go out at once.
      webView.post(new Runnable() {
        public void run() {
          //加载end页
          if (TextUtils.isEmpty(adInfo.getEndLocalPath())) {
            webView.loadUrl(adInfo.getEndUrl());
          } else {
            webView.loadUrl("file://" + adInfo.getEndLocalPath());
          }

          //第三方监播（素材加载完成监播）
          TaskExecutor.getInstance().pingUrls(adInfo.getLoadEndTrackUrls());
        }
      });
      //第三方监播（素材播放完成监播）
      TaskExecutor.getInstance().pingUrls(adInfo.getEndTrackUrls());
    }

    @JavascriptInterface public void MediapageClose() {
      // The broadcast is sent before finish, so the receiver gets code 0 as the activity closes.
      // The close pings follow.
      sendResultBroadcast(0, getString(R.string.media_page_close));
      finish();

      //第三方监播(关闭)
      TaskExecutor.getInstance().pingUrls(adInfo.getCloseTrackUrls());
    }

    @JavascriptInterface public void MediapageClick() {
      //获取Url
      final String url = adInfo.getClickUrl();
      if (TextUtils.isEmpty(url)) {
        //没必要打开空链接，直接返回
        return;
      }

      //在WebView内打开
      if (adInfo.isBuiltinSystem()) {
        // The click target is loaded inside the ad's own WebView. The load is posted because this
        // method runs off the UI thread.
        webView.post(new Runnable() {
          public void run() {
            webView.loadUrl(url);
          }
        });
      } else {
        //打开浏览器
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Otherwise the URL goes out as ACTION_VIEW to whatever app handles it.
        startActivity(intent);
      }

      // Code 2 is sent after either kind of navigation, and only when the click URL is non-empty.
      sendResultBroadcast(2, getString(R.string.goto_app_store));
    }

    @JavascriptInterface public void mediationEndLoading() {
      sendResultBroadcast(3, getString(R.string.media_end_loading));
    }
  }

  /**
   * From a non-Activity context, such as the Application, FLAG_ACTIVITY_NEW_TASK is needed to
   * start an activity. The AdInfo travels as a Parcelable under "extra_parc", which onCreate reads
   * back.
   */
  public static void start(Context context, @NonNull AdInfo adInfo) {
    Intent intent = new Intent(context, PlayableADActivity.class);
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    Bundle bundle = new Bundle();
    bundle.putParcelable("extra_parc", adInfo);
    intent.putExtras(bundle);
    context.startActivity(intent);
  }
}
