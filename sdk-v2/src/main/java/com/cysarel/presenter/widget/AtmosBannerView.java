/*
 * Banner ad WebView, sized in dp from a BannerSize, that loads the banner URL as soon as it is
 * constructed. The listener gets one outcome: prepared after the first page finish, or failed with
 * NETWORK_ERROR when the main frame errors first. Any navigation the page starts is cancelled, and
 * the banner's target URL is opened in another app and reported as a click. Exposure is reported
 * once, the first time the view is attached or its window visibility changes while isShown() is
 * true.
 */
package com.cysarel.presenter.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cysarel.BannerListener;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdPayload;
import com.cysarel.entity.BannerSize;

/**
 * 横幅: 按尺寸显示应答给的横幅页面；页面载完即就绪，页面内点击打开横幅目标地址
 */
public class AtmosBannerView extends WebView {

    public interface ExposureListener {
        void onExposure();
    }

    private final AdPayload.Banner banner;
    private final BannerListener listener;
    private ExposureListener exposureListener;
    private boolean shown;

    public AtmosBannerView(Context context, AdPayload.Banner banner, BannerSize size, BannerListener listener) {
        super(context);
        this.banner = banner;
        this.listener = listener;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams((int) (size.width * density), (int) (size.height * density)));
        setWebViewClient(new WebViewClient() {
            // Guards the single outcome; whichever comes first, finish or main-frame failure, sets
            // it.
            private boolean prepared;

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!prepared) {
                    prepared = true;
                    AtmosBannerView.this.listener.onBannerPrepared(AtmosBannerView.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                failed(request);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                failed(request);
            }

            // a page whose main frame failed is reported failed, and its onPageFinished no longer prepared
            private void failed(WebResourceRequest request) {
                if (request.isForMainFrame() && !prepared) {
                    prepared = true;
                    AtmosBannerView.this.listener.onBannerPreparedFailed(StatusCode.NETWORK_ERROR.code, StatusCode.NETWORK_ERROR.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                openTarget();
                return true;
            }
        });
        loadUrl(banner.getUrl());
    }

    private void openTarget() {
        // NEW_TASK is needed because the view's context may not be an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getTargetUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        listener.onBannerClicked();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkExposure();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        checkExposure();
    }

    private void checkExposure() {
        // isShown() needs this view and every ancestor to be visible and attached, so attaching
        // inside a hidden parent does not count.
        if (!shown && isShown()) {
            shown = true;
            if (exposureListener != null) {
                exposureListener.onExposure();
            }
        }
    }

    public void setExposureListener(ExposureListener exposureListener) {
        this.exposureListener = exposureListener;
    }

    public boolean hasShown() {
        return shown;
    }

    @Override
    public void destroy() {
        // Removed from its parent before destruction so the layout no longer holds the destroyed
        // WebView.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        super.destroy();
    }
}
