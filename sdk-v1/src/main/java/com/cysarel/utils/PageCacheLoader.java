/*
 * Runs in the background to download an ad page, save each absolute http(s) resource it references
 * into the AdManager cache directory, and rewrite those references to local file URLs. The
 * rewritten page is saved too. Its path, or null on any failure, is handed to the listener on the
 * main thread unless setCancelled(true) was called. start must be called once, because it sets the
 * listener and executes the task.
 */
package com.cysarel.utils;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把页面及其引用的网络资源缓存到存储目录，页面中的资源地址换成本地文件地址
 */
public class PageCacheLoader extends AsyncTask<Void, Void, String> {
    /**
     * Captures the quoted absolute URL in href attributes of link tags and in any
     * whitespace-preceded src attribute; relative URLs do not match and stay unchanged.
     */
    private static final Pattern RESOURCE = Pattern.compile(
            "(?:<link[^>]*?\\shref|\\ssrc)\\s*=\\s*[\"'](https?://[^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    private final String url;
    private CacheCallbacks.Listener listener;
    /**
     * Volatile because doInBackground reads it on a worker thread while setCancelled is called
     * from another thread.
     */
    private volatile boolean cancelled;

    public PageCacheLoader(String url) {
        this.url = url;
    }

    public void start(CacheCallbacks.Listener listener) {
        this.listener = listener;
        // Uses the shared pool, so several loaders can run in parallel instead of queueing behind
        // one another.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    /**
     * 取消后不再回调
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    protected String doInBackground(Void... params) {
        String dir = AdManager.getInstance().getStoragePath();
        if (dir == null) {
            return null;
        }
        try {
            String html = new String(NetworkUtils.read(new URL(url).openStream()), "UTF-8");
            // The set drops duplicate URLs, so each resource is downloaded once, and replace below
            // rewrites all of its occurrences.
            Set<String> resources = new HashSet<>();
            Matcher matcher = RESOURCE.matcher(html);
            while (matcher.find()) {
                resources.add(matcher.group(1));
            }
            for (String resource : resources) {
                // Cancellation is checked only between resource downloads; a download already in
                // progress runs to completion.
                if (cancelled) {
                    return null;
                }
                File file = new File(dir, name(resource));
                write(file, NetworkUtils.read(new URL(resource).openStream()));
                html = html.replace(resource, "file://" + file.getPath());
            }
            // The page file name is the hex hash of the page URL plus ".html", so the same URL
            // always overwrites the same file.
            File page = new File(dir, Integer.toHexString(url.hashCode()) + ".html");
            write(page, html.getBytes("UTF-8"));
            return page.getPath();
        } catch (IOException e) {
            Logger.error("PageCacheLoader", "cache " + url + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        // A cancelled task gets no callback, not even a null result.
        if (!cancelled && listener != null) {
            listener.onCached(path);
        }
    }

    private static String name(String url) {
        String last = url.replaceAll("[?#].*", "");
        return Integer.toHexString(url.hashCode()) + "_" + last.substring(last.lastIndexOf('/') + 1);
    }

    private static void write(File file, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }
}
