/*
 * Builds a native ad request URL for one app and ad unit and sends it through the shared
 * RequestQueue. On success, a subclass stores the payload and builds a NativeAd, which is passed
 * to the listener. Failures, including a cleared context, reach the listener as a status code and
 * its text. The context is held weakly, so a pending load does not keep it alive.
 */
package com.cysarel.nativead;

import android.content.Context;

import com.cysarel.CysaRel;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdPayload;
import com.cysarel.entity.AdType;
import com.cysarel.http.ErrorResponse;
import com.cysarel.http.ResponseCallbacks;
import com.cysarel.network.RequestQueueProvider;
import com.cysarel.network.request.PayloadRequest;
import com.cysarel.util.AdRequestBuilderFactory;

import java.lang.ref.WeakReference;

/**
 * 原生广告加载: 请求 native 类型的广告，交给子类生成 NativeAd 后回调宿主
 */
public abstract class BaseNativeAdLoader {

  public interface NativeAdListener {
    void onNativeAdLoaded(NativeAd ad);

    void onNativeAdFailed(int code, String msg);
  }

  protected final WeakReference<Context> contextRef;
  protected final CysaRel cysaRel;
  private final String appId;
  private final String adUnitId;
  private NativeAdListener listener;

  public BaseNativeAdLoader(Context context, String appId, String adUnitId) {
    this.contextRef = new WeakReference<>(context);
    this.cysaRel = CysaRel.init(context, appId);
    this.appId = appId;
    this.adUnitId = adUnitId;
  }

  public void loadAd(NativeAdListener listener) {
    // Replaced on each call, so a result from an earlier load goes to the latest listener.
    this.listener = listener;
    Context context = contextRef.get();
    if (context == null) {
      // The weak reference was cleared, so there is no context to build or send the request.
      notifyFailure(StatusCode.CONTEXT_UNINITIALIZED);
      return;
    }
    // The request is typed NATIVE and marked with source "user".
    String url = RequestQueueProvider.buildUrl(new AdRequestBuilderFactory.Builder(
        context, appId, adUnitId
    ).type(AdType.NATIVE)
        .source("user")
        .build());
    RequestQueueProvider.getInstance(context).add(new PayloadRequest(url,
        new ResponseCallbacks.ResponseListener<AdPayload>() {
          @Override
          public void onResponse(AdPayload payload) {
            // onPayloadLoaded runs before buildAd, so a subclass can prepare the payload first.
            // When buildAd returns null, the listener gets neither callback.
            onPayloadLoaded(payload);
            NativeAd ad = buildAd(payload);
            if (ad != null && BaseNativeAdLoader.this.listener != null) {
              BaseNativeAdLoader.this.listener.onNativeAdLoaded(ad);
            }
          }
        },
        new ResponseCallbacks.ErrorListener() {
          @Override
          public void onErrorResponse(ErrorResponse error) {
            notifyFailure(error.statusCode);
          }
        }));
  }

  protected void notifyFailure(StatusCode statusCode) {
    // Does nothing when loadAd was given no listener. The message is the enum constant's toString.
    if (listener != null) {
      listener.onNativeAdFailed(statusCode.code, statusCode.toString());
    }
  }

  protected abstract NativeAd buildAd(AdPayload payload);

  protected abstract void onPayloadLoaded(AdPayload payload);
}
