/*
 * Supplies the one process-wide RequestQueue and builds ad request URLs.
 */
package com.cysarel.network;

import android.content.Context;
import android.text.TextUtils;

import com.cysarel.http.RequestQueue;

public final class RequestQueueProvider {

    private static RequestQueue queue;

    /**
     * Lazily creates a single queue under the class lock.
     */
    public static synchronized RequestQueue getInstance(Context context) {
        if (queue == null) {
            queue = new RequestQueue();
        }
        return queue;
    }

    /**
     * 广告请求地址: 服务器地址取自 cysarel.server 设置
     */
    public static String buildUrl(String params) {
        // Null or empty params give a null URL.
        if (TextUtils.isEmpty(params)) {
            return null;
        }
        // The server base comes from the system property, with a built-in default, and must end in
        // "/" because the path is appended directly. For example, params "a=1" give base +
        // "v2/ad.json?a=1".
        return System.getProperty("cysarel.server", "https://ads-engine.example/") + "v2/ad.json?" + params;
    }
}
