/*
 * Presents one native ad. Title and description come from the payload's native assets. getAdView
 * builds a view through the host render or as a WebView, then binds it for attach events. Show
 * tracking is sent once, on the first notifyImpressed call.
 */
package com.cysarel.nativead;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.cysarel.entity.AdPayload;
import com.cysarel.tracking.TrackingReporter;
import com.cysarel.util.LogUtil;

/**
 * 一条原生广告: 有 render 时由宿主生成视图，否则 (原生模板) 显示广告自身页面
 */
public class NativeAd {

  private final AdPayload payload;
  private final NativeAdRender render;
  private final NativeAdBinder binder;
  private boolean impressed;

  public NativeAd(AdPayload payload, NativeAdRender render, NativeAdBinder binder) {
    this.payload = payload;
    this.render = render;
    this.binder = binder;
  }

  public NativeAd(AdPayload payload, NativeAdBinder binder) {
    this(payload, null, binder);
  }

  public String getTitle() {
    return payload.getNativeAsset("title");
  }

  public String getDescription() {
    return payload.getNativeAsset("description");
  }

  /**
   * 广告视图，宿主把它加到自己的界面上
   */
  public View getAdView() {
    View view;
    if (render != null) {
      view = render.createAdView(binder.context, this);
    } else {
      WebView webView = new WebView(binder.context);
      // A local copy of the ad page, when its path is set, is loaded as a file URL in place of the
      // remote ad URL.
      webView.loadUrl(TextUtils.isEmpty(payload.getLocalAdPath())
          ? payload.getAdUrl() : "file://" + payload.getLocalAdPath());
      view = webView;
    }
    // Each call creates and binds a new view, which adds another attach listener.
    binder.bind(view);
    return view;
  }

  public void notifyImpressed(View view) {
    // The flag is per NativeAd, so later calls, even with other views, report nothing.
    if (!impressed) {
      impressed = true;
      // The view's context is used to send the show URLs.
      TrackingReporter.report(view.getContext(), payload.getShowTrackingUrls(), null);
    }
  }

  public void notifyDisappear(View view) {
    LogUtil.debug("NativeAd", "ad view gone: " + view);
  }
}
