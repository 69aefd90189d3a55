/*
 * Builds an AdInfo from a JSON response string. optString and optBoolean return "" or false for
 * missing keys, so absent fields become empty rather than null.
 */
package com.cysarel.request;

import com.cysarel.model.AdInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把广告应答（JSON）解析为 AdInfo；解析不了时各项为空
 */
public final class AdInfoParser {

    public static AdInfo parse(String response) {
        AdInfo adInfo = new AdInfo();
        try {
            JSONObject obj = new JSONObject(response);
            adInfo.setVideoPageUrl(obj.optString("video_page_url"));
            adInfo.setLandingPageUrl(obj.optString("landing_page_url"));
            adInfo.setTargetUrl(obj.optString("target_url"));
            adInfo.setOpenInWebView(obj.optBoolean("open_in_webview"));
            adInfo.setAppName(obj.optString("app_name"));
            adInfo.setMediationStartUrl(obj.optString("mediation_start_url"));
            adInfo.setMediationEndUrl(obj.optString("mediation_end_url"));
            adInfo.setLandingPageReportUrl(obj.optString("landing_page_report_url"));
            adInfo.setPageCloseReportUrl(obj.optString("page_close_report_url"));
            adInfo.setDownloadReportUrl(obj.optString("download_report_url"));
            adInfo.setDownloadCompleteReportUrl(obj.optString("download_complete_report_url"));
            adInfo.setPackageAddedReportUrl(obj.optString("package_added_report_url"));
        } catch (JSONException e) {
            // Only the JSONObject constructor throws here, so after a failed parse every field is
            // still null or false and the empty AdInfo is returned.
            Logger.warn("AdInfoParser", "bad answer: " + e.getMessage());
        }
        return adInfo;
    }
}
