/*
 * Reacts to download-complete broadcasts for downloads that have records in DownloadRecordStore,
 * and opens the system package installer on the downloaded file. The broadcast's download id is
 * looked up in the store: unknown ids are ignored, and known ones are passed to
 * DownloadHelper.handleCompleted before the file URI is resolved. Above API 23 the URI comes from
 * DownloadManager; at 23 and below, getDownloadFile queries the download row and turns its local
 * filename into a file URI. Any exception is logged and swallowed.
 */
package com.cysarel;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cysarel.data.DownloadRecordStore;
import com.cysarel.network.DownloadHelper;

import java.io.File;
import java.util.List;

public class PlayableReceiver extends BroadcastReceiver {

    private static final String TAG = "PlayableReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE, intent.getAction())) {
            receivedDownloadComplete(context, intent);
        }
    }

    private void receivedDownloadComplete(Context context, Intent intent) {
        try {
            // -1 is the fallback when the broadcast carries no id extra.
            long completeDownloadId =
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

            List<String> downloadRecords = DownloadRecordStore.getInstance(context)
                    .findByDownloadId(String.valueOf(completeDownloadId));

            // A null result means the store has no entry for this download, so nothing is handled
            // or installed.
            if (downloadRecords == null) {
                Log.d(TAG, "receivedDownloadComplete: ignore");
                return;
            }

            DownloadHelper.handleCompleted(context, downloadRecords, null);

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            if (downloadManager == null) {
                Log.e(TAG, "receivedDownloadComplete: download manage is null");
                return;
            }

            Uri downloadedUri;
            // Above M means API 24 or later, where a plain file URI cannot be handed to another
            // app, so DownloadManager's own URI is used instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                downloadedUri = downloadManager.getUriForDownloadedFile(completeDownloadId);
            } else {
                File downloadedFile = getDownloadFile(downloadManager, completeDownloadId);
                if (downloadedFile == null) {
                    Log.d(TAG, "downloaded apk file not found");
                    return;
                }
                downloadedUri = Uri.fromFile(downloadedFile);
            }

            // start install apk
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is required because the receiver's context is not an activity; the read
            // grant lets the installer open a content URI.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(downloadedUri,
                    "application/vnd.android.package-archive");
            context.startActivity(installIntent);
        } catch (Throwable throwable) {
            Log.e(TAG, "receivedDownloadComplete: error", throwable);
        }
    }

    private File getDownloadFile(DownloadManager downloadManager, long downloadId) {
        File file = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(new long[]{downloadId});
        Cursor c = downloadManager.query(query);
        // Only a successful download whose local file still exists yields a file; a missing row,
        // any other status or a deleted file returns null.
        if (c.moveToNext()
                && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
            String downloadPath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            file = new File(downloadPath);
            if (!file.exists()) {
                file = null;
            }
        }
        c.close();
        return file;
    }


}
