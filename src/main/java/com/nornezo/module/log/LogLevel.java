package com.nornezo.module.log;

/**
 * Levels for logging. Priority is indicated by a number.
 * 
 * The more important the message is, the higher will be the priority level.
 * 
 */
public enum LogLevel {
	/**
	 * The <code>VERBOSE</code> has the lowest value.
	 */
	VERBOSE(1),
	/**
	 * The <code>DEBUG</code> level designates fine-grained debugging messages.
	 */
	DEBUG(2),
	/**
	 * The <code>INFO</code> level designates informational messages that highlight
	 * the progress of the application at coarse-grained level.
	 */
	INFO(3),
	/**
	 * The <code>WARNING</code> level designates potentially harmful situations.
	 */
	WARNING(4),
	/**
	 * The <code>ERROR</code> level designates error events that might still allow the
	 * application to continue running.
	 */
	ERROR(5);

	/**
	 * These numbers are one lower than the FileLogger priority constants. LogManager maps levels
	 * by enum identity, not by number.
	 */
	private int level;

	private LogLevel(int level) {
		this.level = level;
		
	}

	/**
	 * Compares this level with the given LogLevel parameter. Returns true if the
	 * given level is equal to or higher than this level, otherwise false.
	 * 
	 * @param messageLevel - {@link LogLevel}
	 * @return true if the given messageLevel is at least the level of this instance
	 */
	public boolean isEnabledFor(LogLevel messageLevel) {
		// A message passes when its number is at or above this threshold. With WARNING (4),
		// WARNING and ERROR pass and INFO (3) is rejected.
		if(this.level <= messageLevel.level){
			return true;
		}
		else {
			return false;
		}
	}
}
