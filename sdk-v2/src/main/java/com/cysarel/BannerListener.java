/*
 * Receives banner events: a prepared view, a failure code and message, and clicks.
 */
package com.cysarel;

import com.cysarel.presenter.widget.AtmosBannerView;

public interface BannerListener {

  void onBannerPrepared(AtmosBannerView banner);

  void onBannerPreparedFailed(int code, String msg);

  void onBannerClicked();
}
