/*
 * Wraps android.util.Log. error also appends the tag, message and stack trace to error.log in
 * StorageManager's log directory, and skips the file when that directory is null.
 */
package com.cysarel.util;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * 日志工具，错误同时写入日志目录
 */
public final class LogUtil {

  public static boolean debugEnabled = false;

  public static void debug(String tag, String msg) {
    Log.d(tag, msg);
  }

  public static void info(String tag, String msg) {
    Log.i(tag, msg);
  }

  public static void warn(String tag, String msg) {
    Log.w(tag, msg);
  }

  public static void error(String tag, String msg, Throwable throwable) {
    Log.e(tag, msg, throwable);
    String dir = StorageManager.getInstance().getLogDir();
    if (dir == null) {
      return;
    }
    // The file is opened in append mode so earlier entries are kept. A failed write is only logged
    // to Logcat and is not rethrown.
    try (FileWriter writer = new FileWriter(dir + "/error.log", true)) {
      writer.write(tag + ": " + msg + "\n" + Log.getStackTraceString(throwable) + "\n");
    } catch (IOException e) {
      Log.e(tag, "write log failed", e);
    }
  }
}
