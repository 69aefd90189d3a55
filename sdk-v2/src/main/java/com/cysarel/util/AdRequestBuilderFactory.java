/*
 * Builds the v2 ad request query string. It starts from the shared device parameters of
 * RequestBuilder, then adds ad type, banner size, source, channel and the current GDPR consent.
 * Every builder setter is optional and chainable, and an unset value becomes an empty parameter
 * instead of being dropped.
 */
package com.cysarel.util;

import android.content.Context;
import android.net.Uri;

import com.cysarel.CysaRelSettings;
import com.cysarel.entity.AdType;
import com.cysarel.entity.BannerSize;

import java.util.Locale;

/**
 * v2 广告请求参数: 设备参数之外加上广告类型、尺寸、来源、渠道和 GDPR 状态
 */
public class AdRequestBuilderFactory {

    public static class Builder {

        private final Context context;
        private final String appId;
        private final String adUnitId;
        private AdType type;
        private BannerSize bannerSize;
        private String source;
        private String channelId;

        public Builder(Context context, String appId, String adUnitId) {
            this.context = context;
            this.appId = appId;
            this.adUnitId = adUnitId;
        }

        public Builder type(AdType type) {
            this.type = type;
            return this;
        }

        public Builder bannerSize(BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder channelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /**
         * ad_type is the enum constant's name lowercased with Locale.US, so the device locale
         * cannot change it. A size of width 320 and height 50 gives banner_size=320x50. Only
         * source and channel are URL-encoded; for example, source "a b" becomes a%20b.
         */
        public String build() {
            String params = RequestBuilder.buildParams(context, appId, adUnitId);
            return params
                    + "&ad_type=" + (type == null ? "" : type.name().toLowerCase(Locale.US))
                    + "&banner_size=" + (bannerSize == null ? "" : bannerSize.width + "x" + bannerSize.height)
                    + "&source=" + Uri.encode(source == null ? "" : source)
                    + "&channel_id=" + Uri.encode(channelId == null ? "" : channelId)
                    + "&gdpr_consent=" + CysaRelSettings.getGDPRConsent().name();
        }
    }
}
