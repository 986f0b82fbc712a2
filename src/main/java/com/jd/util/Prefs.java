package com.jd.util;

/** A simple class for sharing a few things around... */
public class Prefs {

	/**
	 * Plain static fields with no persistence. Values are lost when the process ends.
	 */
	public static String lastMessage;
	public static int retryLimit;
	public static int statusCode;
	public static long startTime;
	public static long endTime;
}
