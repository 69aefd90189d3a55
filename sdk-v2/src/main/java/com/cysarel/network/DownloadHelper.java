/*
 * Static helpers for system downloads. On completion, the stored finish URLs and any extra
 * parameters are handed to TrackingReporter.
 */
package com.cysarel.network;

import android.content.Context;

import com.cysarel.tracking.TrackingReporter;

import java.util.List;
import java.util.Map;

public final class DownloadHelper {

    /**
     * 开启时每次发出预加载请求都重置重试间隔 (CysaRel.preloadAd)
     */
    public static boolean enabled = true;

    /**
     * 下载完成: 发出记录中的上报地址，params 为附加参数(可为 null)
     */
    public static void handleCompleted(Context context, List<String> records, Map<String, String> params) {
        TrackingReporter.report(context, records, params);
    }
}
