/*
 * Builds an AdInfo from the JSON text of an ad response. Missing keys become empty strings through
 * optString, and a missing open_in_webview becomes false. Malformed JSON is logged and parse still
 * returns the AdInfo, possibly with some fields filled, so callers never get null.
 */
package com.cysarel.utils;

import com.cysarel.model.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析广告请求的应答（JSON）
 */
public class AdInfoParser {

    public static AdInfo parse(String content) {
        AdInfo adInfo = new AdInfo();
        try {
            // Throws before any setter runs when content is not a JSON object, which leaves every
            // field at its default.
            JSONObject object = new JSONObject(content);
            adInfo.setVideoPageUrl(object.optString("video_page_url"));
            adInfo.setLandingPageUrl(object.optString("landing_page_url"));
            // target_url is stored as the click URL.
            adInfo.setTargetUrl(object.optString("target_url"));
            adInfo.setOpenInWebView(object.optBoolean("open_in_webview"));
            adInfo.setDownloadFileName(object.optString("download_file_name"));
            adInfo.setVideoStartTrackUrl(object.optString("video_start_track_url"));
            adInfo.setVideoEndTrackUrl(object.optString("video_end_track_url"));
            adInfo.setLandingPageTrackUrl(object.optString("landing_page_track_url"));
            adInfo.setCloseTrackUrl(object.optString("close_track_url"));
            adInfo.setDownloadStartTrackUrl(object.optString("download_start_track_url"));
            adInfo.setDownloadCompleteTrackUrl(object.optString("download_complete_track_url"));
            adInfo.setInstallTrackUrl(object.optString("install_track_url"));
        } catch (JSONException e) {
            Logger.error("AdInfoParser", "bad ad answer: " + e);
        }
        return adInfo;
    }
}
