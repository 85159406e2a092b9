/*
 * Filters console messages by one global level that all callers share; at the default of 1, only
 * messages of level 1 or lower print.
 */
package com.talrabex.insight.server;

/**
 * Prints debug messages up to the current debug level.
 */
public class Debug {

	private static int debugLevel = 1;

	public static void setDebugLevel(int level) {
		debugLevel = level;
	}

	/**
	 * Prints the message when its level is at most the current debug level.
	 */
	public static void debugOut(String message, int level) {
		if (level <= debugLevel) {
			System.out.println(message);
		}
	}
}
