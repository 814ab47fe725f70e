/*
 * Produces playback URLs that carry ad data. saveAdXml writes ad XML to a private file, and
 * setAdParams records the base URL and ad seek. buildAdUrl then has ADXMLBuilder combine these
 * into a temporary XML file and a URL, so the first two should be called before it. On a parse or
 * I/O failure it returns the plain base URL.
 */
package com.nornezo.tvplayersdk.player.cache;

import android.content.Context;

import com.arcsoft.cacheserver.ADXMLBuilder;
import com.arcsoft.cacheserver.BuildRequestSource;
import com.nornezo.module.log.LogManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParserException;

public class AdUrlBuilder {
  private static final String TAG = AdUrlBuilder.class.getSimpleName();
  private Context context;
  private String advXmlPath = "";
  private String baseUrl = "";
  private int adSeek = 0;

  private ADXMLBuilder xmlBuilder = new ADXMLBuilder();
  private static int fileIndex = 0;
  private static final String ADV_FILE_NAME = "adv.xml";

  public AdUrlBuilder(Context context) {
    this.context = context;
  }

  public void saveAdXml(String content) {
    // A file that could not be written is not used.
    advXmlPath = writeFile(context, content, ADV_FILE_NAME)
        ? context.getFilesDir().getPath() + File.separator + ADV_FILE_NAME : "";
  }

  public void setAdParams(String baseUrl, int adSeek) {
    this.baseUrl = baseUrl;
    this.adSeek = adSeek;
  }

  public String buildAdUrl(
      String userId, boolean allowForward, BuildRequestSource source) {
    String retUrl;
    // Temporary names cycle through 0.xml to 9.xml; fileIndex is static and so shared across
    // instances. From 9, ++ gives 10, and 10 % 10 gives "0.xml".
    String tempXmlPath = context.getFilesDir().getPath() + File.separator
        + (++fileIndex % 10) + ".xml";
    try {
      LogManager.info(TAG, "ADXMLBuilder.buildXML with "
          + advXmlPath + ", " + tempXmlPath + ", " + adSeek +
          ", " + allowForward + ", " + source);
      xmlBuilder.buildXML(userId, advXmlPath, tempXmlPath, adSeek, allowForward, source);
      retUrl = xmlBuilder.buildURL(baseUrl, tempXmlPath, 0, adSeek);
      LogManager.info(TAG, "buildURL: " + retUrl);
    } catch (XmlPullParserException e) {
      e.printStackTrace();
      // On failure the base URL is returned without ad wrapping.
      retUrl = baseUrl;
    } catch (IOException e) {
      e.printStackTrace();
      retUrl = baseUrl;
    }
    LogManager.info(TAG, retUrl + "");
    return retUrl;
  }

  private boolean writeFile(Context context, String content, String fileName) {
    // MODE_PRIVATE replaces any earlier adv.xml; both streams close automatically, and any
    // exception yields false.
    try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        OutputStreamWriter osw = new OutputStreamWriter(fos)) {
      osw.write(content);
      return true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
}
