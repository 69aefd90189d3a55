/*
 * Singleton over the private cysarel_prefs SharedPreferences file, which stores the WebView user
 * agent and the most recently fetched advertising id. The instance wraps the application context,
 * so an activity passed to getInstance is not retained. getAdvertisingId answers from the file at
 * once and refreshes it on the EventReporter executor. The very first call therefore returns def,
 * and later calls see what an earlier refresh saved.
 */
package com.cysarel.request;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * SDK 的偏好存储（WebView 的 user agent）与广告 ID
 */
public class UserAgentStore {

    private static UserAgentStore instance;
    private final Context context;
    private final SharedPreferences prefs;

    public static synchronized UserAgentStore getInstance(Context context) {
        if (instance == null) {
            instance = new UserAgentStore(context.getApplicationContext());
        }
        return instance;
    }

    private UserAgentStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("cysarel_prefs", Context.MODE_PRIVATE);
    }

    public void setUserAgent(String userAgent) {
        prefs.edit().putString("user_agent", userAgent).apply();
    }

    String getUserAgent(String def) {
        return prefs.getString("user_agent", def);
    }

    /**
     * 后台刷新广告 ID，本次返回已保存的值（未保存时为 def）
     */
    String getAdvertisingId(String def) {
        EventReporter.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // A null Info stores null, which SharedPreferences treats as removing the key,
                    // so later reads fall back to def.
                    prefs.edit().putString("advertising_id", adInfo == null ? null : adInfo.getId()).apply();
                } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                    Logger.warn("UserAgentStore", "no advertising id: " + e.getMessage());
                }
            }
        });
        return prefs.getString("advertising_id", def);
    }
}
