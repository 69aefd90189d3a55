/*
 * Runs a PageDownloadTask for one ad URL on AsyncTask's thread pool, writing into StorageManager's
 * cache directory, and lets the caller cancel it. With no cache directory, the callback gets null
 * synchronously and no task starts.
 */
package com.cysarel.util;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

public class PageLoader {

  private PageDownloadTask task;
  private String adUrl;

  public PageLoader(@NonNull String adUrl) {
    this.adUrl = adUrl;
  }

  public void load(PageDownloadTask.PageLoadCallback callback) {
    String cacheDir = StorageManager.getInstance().getCacheDir();
    if (cacheDir == null) {
      callback.onResult(null);
      return;
    }
    task = new PageDownloadTask(adUrl, cacheDir, callback);
    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  public void cancelLoad(boolean mayInterruptIfRunning) {
    // Only the task from the latest load call is held here for cancelling.
    if (task != null && !task.isCancelled()) {
      task.cancel(mayInterruptIfRunning);
    }
  }
}
