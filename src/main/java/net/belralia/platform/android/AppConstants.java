/*
 * Shared constants: payload and session size limits in bytes, and a version string.
 */
package net.belralia.platform.android;

public class AppConstants {
	public static final long MAX_PAYLOAD_SIZE = 5 * 1048576;
	public static final long MAX_SESSION_SIZE = 2 * 1048576;
	public static String VERSION = "2.0.0";
}
