/*
 * Wraps one ad's JSON object from the server response and exposes its fields through getters that
 * fall back to defaults instead of throwing. It also carries client-side state that is set later:
 * local file paths for the ad page and end card, and a unique id. Tracking URL lists are read from
 * arrays under the "tracking" object. Banner settings are read from a nested "banner" object
 * wrapped in Banner.
 */
package com.cysarel.entity;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一条广告的内容，读自应答的 "ad" 对象
 */
public class AdPayload {

    /**
     * Getters read this object on every call rather than caching values.
     */
    private final JSONObject ad;
    private String localAdPath;
    private String localEndCardPath;
    private String uniqueId;

    AdPayload(JSONObject ad) {
        this.ad = ad;
    }

    public String getAdUnitId() {
        // The null fallback makes a missing key yield null, which AdRecord.getAdUnitId turns into
        // the record id.
        return ad.optString("ad_unit_id", null);
    }

    public boolean isNative() {
        // A missing "type" gives an empty string, so neither isNative nor isNativeExpress is true.
        return "native".equals(ad.optString("type"));
    }

    public boolean isNativeExpress() {
        return "native_express".equals(ad.optString("type"));
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getAdUrl() {
        return ad.optString("ad_url");
    }

    public String getEndCardUrl() {
        return ad.optString("end_card_url");
    }

    public String getLocalAdPath() {
        return localAdPath;
    }

    public void setLocalAdPath(String localAdPath) {
        this.localAdPath = localAdPath;
    }

    public String getLocalEndCardPath() {
        return localEndCardPath;
    }

    public void setLocalEndCardPath(String localEndCardPath) {
        this.localEndCardPath = localEndCardPath;
    }

    public String getAppId() {
        return ad.optString("app_id");
    }

    public String getDownloadUrl() {
        return ad.optString("download_url");
    }

    public String getMarketUrl() {
        return ad.optString("market_url");
    }

    public boolean isDownloadDirectly() {
        return ad.optBoolean("download_directly");
    }

    public int getCloseCountdown() {
        return ad.optInt("close_countdown");
    }

    public int getSkipCountdown() {
        // Gives -1 when absent, so a missing key differs from a zero countdown. The other
        // countdowns default to 0.
        return ad.optInt("skip_countdown", -1);
    }

    public int getInstallButtonDelay() {
        return ad.optInt("install_button_delay");
    }

    public boolean isReplayEnabled() {
        return ad.optBoolean("replay");
    }

    public boolean isCloseWithoutConfirm() {
        return ad.optBoolean("close_without_confirm");
    }

    /**
     * 页面交互事件上报地址，events 为 "x,y,t:..." 串
     */
    public String getEventsUrl(String events) {
        // A missing events_url gives an empty base, so the result is only the query part. The
        // events string is encoded as a query value.
        return Uri.parse(ad.optString("events_url")).buildUpon()
                .appendQueryParameter("events", events).build().toString();
    }

    public String getCloseUrl() {
        // Returns "" when there is no tracking object. The "close" entry is read as a single URL,
        // unlike the list-valued events.
        return ad.optJSONObject("tracking") == null ? "" : ad.optJSONObject("tracking").optString("close");
    }

    public List<String> getShowTrackingUrls() {
        return trackingUrls("show");
    }

    public List<String> getClickUrls() {
        return trackingUrls("click");
    }

    public List<String> getVideoEndUrls() {
        return trackingUrls("video_end");
    }

    public List<String> getVideoErrorUrls() {
        return trackingUrls("video_error");
    }

    public List<String> getEndCardShowUrls() {
        return trackingUrls("end_card_show");
    }

    public List<String> getEndCardClickUrls() {
        return trackingUrls("end_card_click");
    }

    public List<String> getEndCardCloseUrls() {
        return trackingUrls("end_card_close");
    }

    public List<String> getDownloadStartUrls() {
        return trackingUrls("download_start");
    }

    public List<String> getDownloadFinishUrls() {
        return trackingUrls("download_finish");
    }

    /**
     * Always returns a new list, empty when "tracking" or the named array is absent. The loop
     * condition tests the array for null, so one loop covers both cases. optString turns
     * non-string elements into strings.
     */
    private List<String> trackingUrls(String name) {
        List<String> urls = new ArrayList<>();
        JSONObject tracking = ad.optJSONObject("tracking");
        JSONArray array = tracking == null ? null : tracking.optJSONArray(name);
        for (int i = 0; array != null && i < array.length(); i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }

    /**
     * 原生广告素材: title, description
     */
    public String getNativeAsset(String name) {
        JSONObject nativeAd = ad.optJSONObject("native");
        // Empty string when there is no "native" object or the asset is missing.
        return nativeAd == null ? "" : nativeAd.optString(name);
    }

    public Banner getBanner() {
        JSONObject banner = ad.optJSONObject("banner");
        // Never returns null. A missing "banner" becomes an empty object, so Banner getters give
        // "" and 0.
        return new Banner(banner == null ? new JSONObject() : banner);
    }

    public static class Banner {

        private final JSONObject banner;

        Banner(JSONObject banner) {
            this.banner = banner;
        }

        public String getUrl() {
            return banner.optString("url");
        }

        public String getTargetUrl() {
            return banner.optString("target_url");
        }

        /**
         * 刷新间隔(毫秒)，应答中以秒给出
         */
        public long getRefreshInterval() {
            // For example, refresh_interval 30 gives 30000. A missing value gives 0.
            return banner.optLong("refresh_interval") * 1000;
        }
    }
}
