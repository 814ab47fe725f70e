/*
 * Holds the fields of a device login report as public strings that are filled in before sending;
 * the constructor passes the class's simple name, the context and the completion listener to
 * Entity.
 */
package com.lorvirex;

import android.content.Context;

import com.lorvirex.util.OnHttpOverListener;

/**
 * A device login report; LoginStatistics fills its fields and StatTracker sends it.
 */
public class LoginV2 extends Entity {
	public String ip;
	public String ua;
	public String tvid;
	public String deviceId;
	public String userKey;
	public String domain;
	public String domainType;
	public String time;
	public String device;
	public String chip;
	public String osName;
	public String osVersion;
	public String appName;
	public String appVersion;
	public String manufacturer;
	public String loginResult;
	public String initTime;

	public LoginV2(Context ctx, OnHttpOverListener listener) {
		super(LoginV2.class.getSimpleName(), ctx, listener);
	}
}
