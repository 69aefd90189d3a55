/*
 * Appends the given parameters to the query string of each non-empty URL and hands the finished
 * list to TaskExecutor in a single pingUrls call.
 */
package com.cysarel.tracking;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.cysarel.util.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 上报: 把参数加到每个地址的查询串后发出
 */
public final class TrackingReporter {

    public static void report(Context context, List<String> urls, Map<String, String> params) {
        if (urls == null) {
            return;
        }
        List<String> pings = new ArrayList<>();
        for (String url : urls) {
            // Null or empty entries are skipped, not pinged.
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Values are encoded and added after existing ones, so "a?x=1" with y=2
                    // becomes "a?x=1&y=2".
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            pings.add(builder.build().toString());
        }
        TaskExecutor.getInstance().pingUrls(pings);
    }
}
