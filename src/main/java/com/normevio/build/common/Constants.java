package com.normevio.build.common;

/**
 * Values read once from this JVM's environment.
 */
public class Constants {
	/** this JVM's JAVA_TOOL_OPTIONS, null when unset */
	public static final String JAVA_TOOL_OPTIONS_VALUE = System.getenv("JAVA_TOOL_OPTIONS");
	/**
	 * This is "\n" on Unix and "\r\n" on Windows. It is read once when the class loads.
	 */
	public static final String lineSeparator = System.getProperty("line.separator");
}
