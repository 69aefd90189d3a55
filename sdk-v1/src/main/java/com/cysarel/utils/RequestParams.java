/*
 * Builds the URL-encoded query string for an ad request from the app id and key plus package,
 * build, locale, screen, network and user-agent details. Any exception while gathering or encoding
 * them is logged and turns the result into null, so callers must check for null before sending.
 */
package com.cysarel.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 广告请求参数：应用信息与设备信息，URL 编码后的查询串；无法组装时为 null
 */
public class RequestParams {

    public static String build(Context context, String appId, String appKey) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm.getActiveNetworkInfo();

            // LinkedHashMap keeps insertion order, so the query lists keys in exactly this order:
            // it starts app_id=...&app_key=..., and os_version comes before device_model.
            Map<String, String> map = new LinkedHashMap<>();
            map.put("app_id", appId);
            map.put("app_key", appKey);
            map.put("app_bundle_id", context.getPackageName());
            map.put("app_version", pi.versionName);
            map.put("os_version", Build.VERSION.RELEASE);
            map.put("device_model", Build.MODEL);
            map.put("manufacturer", Build.MANUFACTURER);
            map.put("brand", Build.BRAND);
            map.put("language", Locale.getDefault().getLanguage());
            map.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            // With no active network the type is the literal none rather than null.
            map.put("network_connection_type", network == null ? "none" : network.getTypeName());
            map.put("width", String.valueOf(dm.widthPixels));
            map.put("height", String.valueOf(dm.heightPixels));
            map.put("dpi", String.valueOf(dm.densityDpi));
            map.put("user_agent", NetworkUtils.getUserAgent(context));

            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // A null value, such as a missing versionName or android_id, becomes an empty
                // string, giving key= instead of an exception from URLEncoder.encode.
                String value = entry.getValue() == null ? "" : entry.getValue();
                // The ampersand is skipped only while the builder is still empty, so the output
                // reads app_id=app1&app_key=key1&... with no leading separator.
                sb.append(sb.length() == 0 ? "" : "&").append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(value, "UTF-8"));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.error("RequestParams", "build failed: " + e);
            return null;
        }
    }
}
