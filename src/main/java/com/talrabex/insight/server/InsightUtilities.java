/*
 * Two static helpers: one loads a properties file by path, the other renders a throwable's stack
 * trace as a string.
 */
package com.talrabex.insight.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class InsightUtilities {

	/**
	 * Reads a properties file from the working folder.
	 */
	public static Properties loadProperties(String fileName) throws IOException {
		Properties properties = new Properties();
		// A relative path resolves against the working directory; a missing file throws
		// FileNotFoundException, and the stream closes either way.
		try (InputStream in = new FileInputStream(fileName)) {
			properties.load(in);
		}
		return properties;
	}

	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		// The PrintWriter writes into the StringWriter, so the text is the trace that
		// printStackTrace would print to stderr.
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
