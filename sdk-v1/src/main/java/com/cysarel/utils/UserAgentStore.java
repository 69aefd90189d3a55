/*
 * Persists a User-Agent string in the app's private cysarel preferences so later requests can read
 * it back, falling back to a caller-supplied default when none was saved.
 */
package com.cysarel.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存 WebView 的 User-Agent，供请求使用
 */
public class UserAgentStore {
    private static UserAgentStore instance;

    private final SharedPreferences prefs;

    private UserAgentStore(Context context) {
        // Uses the application context, so the singleton holds no Activity.
        prefs = context.getApplicationContext().getSharedPreferences("cysarel", Context.MODE_PRIVATE);
    }

    public static synchronized UserAgentStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserAgentStore(context);
        }
        return instance;
    }

    public void setUserAgent(String userAgent) {
        prefs.edit().putString("user_agent", userAgent).apply();
    }

    String getUserAgent(String def) {
        return prefs.getString("user_agent", def);
    }
}
