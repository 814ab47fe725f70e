/*
 * Constants for the log tag, SDK version string, and production and test base URLs; Entity starts
 * with productHost.
 */
package com.lorvirex.util;

public class Conf {
	public static final String TAG = "ZXSDK";
	public static final String version = "2015-03-27";
	public static final boolean isTest = false;
	public static final String productHost = "http://stat-prod.example/";
	public static final String devHost = "http://stat-test.example/";
}
