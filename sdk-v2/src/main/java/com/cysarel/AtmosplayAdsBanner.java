/*
 * Loads banner ads and keeps them refreshing on the main thread. loadAd posts a message to the
 * handler, which calls requestAd. requestAd builds a banner request URL and queues a
 * PayloadRequest tagged with this object. A successful response stores the banner's refresh
 * interval in the shared BackoffPolicy and builds an AtmosBannerView; once that view is prepared
 * it is added to the container, passed to the listener, and the banner it replaces is destroyed.
 * When a view is exposed, or a request fails, the next request is scheduled after the policy's
 * delay if that delay is positive, so the cycle runs until destroy clears pending messages and
 * cancels tagged requests.
 */
package com.cysarel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cysarel.network.RequestQueueProvider;
import com.cysarel.network.request.PayloadRequest;
import com.cysarel.util.AdRequestBuilderFactory;
import com.cysarel.util.BackoffPolicy;
import com.cysarel.util.SdkUtils;
import com.cysarel.constants.StatusCode;
import com.cysarel.http.ErrorResponse;
import com.cysarel.http.RequestQueue;
import com.cysarel.http.ResponseCallbacks;
import com.cysarel.entity.AdPayload;
import com.cysarel.entity.AdType;
import com.cysarel.entity.BannerSize;
import com.cysarel.presenter.widget.AtmosBannerView;

/**
 * Display a banner
 */
public class AtmosplayAdsBanner {

  private Context context;
  private ViewGroup bannerContainer;
  private BannerListener bannerListener;

  /**
   * bannerView is the newest view built from a response; previousBannerView holds the view it
   * replaces until the new one reports prepared.
   */
  private AtmosBannerView bannerView, previousBannerView;
  private BannerSize bannerSize;
  private String channelId, appId, adUnitId;

  private RequestQueue requestQueue;
  private BackoffPolicy retryPolicy;

