/*
 * Creates one process-wide CacheServer rooted in the first writable storage directory, passes it a
 * size limit of 50 × 1024 × 1024 = 52428800, registers itself as the message listener and starts
 * it. The native libraries are loaded in the static block when the class is loaded. If no
 * directory is writable, cacheServer stays null: start and stop then do nothing and getServer
 * returns null.
 */
package com.nornezo.tvplayersdk.player.cache;

import android.content.Context;
import android.os.Environment;

import com.arcsoft.cacheserver.CacheServer;
import com.nornezo.module.log.LogManager;

import java.io.File;

public class CacheServerManager implements CacheServer.CacheServerMessageListener {
  private static final String TAG = CacheServerManager.class.getSimpleName();

  private static CacheServerManager instance;

  private CacheServer cacheServer;

  public static CacheServerManager getInstance(Context context) {
    // Only the context from the first call is used; later contexts are ignored.
    if (instance == null) {
      instance = new CacheServerManager(context);
    }
    return instance;
  }

  private CacheServerManager(Context context) {
    String cachePath = getCachePath(context);

    LogManager.info(TAG, "cachePath: " + cachePath);
    if (cachePath != null) {
      cacheServer = new CacheServer(cachePath, 50 * 1024 * 1024);
      cacheServer.setCacheServerMessageListener(this);
      startServer();
    }
  }

  public String getCachePath(Context context) {
    String cachePath = null;
    // Order of preference is external storage, then the files directory, then the cache directory,
    // and the first writable one wins. "/.adcache/" is appended, giving for example
    // <filesDir>/.adcache/.
    File sd = Environment.getExternalStorageDirectory();
    if (sd.canWrite()) {
      cachePath = sd.getAbsolutePath();
    } else {
      File filesdir = context.getFilesDir();
      if (filesdir.canWrite()) {
        cachePath = filesdir.getAbsolutePath();
      } else {
        File cacheDir = context.getCacheDir();
        if (cacheDir.canWrite()) {
          cachePath = cacheDir.getAbsolutePath();
        }
      }
    }
    if (cachePath != null) {
      cachePath += "/.adcache/";
    }
    return cachePath;
  }

  public void startServer() {
    if (cacheServer != null) {
      cacheServer.start();
    }
  }

  public void stopServer() {
    if (cacheServer != null) {
      cacheServer.stop();
    }
  }

  public CacheServer getServer() {
    return cacheServer;
  }

  @Override
  public void onCacheServerMessage(int arg1, int arg2, String arg3) {
    // Server messages are only logged.
    LogManager.info(TAG, "cache msg: " + arg1 + ", " + arg2 + ", " + arg3);
  }

  static {
    final String[] libs =
        new String[]{"mv3_platform", "mv3_common", "mv3_download", "mv3_cacheserver"};

    try {
      // Loading stops at the first library that fails, so the ones after it are skipped; the error
      // is swallowed, which leaves native calls to fail later.
      for (String lib : libs) {
        System.loadLibrary(lib);
      }
    } catch (Exception | UnsatisfiedLinkError e) {
    }
  }
}
