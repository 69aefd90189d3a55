/*
 * Runs SDK background work on one shared pool of four threads and sends tracking requests whose
 * responses are not used. pingUrls queues one task per URL, so the requests for a list run in
 * parallel, up to the pool size.
 */
package com.cysarel.util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 提供异步操作接口类
 */
public class TaskExecutor {

  private static String TAG = "AsyncTaskTool";
  private Executor executor;
  private static TaskExecutor instance;

  public static TaskExecutor getInstance() {
    if (instance == null) {
      instance = new TaskExecutor();
    }
    return instance;
  }

  private TaskExecutor() {
    executor = Executors.newFixedThreadPool(4);
  }

  public void execute(final Runnable task) {
    executor.execute(task);
  }

  public void pingUrls(List<String> trackUrls) {
    if (trackUrls == null || trackUrls.isEmpty()) {
      return;
    }
    for (String url : trackUrls) {
      pingUrl(url);
    }
  }

  private void pingUrl(final String url) {
    executor.execute(new Runnable() {
      @Override public void run() {
        try {
          LogUtil.info(TAG, "第三方监播地址:" + url);
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          conn.setInstanceFollowRedirects(true);
          conn.setConnectTimeout(2000);
          conn.setReadTimeout(2000);
          // Asking for the length sends the request, and the body is never read; the 2-second
          // timeouts bound each attempt.
          conn.getContentLength();
          conn.disconnect();
        } catch (Exception e) {
          // Failures are only logged; nothing is retried or reported to the caller.
          LogUtil.error(TAG, "第三方监播异常:", e);
        }
      }
    });
  }
}
