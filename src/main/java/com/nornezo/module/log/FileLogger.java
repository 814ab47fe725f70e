/*
 * Writes log lines to a per-day text file under a log directory chosen by setPath. Each of the v,
 * d, i, w and e calls goes through formatLine, which adds the current time and a one-letter level
 * to the tag and message. writeLine then opens the day's file in append mode, writes one line and
 * closes it. setPath must run before logging so that logDir names a real directory, and it also
 * prunes that directory. The two shared static date formats are locked while in use, since
 * SimpleDateFormat is not thread-safe.
 */
package com.nornezo.module.log;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 *
 *	日志输出类,写入文件。
 *	
 */
public class FileLogger implements ILogger{
    private String filePrefix = "log_" ; 
	private String logDir ="";
	
/**
 * Orders files newest first by last-modified time, so in deleteOldFiles every index from maxNum
 * onward holds an older file.
 */
public class LastModifiedComparator implements Comparator
{
	public int compareModified(File f1, File f2)
	{
       
		return Long.compare(f2.lastModified(), f1.lastModified());
	}
	
	@Override
	public int compare(Object obj1, Object obj2)
	{
		return compareModified((File) obj1, (File) obj2);
	}

}

/**
 * These priority values match those of android.util.Log, and formatLine maps them to the letters
 * V, D, I, W and E.
 */
public static final int VERBOSE = 2;

/**
 * Priority constant for debug messages.
 */
public static final int DEBUG = 3;

/**
 * Priority constant for info messages.
 */
public static final int INFO = 4;

/**
 * Priority constant for warning messages.
 */
public static final int WARN = 5;

/**
 * Priority constant for error messages.
 */
public static final int ERROR = 6;

/**
 * Priority constant for assertions.
 */
public static final int ASSERT = 7;

/**
 * Timestamp, level letter, tag and message, separated by tabs, for example
 * "<time>\t[W]\t<Net>\ttimeout".
 */
private static final String LINE_FORMAT = "%s\t[%s]\t<%s>\t%s";

private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat(
        "MMdd", Locale.CHINESE);

private static final SimpleDateFormat lineDateFormat = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

public FileLogger() {
}

@Override
public void d(String tag, String msg) {
    formatLine(DEBUG, tag, msg);
}

@Override
public void e(String tag, String msg) {
    formatLine(ERROR, tag, msg);
}

@Override
public void i(String tag, String msg) {
    formatLine(INFO, tag, msg);
}

@Override
public void v(String tag, String msg) {
    formatLine(VERBOSE, tag, msg);
}

@Override
public void w(String tag, String msg) {
    formatLine(WARN, tag, msg);
}

private void formatLine(int priority, String tag, String msg) {
        String printMsg = "";
        String date;
        synchronized (lineDateFormat) {
            date = lineDateFormat.format(new Date());
        }
        switch (priority) {
            case VERBOSE:
                printMsg = String.format(LINE_FORMAT, date, "V", tag, msg);
                break;
            case DEBUG:
                printMsg = String.format(LINE_FORMAT, date, "D", tag, msg);
                break;
            case INFO:
                printMsg = String.format(LINE_FORMAT, date, "I", tag, msg);
                break;
            case WARN:
                printMsg = String.format(LINE_FORMAT, date, "W", tag, msg);
                break;
            case ERROR:
                printMsg = String.format(LINE_FORMAT, date, "E", tag, msg);
                break;
            // ASSERT or any unknown priority leaves printMsg empty, but writeLine still runs, so
            // an empty line is written.
            default:
                break;
        }
        writeLine(printMsg);
}

private void deleteOldFiles(File logDir, int maxNum)
{
	File[] files = logDir.listFiles();
	// Nothing is pruned while there are fewer than maxNum files. With maxNum 1 and three files,
	// the loop runs for i = 1 and 2 and deletes the two older files.
	if(files==null || files.length < maxNum)
		return;
	ArrayList<File> fileList = new ArrayList<File>();
	for(File file:files)
		fileList.add(file);
	Collections.sort(fileList, new LastModifiedComparator());
	for(int i=maxNum;i<fileList.size();i++)
		fileList.get(i).delete();
}

@Override
public void setPath(String path)
{
	// A null or empty path falls back to the external storage root. For example, "/data/app"
	// becomes the directory "/data/app/log/".
	if(path==null || TextUtils.isEmpty(path))
		path = Environment.getExternalStorageDirectory().getPath();
	
	if(!path.endsWith(File.separator))
		path = path + File.separator;
	
	String tmpDir = path + "log" + File.separator;
	File dir = new File(tmpDir);
	if(!dir.exists())
		dir.mkdirs();
	// Pruning happens before logDir is assigned and keeps only the newest existing file in the
	// directory.
	deleteOldFiles(dir,1);
	logDir = tmpDir; 
}

private Writer openLogWriter() throws IOException {
    String fileName;
    synchronized (fileDateFormat) {
        // The name is "log_" followed by the month and day, so every line written on the same day
        // goes to the same file.
        fileName = filePrefix + fileDateFormat.format(new Date());
    }
    File file = new File(logDir, fileName);
    if (!file.exists()) {
        file.createNewFile();
    }
    return new BufferedWriter(new FileWriter(file.getAbsoluteFile(), true),
            2048);
}

private void writeLine(String log) {
    // The writer is opened and closed for each line, so nothing stays buffered between calls. Any
    // I/O failure is printed and that line is lost.
    try (Writer writer = openLogWriter()) {
        writer.write(log);
        writer.write('\n');
        writer.flush();
    } catch (Exception e) {
        e.printStackTrace();
    }
}

}
