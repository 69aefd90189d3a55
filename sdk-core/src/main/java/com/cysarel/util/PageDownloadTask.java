/*
 * Downloads an ad page on a background thread and saves each resource the page links to into
 * cacheDir. It then rewrites the page to point at those local files and writes it as a new HTML
 * file. The resulting path reaches the PageLoadCallback on the main thread, or null after a
 * failure or cancellation.
 */
package com.cysarel.util;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

public final class PageDownloadTask extends AsyncTask<Void, Void, String> {

  public interface PageLoadCallback {
    void onResult(String localHtmlPath);
  }

  private PageLoadCallback callback;
  private String cacheDir;
  private String adUrl;

  PageDownloadTask(@NonNull String adUrl, @NonNull String cacheDir,
      PageLoadCallback callback) {
    this.callback = callback;
    this.adUrl = adUrl;
    this.cacheDir = cacheDir;
  }

  @Override protected String doInBackground(Void... params) {
    return buildHtmlPage();
  }

  /**
   * Cancellation is polled before each resource and again before the page is written, so a
   * cancelled task stops between downloads, not in the middle of a file.
   */
  protected String buildHtmlPage() {
    try {
      String html = readPage(adUrl);
      Set<String> resources = HtmlParser.extractResourceUrls(html);
      Map<String, String> localUrls = new HashMap<>();

      for (String urlStr : resources) {
        if (isCancelled()) {
          return null;
        }
        String fileName = urlStr.substring(urlStr.lastIndexOf("/"));
        File file = new File(cacheDir + "/" + fileName);

        URL url = new URL(urlStr);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.getContentLength();
        InputStream inputStream = urlConnection.getInputStream();
        byte[] buffer = new byte[2 * 1024];
        int len;

        FileOutputStream fos = new FileOutputStream(file);
        while ((len = inputStream.read(buffer)) != -1) {
          fos.write(buffer, 0, len);
          fos.flush();
        }
        fos.close();
        inputStream.close();
        urlConnection.disconnect();

        localUrls.put(urlStr, file.getPath());
      }

      if (isCancelled()) {
        return null;
      }

      String content = replaceLocalUrls(html, localUrls);
      // The hash of a random UUID can be negative, which gives names like "doc-12345.html".
      String path = StorageManager.getInstance().getCacheDir()
          + "/doc"
          + UUID.randomUUID().hashCode()
          + ".html";
      FileWriter fileWriter = new FileWriter(path);
      fileWriter.write(content);
      fileWriter.close();
      return path;
    } catch (IOException e) {
      e.printStackTrace();
      // Any IOException abandons the whole page, and the callback then receives null.
      return null;
    }
  }

  @Override protected void onPostExecute(String path) {
    deliverResult(path);
  }

  protected void deliverResult(String path) {
    if (callback != null) {
      callback.onResult(path);
    }
  }

  @Override protected void onCancelled() {
    super.onCancelled();
    // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the callback
    // still gets a null result.
    callback.onResult(null);
  }

  private static String readPage(String pageUrl) throws IOException {
    try (Scanner scanner = new Scanner(new URL(pageUrl).openStream(), "UTF-8")) {
      // The \A delimiter makes the whole stream one token; an empty response yields "".
      return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
    }
  }

  /**
   * 在原始页面内容中将网络地址替换成本地缓存文件地址
   */
  private static String replaceLocalUrls(@NonNull String html, Map<String, String> localUrls) {
    String content = html;
    for (String origin : localUrls.keySet()) {
      String local = "file://" + localUrls.get(origin);
      content = content.replace(origin, local);
    }
    return content;
  }
}
