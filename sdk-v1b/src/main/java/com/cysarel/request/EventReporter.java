/*
 * Sends fire-and-forget GET requests to report URLs on a shared pool of four threads, through a
 * singleton created on first use.
 */
package com.cysarel.request;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 后台执行任务，上报事件地址
 */
public class EventReporter {

    private static EventReporter instance;
    private final Executor executor = Executors.newFixedThreadPool(4);

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void report(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // getResponseCode sends the request and waits for the status. The body is
                    // never read and the status is ignored. Failures, including the 5 s connect or
                    // read timeouts, are only logged.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.warn("EventReporter", "report failed: " + url);
                }
            }
        });
    }
}
