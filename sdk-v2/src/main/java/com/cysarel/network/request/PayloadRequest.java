/*
 * Holds one ad request. perform fetches and parses it on a background thread and stores either a
 * payload or an error in fields. deliver later passes that result to the matching listener.
 * RequestQueue calls them in that order, and the tag lets the queue cancel the request before
 * delivery.
 */
package com.cysarel.network.request;

import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdPayload;
import com.cysarel.entity.PayloadParser;
import com.cysarel.http.ErrorResponse;
import com.cysarel.http.ResponseCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求一条广告: 无 "ad" 的应答为 PRELOAD_NO_AD，4xx 为 REQUEST_PARAMS_ERROR，
 * 其他 HTTP 错误或坏应答为 REQUEST_ERROR，连不上为 NETWORK_ERROR
 */
public class PayloadRequest {

    private final String url;
    private final ResponseCallbacks.ResponseListener<AdPayload> listener;
    private final ResponseCallbacks.ErrorListener errorListener;
    private Object tag;
    /**
     * Written by perform and read by deliver on another thread. The handler post between the two
     * calls orders the access.
     */
    private AdPayload payload;
    private ErrorResponse error;

    public PayloadRequest(String url, ResponseCallbacks.ResponseListener<AdPayload> listener,
                          ResponseCallbacks.ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * 在后台线程执行
     */
    public void perform() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 10 seconds. A timeout throws an IOException and
            // ends as NETWORK_ERROR.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int status = conn.getResponseCode();
            // For example, 404 gives REQUEST_PARAMS_ERROR and 503 gives REQUEST_ERROR. Codes below
            // 400 go on to read the body.
            if (status >= 400) {
                error = new ErrorResponse(status < 500 ? StatusCode.REQUEST_PARAMS_ERROR : StatusCode.REQUEST_ERROR);
                return;
            }
            try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The "\\A" delimiter makes the whole stream one token. An empty body gives "",
                // which JSONObject rejects, ending as REQUEST_ERROR.
                String body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                payload = new PayloadParser(new JSONObject(body)).parse();
            }
            // Valid JSON without "ad" parses to null here.
            if (payload == null) {
                error = new ErrorResponse(StatusCode.PRELOAD_NO_AD);
            }
        } catch (JSONException e) {
            // The body was not a JSON object.
            error = new ErrorResponse(StatusCode.REQUEST_ERROR);
        } catch (IOException e) {
            error = new ErrorResponse(StatusCode.NETWORK_ERROR);
        } finally {
            // Runs in finally, so the connection is also closed on the early return for HTTP
            // errors.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 在主线程回调
     */
    public void deliver() {
        // error takes precedence; the payload listener runs only when no error was recorded.
        if (error != null) {
            errorListener.onErrorResponse(error);
        } else {
            listener.onResponse(payload);
        }
    }
}
