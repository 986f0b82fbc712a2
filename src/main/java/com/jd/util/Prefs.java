package com.jd.util;

/** A simple class for sharing a few things around... */
public class Prefs {

	/**
	 * Plain static fields with no persistence. Values are lost when the process ends.
	 */
	public static String fileName;
	public static int doneCount;
	public static int totalCount;
	public static long fileLength;
	public static long copiedLength;
}
