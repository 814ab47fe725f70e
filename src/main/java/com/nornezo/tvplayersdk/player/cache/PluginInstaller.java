/*
 * Copies the bundled MV3Plugin.ini asset into the app's files directory once, when the singleton
 * is first created, and exposes the resulting path.
 */
package com.nornezo.tvplayersdk.player.cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PluginInstaller {
  private static final String PLUGIN_INI_NAME = "MV3Plugin.ini";

  private static PluginInstaller instance;

  public static PluginInstaller getInstance(Context context) {
    if (instance == null) {
      instance = new PluginInstaller(context);
    }
    return instance;
  }

  private PluginInstaller(Context context) {
    copyIniFromAssets(context);
  }

  public String getIniPath(Context context) {
    return context.getFilesDir().getAbsolutePath()
        + File.separator
        + PLUGIN_INI_NAME;
  }

  private void copyIniFromAssets(Context context) {
    try (InputStream in = context.getAssets().open(PLUGIN_INI_NAME)) {
      File out = new File(getIniPath(context));
      // An existing file is never overwritten, so a changed asset is not copied once the file
      // exists.
      if (!out.exists()) {
        byte[] buffer = new byte[1024];
        int readBytes = -1;

        out.createNewFile();
        try (FileOutputStream fos = new FileOutputStream(out)) {
          // read returns -1 at the end of the stream, which ends the loop.
          while ((readBytes = in.read(buffer)) > 0) {
            fos.write(buffer, 0, readBytes);
          }
          fos.flush();
        }
      }
    } catch (Exception e) {
      // Errors such as a missing asset are only printed; getIniPath still returns the path even if
      // no file was written.
      e.printStackTrace();
    }
  }
}
