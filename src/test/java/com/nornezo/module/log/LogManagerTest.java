/*
 * Tests LogManager with both logger types: the file logger's line format and level threshold, the
 * logcat logger's level filter as seen through ShadowLog, and FileLogger.setPath's pruning of
 * older log files. Singletons are reset before each test so every initLogger starts fresh, and
 * files go to a temporary folder.
 */
package com.nornezo.module.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import support.Singletons;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
    }

    @Test
    public void theFileLoggerWritesTabSeparatedLinesAtOrAboveItsLevel() throws Exception {
        // At the WARNING threshold, info is dropped while warning and error are written.
        LogManager.getInstance().initLogger(LogManager.FILE_TYPE, LogLevel.WARNING, folder.getRoot().getPath());
        LogManager.info("T", "dropped");
        LogManager.warning("T", "kept");
        LogManager.error("T", "also kept");

        // The file is log/log_MMdd for today's date under the given path.
        String day = new SimpleDateFormat("MMdd", Locale.CHINESE).format(new Date());
        List<String> lines = Files.readAllLines(new File(folder.getRoot(), "log/log_" + day).toPath());
        assertEquals(2, lines.size());
        // Each line has four tab-separated fields: a "yyyy-MM-dd HH:mm:ss" timestamp, the level in
        // brackets, the tag in angle brackets and the message.
        String[] parts = lines.get(0).split("\t");
        assertEquals(4, parts.length);
        assertTrue(parts[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Arrays.asList("[W]", "<T>", "kept"), Arrays.asList(parts).subList(1, 4));
        assertTrue(lines.get(1).endsWith("\t[E]\t<T>\talso kept"));
    }

    @Test
    public void theLogcatLoggerKeepsEachLevel() {
        // The DEBUG threshold drops verbose, so four of the five calls reach logcat, in order.
        LogManager.getInstance().initLogger(LogManager.LOGCAT_TYPE, LogLevel.DEBUG, null);
        LogManager.verbose("L", "v");
        LogManager.debug("L", "d");
        LogManager.info("L", "i");
        LogManager.warning("L", "w");
        LogManager.error("L", "e");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("L");
        assertEquals(4, items.size());
        int[] levels = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i], items.get(i).type);
        }
    }

    @Test
    public void settingThePathKeepsOnlyTheNewestLogFile() throws Exception {
        File dir = new File(folder.getRoot(), "log");
        dir.mkdirs();
        File only = new File(dir, "log_0101");
        only.createNewFile();
        new FileLogger().setPath(folder.getRoot().getPath());
        // With a single file present, setPath leaves it in place.
        assertTrue(only.exists());

        File older = new File(dir, "log_0102");
        File newest = new File(dir, "log_0103");
        older.createNewFile();
        newest.createNewFile();
        // Modification times are set explicitly because files created in the same instant could
        // tie. setPath keeps only the newest by time (log_0103 at 3000000) and deletes the rest,
        // whatever their names.
        only.setLastModified(1000000L);
        older.setLastModified(2000000L);
        newest.setLastModified(3000000L);
        new FileLogger().setPath(folder.getRoot().getPath());
        assertTrue(newest.exists());
        assertFalse(older.exists());
        assertFalse(only.exists());
    }
}
