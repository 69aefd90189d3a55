/*
 * Keeps a session id, a user agent and an advertising id in one private SharedPreferences file
 * behind a single shared instance. The first Context passed to getInstance is the one kept. The
 * save methods commit synchronously and report success, while the advertising id is refreshed in
 * the background.
 */
package com.cysarel.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class PrefsHelper {
  private static PrefsHelper instance;

  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;
  private Context context;

  public static synchronized PrefsHelper getInstance(Context context) {
    if (instance == null) {
      instance = new PrefsHelper(context);
    }
    return instance;
  }

  @SuppressLint("CommitPrefEdits") private PrefsHelper(Context context) {
    prefs = context.getSharedPreferences("zplay.com.a", Context.MODE_PRIVATE);
    // One Editor is created here and reused by every save, including the background refresh.
    this.editor = prefs.edit();
    this.context = context;
  }

  boolean saveSessionId(String sessionId) {
    editor.putString("zplay.com.b", sessionId);
    return editor.commit();
  }

  String getSessionId(String def) {
    return prefs.getString("zplay.com.b", def);
  }

  public boolean saveUserAgent(String userAgent) {
    editor.putString("zplay.com.c", userAgent);
    return editor.commit();
  }

  String getUserAgent(String def) {
    return prefs.getString("zplay.com.c", def);
  }

  /**
   * The first call usually returns def, because the refresh only stores the id for later calls.
   */
  String getAdvertisingId(final String def) {
    // 异步刷新广告ID，本次返回已保存的值
    TaskExecutor.getInstance().execute(new Runnable() {
      @Override public void run() {
        AdvertisingIdClient.Info adInfo = null;
        try {
          adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
          e.printStackTrace();
          // On a Play services error the stored id is left unchanged.
          return;
        }
        String advertisingId = null;
        if (adInfo != null) {
          advertisingId = adInfo.getId();
        }
        // putString with null removes the key, so a missing id falls back to def next time.
        editor.putString("zplay.com.d", advertisingId);
        editor.apply();
      }
    });
    return prefs.getString("zplay.com.d", def);
  }
}
