/*
 * Persists, per download id, the list of URLs to report when that download finishes, and reads it
 * back as a list. Each list is stored as a JSON array string in a private preferences file. One
 * lazily created instance is shared process-wide through getInstance.
 */
package com.cysarel.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 系统下载的记录: 下载 id -> 下载完成时的上报地址，存于 SharedPreferences，进程结束后仍在
 */
public class DownloadRecordStore {

    private static DownloadRecordStore instance;
    private final SharedPreferences prefs;

    /**
     * Synchronized so concurrent first calls create one instance. The application context is kept,
     * so the static field holds no Activity.
     */
    public static synchronized DownloadRecordStore getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadRecordStore(context.getApplicationContext());
        }
        return instance;
    }

    private DownloadRecordStore(Context context) {
        prefs = context.getSharedPreferences("cysarel_downloads", Context.MODE_PRIVATE);
    }

    public void add(String downloadId, List<String> finishUrls) {
        // apply writes asynchronously. A second add with the same id replaces the earlier list.
        prefs.edit().putString(downloadId, new JSONArray(finishUrls).toString()).apply();
    }

    /**
     * @return 该下载完成时的上报地址，不认识的下载为 null
     */
    public List<String> findByDownloadId(String downloadId) {
        String saved = prefs.getString(downloadId, null);
        if (saved == null) {
            return null;
        }
        List<String> urls = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A stored value that cannot be parsed as a JSON array is treated like an unknown id.
            return null;
        }
        return urls;
    }
}
