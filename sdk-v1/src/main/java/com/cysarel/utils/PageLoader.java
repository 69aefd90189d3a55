/*
 * Resolves a page address to the address reached after following HTTP redirects. The request runs
 * on the shared TrackingExecutor pool, and the result is handed to the listener on the main
 * thread. On any failure the listener gets back the address it was given.
 */
package com.cysarel.utils;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 取得页面跟随跳转后的最终地址，在主线程交给监听（取不到时为原地址）
 */
public class PageLoader {

    public interface PageLoadListener {
        void onLoaded(String url);
    }

    public static void load(final String url, final PageLoadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        TrackingExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Starts as the given address so that a failed request still delivers a usable
                // value.
                String finalUrl = url;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8000);
                    // Reading the status code sends the request, and redirects are followed, so
                    // getURL afterwards names the last hop.
                    connection.getResponseCode();
                    finalUrl = connection.getURL().toString();
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.error("PageLoader", "load " + url + " failed: " + e);
                }
                final String loaded = finalUrl;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(loaded);
                    }
                });
            }
        });
    }
}
