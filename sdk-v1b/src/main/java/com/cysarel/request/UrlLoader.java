/*
 * Finds where a URL finally leads by opening a connection on the EventReporter executor and
 * reading the connection's URL after the response code. It then hands that URL to the callback on
 * the main thread. Any exception leaves the original URL as the result.
 */
package com.cysarel.request;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 跟随跳转得到广告页面的最终地址；失败时交回原地址
 */
public final class UrlLoader {

    public interface UrlCallback {
        void onUrlLoaded(String finalUrl);
    }

    public static void load(final String url, final UrlCallback callback) {
        EventReporter.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String finalUrl = url;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(8000);
                    // Reading the status sends the request and follows redirects, after which
                    // getURL() reports the final location.
                    conn.getResponseCode();
                    finalUrl = conn.getURL().toString();
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.warn("UrlLoader", "resolve failed: " + url);
                }
                final String result = finalUrl;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUrlLoaded(result);
                    }
                });
            }
        });
    }
}
