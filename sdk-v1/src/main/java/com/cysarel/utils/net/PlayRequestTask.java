/*
 * Fetches one ad in two phases. doInBackground GETs v1/ad with the prebuilt query from params[0],
 * using the server taken from the cysarel.server system property. onPostExecute then runs on the
 * main thread: on HTTP 200 it passes the body to onSuccess, otherwise it passes the status code
 * and message to onFailure.
 */
package com.cysarel.utils.net;

import android.content.Context;
import android.os.AsyncTask;

import com.cysarel.ResponseCallback;
import com.cysarel.constants.StatusCode;
import com.cysarel.utils.Logger;
import com.cysarel.utils.NetworkUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 请求一条广告：GET <服务器>v1/ad?<参数>；200 交应答内容，其它交状态码与状态
 */
public class PlayRequestTask extends AsyncTask<String, Void, String> {
    private final Context context;
    private final ResponseCallback callback;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards, so it
     * carries the outcome between the two phases.
     */
    private int code;

    public PlayRequestTask(Context context, ResponseCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            URL url = new URL(System.getProperty("cysarel.server", "https://ads-engine.example/") + "v1/ad?" + params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("user_agent", NetworkUtils.getUserAgent(context));
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            code = connection.getResponseCode();
            // For a non-200 status the HTTP reason phrase, for example Internal Server Error,
            // becomes the result text.
            String result = code == HttpURLConnection.HTTP_OK
                    ? new String(NetworkUtils.read(connection.getInputStream()), "UTF-8")
                    : connection.getResponseMessage();
            connection.disconnect();
            return result;
        } catch (Exception e) {
            Logger.error("PlayRequestTask", "request failed: " + e);
            // A thrown exception is reported with NETWORK_ERROR's code and message instead of an
            // HTTP status.
            code = StatusCode.NETWORK_ERROR.code;
            return StatusCode.NETWORK_ERROR.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (code == HttpURLConnection.HTTP_OK) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(code, result);
        }
    }
}
