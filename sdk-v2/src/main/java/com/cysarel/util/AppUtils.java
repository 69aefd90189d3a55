/*
 * Helpers for leaving an ad. startAction either downloads an APK through the system
 * DownloadManager or opens a URL with ACTION_VIEW, and getAndroidVersion returns the platform
 * release string given to ad pages.
 */
package com.cysarel.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.cysarel.data.DownloadRecordStore;
import com.cysarel.entity.AdPayload;
import com.cysarel.entity.AdRecordStore;

public final class AppUtils {

    /**
     * 打开应用: url 是直接下载广告的下载地址时交给系统下载并记下下载完成的上报地址，
     * 否则(应用市场地址)用 ACTION_VIEW 打开。失败返回 false
     */
    public static boolean startAction(Context context, String appId, String url) {
        try {
            // A URL is treated as a direct download only when a stored ad record has it as its
            // download URL. Any other URL, such as a market link, goes to whatever app handles it.
            AdPayload payload = AdRecordStore.getInstance().findByDownloadUrl(url);
            if (payload == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(appId);
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saved as appId + ".apk" in the app's external Downloads directory, with the
            // notification kept after completion.
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, appId + ".apk");
            long downloadId = dm.enqueue(request);
            // The download-finish tracking URLs are stored under the enqueued download id.
            DownloadRecordStore.getInstance(context).add(String.valueOf(downloadId), payload.getDownloadFinishUrls());
            return true;
        } catch (Exception e) {
            // Any exception, for example no app handling the URL, makes the method return false so
            // callers can show a toast.
            LogUtil.error("AppUtils", "startAction failed", e);
            return false;
        }
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
