/*
 * Loads native ads that the app renders through a NativeAdRender supplied with setAdRender.
 * onPayloadLoaded tags each payload with a random UUID and caches it in cysaRel under that id.
 * buildAd turns a payload into a NativeAd, wired to a NativeAdBinder whose view events report
 * impressions (type 2) and disappearances (type 3) to that ad.
 */
package com.cysarel;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdPayload;
import com.cysarel.nativead.BaseNativeAdLoader;
import com.cysarel.nativead.NativeAd;
import com.cysarel.nativead.NativeAdBinder;
import com.cysarel.nativead.NativeAdRender;

import java.util.UUID;

public final class PlayableNativeAd extends BaseNativeAdLoader {

  private NativeAdRender adRender;


  public PlayableNativeAd(Context context, String appId, String adUnitId) {
    super(context, appId, adUnitId);
  }

  @Override
  protected NativeAd buildAd(AdPayload payload) {
    // A missing render is treated as a setup error and thrown, rather than reported through
    // notifyFailure.
    if (adRender == null) {
      throw new RuntimeException("Native Ad needs set up NativeAdRender.");
    }

    // A payload of another ad type is reported as KEY_ERROR and yields null instead of an ad.
    if (!payload.isNative()) {
      Log.e("NativeAd", "payload info was not Native Ad, please check you APP_ID and AD_UNIT_ID");
      notifyFailure(StatusCode.KEY_ERROR);
      return null;
    }

    final NativeAdBinder adBinder = new NativeAdBinder(contextRef.get());
    final NativeAd nativeAd = new NativeAd(payload, adRender, adBinder);
    adBinder.setViewEventListener(new NativeAdBinder.ViewEventListener() {
      @Override
      public void onViewEvent(View view, int eventType) {
        // 2: impressed, 3: disappeared
        if (eventType == 2) {
          nativeAd.notifyImpressed(view);
        } else if (eventType == 3) {
          nativeAd.notifyDisappear(view);
        }
      }
    });
    return nativeAd;
  }

  @Override
  protected void onPayloadLoaded(AdPayload payload) {
    String id = UUID.randomUUID().toString();
    payload.setUniqueId(id);
    cysaRel.cachePayload(id, payload);
  }

  public void setAdRender(NativeAdRender adRender) {
    this.adRender = adRender;
  }

}
