/*
 * Runs the ad request off the main thread: the server base comes from the cysarel.server system
 * property or a default, params[0] is appended as the query, and the whole response body is read.
 * onPostExecute starts a new SessionManager session and calls onRequestSucceeded only for status
 * 200. Anything else goes to onRequestFailed with the code and body, so a 204 reply arrives as
 * (204, "").
 */
package com.cysarel.request.task;

import android.content.Context;
import android.os.AsyncTask;

import com.cysarel.AdRequestCallback;
import com.cysarel.request.DeviceUtils;
import com.cysarel.request.SessionManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 请求广告：GET <server>v1b/ad?<参数>。200 时开始一次会话并交回应答，否则交回状态码与应答内容
 */
public class PageRequestTask extends AsyncTask<String, Void, String> {

    private final Context context;
    private final AdRequestCallback callback;
    /**
     * Set in doInBackground and read in onPostExecute; 6 means the request threw.
     */
    private int code;

    public PageRequestTask(Context context, AdRequestCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        String server = System.getProperty("cysarel.server", "https://ad-engine.example/");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(server + "v1b/ad?" + params[0]).openConnection();
            conn.setRequestProperty("user_agent", DeviceUtils.getUserAgent(context));
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = "";
            if (in != null) {
                try (Scanner scanner = new Scanner(in, "UTF-8")) {
                    // The \A delimiter matches only at the start of input, so next() returns the
                    // entire stream as one token; an empty body yields no token and stays "".
                    body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                }
            }
            conn.disconnect();
            return body;
        } catch (Exception e) {
            code = 6;
            return "network error";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (code == HttpURLConnection.HTTP_OK) {
            SessionManager.getInstance().start();
            callback.onRequestSucceeded(response);
        } else {
            callback.onRequestFailed(code, response);
        }
    }
}
