/*
 * Process-wide logging entry point. initLogger, which takes effect only once, picks a logcat or
 * file backend, passes it the path and sets the minimum level. The static helpers from verbose to
 * error call writeLog. writeLog drops messages below that level and forwards the rest to the
 * matching backend method while holding a lock on the singleton. Until initLogger runs, level is
 * null and every message is dropped.
 */
package com.nornezo.module.log;

import com.nornezo.module.IModule;

public class LogManager extends IModule {
	private static LogManager instance = null;
	public static final int LOGCAT_TYPE = 1;
	public static final int FILE_TYPE = 2;
	private LogLevel level;

	private ILogger logger;

	private LogManager() {
	}

	public static LogManager getInstance() {
		synchronized (LogManager.class) {
			if (null == instance) {
				instance = new LogManager();
				return instance;
			} else
				return instance;
		}

	}

	public void initLogger(int type, LogLevel level, String logPath) {
		// Once inited, later calls are ignored, so calling again cannot change the backend, path
		// or level.
		if (isInited())
			return;
		if (type == LOGCAT_TYPE) {
			logger = new LogcatLogger();
		} else if (type == FILE_TYPE) {
			logger = new FileLogger();
		}
		logger.setPath(logPath);
		this.level = level;
		setInited(true);
	}

	public static void verbose(String tag, String message) {
		getInstance().writeLog(LogLevel.VERBOSE, tag, message);
	}

	public static void debug(String tag, String message) {
		getInstance().writeLog(LogLevel.DEBUG, tag, message);
	}

	public static void info(String tag, String message) {
		getInstance().writeLog(LogLevel.INFO, tag, message);
	}

	public static void warning(String tag, String message) {
		getInstance().writeLog(LogLevel.WARNING, tag, message);
	}

	public static void error(String tag, String message) {
		getInstance().writeLog(LogLevel.ERROR, tag, message);
	}

	private void writeLog(LogLevel messageLevel, String tag, String message) {

		// With level WARNING, a DEBUG message is dropped, while WARNING and ERROR messages pass.
		if (null == level || !level.isEnabledFor(messageLevel))
			return;
		synchronized (instance) {
			if (null == logger)
				initLogger(LOGCAT_TYPE, LogLevel.WARNING, null);
			if (messageLevel == LogLevel.VERBOSE)
				logger.v(tag, message);
			else if (messageLevel == LogLevel.DEBUG)
				logger.d(tag, message);
			else if (messageLevel == LogLevel.INFO)
				logger.i(tag, message);
			else if (messageLevel == LogLevel.WARNING)
				logger.w(tag, message);
			else if (messageLevel == LogLevel.ERROR)
				logger.e(tag, message);
		}

	}

}
