/*
 * Resolves and creates the SDK's cache and log directories under one root, external storage by
 * default, through a shared instance. Calling getInstance(rootDir) replaces that root for all
 * later callers.
 */
package com.cysarel.util;

import android.os.Environment;

import java.io.File;

/**
 * 描述： 处理存储文件管理
 */
public final class StorageManager {

  private static StorageManager instance;

  public static StorageManager getInstance() {
    if (instance == null) {
      instance = new StorageManager();
    }
    return instance;
  }

  /**
   * 以 rootDir 为存储根目录
   */
  public static StorageManager getInstance(String rootDir) {
    // Changes the shared instance, so directory paths fetched earlier keep the old root.
    getInstance().rootDir = rootDir;
    return instance;
  }

  private String rootDir;

  private StorageManager() {
    rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Playable/PlayableAD";
  }

  /**
   * 创建缓存及日志目录
   */
  public void initialize() {
    getCacheDir();
    getLogDir();
  }

  public String getCacheDir() {
    String dir = rootDir + "/cache";
    // Creates the directory on each call and returns null if it cannot be made.
    return ensureDirectory(dir) ? dir : null;
  }

  public void clearCache() {
    TaskExecutor.getInstance().execute(new Runnable() {
      @Override public void run() {
        if (getCacheDir() == null) {
          return;
        }
        File cache = new File(getCacheDir());
        if (!cache.exists()) {
          return;
        }
        File[] files = cache.listFiles();
        if (files == null) {
          return;
        }
        for (File file : files) {
          // Deletes only direct children; a subdirectory that still holds files stays, because
          // File.delete fails on it.
          file.delete();
        }
      }
    });
  }

  String getLogDir() {
    String dir = rootDir + "/log";
    return ensureDirectory(dir) ? dir : null;
  }

  private boolean ensureDirectory(String path) {
    File file = new File(path);
    return file.exists() || file.mkdirs();
  }
}