  /**
   * Bound to the main looper so requestAd, and the callbacks it triggers, run on the UI thread;
   * message 0 is the only one acted on.
   */
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == 0) {
        requestAd();
      }
    }
  };

  public AtmosplayAdsBanner(Context context, String appKey, String adUnitId) {
    // Defaults to a 320x50 banner with no container, so the caller must add the prepared view
    // itself.
    this(context, appKey, adUnitId, BannerSize.BANNER_320x50, null);
  }

  /**
   * @param appKey appId assigned by AtmosplayAds platform
   * @param adUnitId adUnitId assigned by AtmosplayAds platform
   * @param bannerSize size for banner, {@link BannerSize}
   * @param bannerContainer auto added to bannerContainer if not null
   */
  public AtmosplayAdsBanner(Context context, String appKey, String adUnitId,
                            BannerSize bannerSize, ViewGroup bannerContainer) {
    this.context = context;
    this.appId = appKey;
    this.adUnitId = adUnitId;
    this.bannerSize = bannerSize;
    this.bannerContainer = bannerContainer;
    this.requestQueue = RequestQueueProvider.getInstance(context.getApplicationContext());
    this.retryPolicy = BackoffPolicy.getInstance(context);
  }

  /**
   * Invoke loadAd(), then onBannerPrepared() will be called in {@link BannerListener} when
   * ad data is ready.
   */
  public void loadAd() {
    // Even a zero delay goes through the handler, so the request runs on the main thread and
    // replaces any pending refresh.
    scheduleRequest(0L);
  }

  private void requestAd() {
    // A view that exists but has not been shown is reused: the listener is told again and no
    // network request is made, so repeated loadAd calls do not pile up unseen banners.
    if (bannerView != null && !bannerView.hasShown()) {
      // waiting for impression
      if (bannerListener != null) {
        bannerListener.onBannerPrepared(bannerView);
      }
      return;
    }

    if (CysaRelSettings.isCheckPermission) {
      SdkUtils.requestPermissions(context);
    }

    String requestUrl = RequestQueueProvider.buildUrl(new AdRequestBuilderFactory.Builder(
            context, appId, adUnitId
    ).type(AdType.BANNER)
            .bannerSize(bannerSize)
            .source("user")
            .channelId(channelId)
            .build());

    // An empty URL means the request parameters could not be built; it is reported as a failure
    // and also follows the retry path in onRequestFailed.
    if (TextUtils.isEmpty(requestUrl)) {
      onRequestFailed(StatusCode.REQUEST_PARAMS_ERROR);
      return;
    }

    PayloadRequest request = new PayloadRequest(requestUrl,
            new ResponseCallbacks.ResponseListener<AdPayload>() {
              @Override
              public void onResponse(AdPayload object) {
                // The payload's refresh interval becomes the delay applied after the new view's
                // exposure; scheduleRequest treats it as milliseconds, and zero or less stops
                // automatic refresh.
                retryPolicy.setDelay(object.getBanner().getRefreshInterval());
                showBanner(object);
              }
            },
            new ResponseCallbacks.ErrorListener() {
              @Override
              public void onErrorResponse(ErrorResponse error) {
                onRequestFailed(error.statusCode);
              }
            });

    // The tag lets destroy cancel this request through requestQueue.cancel(this).
    request.setTag(this);
    requestQueue.add(request);
  }

  private void showBanner(AdPayload payload) {
    // The old view is kept until the new one is prepared, so the slot is not emptied while the new
    // banner loads; it is destroyed only after the new one is added.
    previousBannerView = bannerView;

    bannerView = new AtmosBannerView(context, payload.getBanner(), bannerSize, new BannerListener() {
      @Override
      public void onBannerPrepared(AtmosBannerView banner) {
        if (bannerContainer != null) {
          bannerContainer.addView(banner);
        }
        if (bannerListener != null) {
          bannerListener.onBannerPrepared(banner);
        }
        if (previousBannerView != null) {
          previousBannerView.destroy();
        }
      }

      @Override
      public void onBannerPreparedFailed(int code, String msg) {
        if (bannerListener != null) {
          bannerListener.onBannerPreparedFailed(code, msg);
        }
      }

      @Override
      public void onBannerClicked() {
        if (bannerListener != null) {
          bannerListener.onBannerClicked();
        }
      }
    });

    bannerView.setExposureListener(new AtmosBannerView.ExposureListener() {
      @Override
      public void onExposure() {
        // Refresh is timed from exposure rather than from load, so a banner that is never seen
        // does not itself start the next request.
        if (hasRetryDelay()) {
          scheduleRequest(retryPolicy.getDelay());
        }

      }
    });
  }

  private boolean hasRetryDelay() {
    return retryPolicy.getDelay() > 0;
  }

  private void onRequestFailed(StatusCode statusCode) {
    // A null status becomes UNKNOWN so the listener always receives a code and a message.
    if (statusCode == null) {
      statusCode = StatusCode.UNKNOWN;
    }

    if (bannerListener != null) {
      bannerListener.onBannerPreparedFailed(statusCode.code, statusCode.toString());
    }

    // The retry uses the delay in effect before this failure, and the reset below applies only to
    // later schedules; if that delay is zero, no retry is queued here.
    if (hasRetryDelay()) {
      scheduleRequest(retryPolicy.getDelay());
    }

    // A no-ad answer switches to the policy's no-ad delay; any other failure switches to its base
    // delay.
    if (statusCode == StatusCode.PRELOAD_NO_AD) {
      retryPolicy.setDelay(retryPolicy.getNoAdDelay());
    } else {
      retryPolicy.setDelay(retryPolicy.getBaseDelay());
    }
  }

  private void scheduleRequest(long ms) {
    // Clearing every pending message first keeps at most one request queued; for example, calling
    // loadAd during a 30000 ms refresh wait drops that wait and requests at once.
    handler.removeCallbacksAndMessages(null);
    handler.sendEmptyMessageDelayed(0, ms);
  }


  public void setBannerSize(BannerSize bannerSize) {
    this.bannerSize = bannerSize;
  }

  /**
   * @param bannerContainer if not null, banner view will auto add to the container
   */
  public void setBannerContainer(ViewGroup bannerContainer) {
    this.bannerContainer = bannerContainer;
  }

  public void setBannerListener(BannerListener bannerListener) {
    this.bannerListener = bannerListener;
  }

  /**
   * @param channelId Channel ID need to be set when you use multiple ChannelIDs under same APP.
   */
  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  public void destroy() {
    // Stops pending refreshes, cancels queued requests tagged with this object, then destroys the
    // current view.
    handler.removeCallbacksAndMessages(null);
    requestQueue.cancel(this);
    if (bannerView != null) {
      bannerView.destroy();
    }
  }
}
