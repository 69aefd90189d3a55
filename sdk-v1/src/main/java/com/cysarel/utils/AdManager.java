/*
 * Singleton that provides the ad cache directory CysaRel/cache on external storage, and can empty
 * it. getStoragePath returns null when storage is not mounted or the directory cannot be created,
 * and callers treat null as no cache.
 */
package com.cysarel.utils;

import android.os.Environment;

import java.io.File;

/**
 * 广告文件的存储目录：外部存储不可用时为 null
 */
public class AdManager {
    private static AdManager instance;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public String getStoragePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "CysaRel/cache");
        // mkdirs returns false when the directory already exists, so isDirectory keeps an existing
        // directory usable.
        return dir.mkdirs() || dir.isDirectory() ? dir.getPath() : null;
    }

    /**
     * 删除缓存的页面及资源
     */
    public void clear() {
        final String path = getStoragePath();
        if (path == null) {
            return;
        }
        TrackingExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Deletes only the directory's direct entries, and does so inside a Runnable
                // handed to TrackingExecutor instead of on the calling thread.
                File[] files = new File(path).listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        });
    }
}
