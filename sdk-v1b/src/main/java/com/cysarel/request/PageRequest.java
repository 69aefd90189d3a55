/*
 * Downloads a page and the resources it references on the AsyncTask thread pool, and writes local
 * copies to a temp directory. start() sets the callback and then executes the task. onPostExecute
 * runs on the main thread and passes the saved page path, or null after an I/O failure, to that
 * callback.
 */
package com.cysarel.request;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把页面及其引用的网络资源（src、link 的 href）缓存为本地文件，页面中的地址换成本地文件地址。
 * 缓存目录在 java.io.tmpdir 下（Android 上即应用的 cache 目录）。
 */
public class PageRequest extends AsyncTask<Void, Void, String> {

    /**
     * Matches an absolute http or https URL quoted after a src attribute that follows whitespace,
     * or after an href inside a link tag.
     */
    private static final Pattern RESOURCE = Pattern.compile(
            "(?:<link[^>]*?\\shref|\\ssrc)\\s*=\\s*[\"'](https?://[^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    private final String url;
    private PageLoader.PageCallback callback;

    public PageRequest(String url) {
        this.url = url;
    }

    public void start(PageLoader.PageCallback callback) {
        this.callback = callback;
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            File dir = new File(System.getProperty("java.io.tmpdir"), "cysarel");
            dir.mkdirs();
            String html = new String(read(url), "UTF-8");
            // A set, so a URL that appears several times is downloaded once, and replace then
            // swaps every occurrence of it.
            Set<String> resources = new HashSet<>();
            Matcher matcher = RESOURCE.matcher(html);
            while (matcher.find()) {
                resources.add(matcher.group(1));
            }
            for (String resource : resources) {
                // Cancellation is checked only between resources; a cancelled task does not call
                // onPostExecute.
                if (isCancelled()) {
                    return null;
                }
                File file = new File(dir, resource.substring(resource.lastIndexOf('/') + 1));
                write(file, read(resource));
                html = html.replace(resource, "file://" + file.getPath());
            }
            // The hashCode of a random UUID can be negative, giving a name such as page-1234.html.
            File page = new File(dir, "page" + UUID.randomUUID().hashCode() + ".html");
            write(page, html.getBytes("UTF-8"));
            return page.getPath();
        } catch (IOException e) {
            Logger.warn("PageRequest", "cache failed: " + url);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        callback.onPageLoaded(path);
    }

    private static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
