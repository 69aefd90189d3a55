package com.cysarel.request;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的偏好存储（WebView 的 user agent）与广告 ID
 */
public class AdRequestCallback {

    private static AdRequestCallback instance;
    private final SharedPreferences prefs;

    public static synchronized AdRequestCallback getInstance(Context context) {
        if (instance == null) {
            instance = new AdRequestCallback(context.getApplicationContext());
        }
        return instance;
    }

    private AdRequestCallback(Context context) {
        prefs = context.getSharedPreferences("cysarel_prefs", Context.MODE_PRIVATE);
    }

    public void setUserAgent(String userAgent) {
        prefs.edit().putString("user_agent", userAgent).apply();
    }

    String getUserAgent(String def) {
        return prefs.getString("user_agent", def);
    }

    /**
     * 本 SDK 不带 Play services，取不到广告 ID：返回 def
     */
    String getAdvertisingId(String def) {
        return def;
    }
}
