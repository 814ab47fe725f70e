/*
 * Callback through which WasuUserCenter reports page start, page finish and load timeout, using
 * the ids below.
 */
package com.nornezo.usercenter;

public interface IUserCenterListener {
	public static final int PAGE_START = 1;
	public static final int PAGE_FINISH = 2;
	public static final int PAGE_LOAD_TIMEOUT = 3;
	public void onWasuUserCenterInfo(int id, String message);
}
