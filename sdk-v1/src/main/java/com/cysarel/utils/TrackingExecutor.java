/*
 * Process-wide singleton around a four-thread pool. Other classes submit background work through
 * execute. track fires a GET at a monitoring address without reading the body, logging the status
 * code or the failure.
 */
package com.cysarel.utils;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 后台任务与监测地址上报
 */
public class TrackingExecutor {
    private static TrackingExecutor instance;

    /**
     * At most four tasks run at once, and extra ones wait in the pool's queue.
     */
    private final Executor executor = Executors.newFixedThreadPool(4);

    public static synchronized TrackingExecutor getInstance() {
        if (instance == null) {
            instance = new TrackingExecutor();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void track(final String url) {
        // Null or empty addresses are ignored without scheduling anything.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // getResponseCode is what sends the request, and the logged line pairs the
                    // address with its status.
                    Logger.debug("TrackingExecutor", url + " -> " + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.error("TrackingExecutor", "track " + url + " failed: " + e);
                }
            }
        });
    }
}
