/*
 * Network helpers: a connectivity check, the user agent kept in UserAgentStore, and reading a
 * stream fully into bytes.
 */
package com.cysarel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getUserAgent(Context context) {
        // Passes the JVM's http.agent property, or an empty string when that property is unset, to
        // the store's getUserAgent.
        return UserAgentStore.getInstance(context).getUserAgent(System.getProperty("http.agent", ""));
    }

    /**
     * 读完并关闭输入流
     */
    public static byte[] read(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of stream; the finally block closes the stream even when
            // reading throws.
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            return os.toByteArray();
        } finally {
            is.close();
        }
    }
}
