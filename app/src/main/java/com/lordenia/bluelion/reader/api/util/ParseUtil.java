/*
 * Reads typed values out of an org.json JSONObject. Every getter first turns a null object, or a
 * key that is absent or JSON null, into its fallback. getInt builds on getLong, and getDate builds
 * on getRawString.
 */
package com.lordenia.bluelion.reader.api.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Reads the values of the service's JSON answers: a missing key or a JSON
 * null gives null, -1 or false.
 */
public class ParseUtil {

	public static String getRawString(String key, JSONObject obj) {
		if (obj == null || obj.isNull(key)) {
			return null;
		}
		// Any JSON value is turned into its text, so a number 42 gives "42" and a boolean gives
		// "true".
		return obj.opt(key).toString();
	}

	public static int getInt(String key, JSONObject obj) {
		// A plain narrowing cast: -1 stays -1, but longs outside the int range wrap around.
		return (int) getLong(key, obj);
	}

	public static long getLong(String key, JSONObject obj) {
		if (obj == null || obj.isNull(key)) {
			return -1;
		}
		// A value that cannot be read as a number also gives -1, so callers cannot tell it from a
		// missing key.
		return obj.optLong(key, -1);
	}

	public static boolean getBoolean(String key, JSONObject obj) {
		return obj != null && !obj.isNull(key) && obj.optBoolean(key, false);
	}

	/**
	 * Text after the pattern, such as a time zone, is ignored.
	 */
	public static Date getDate(String key, JSONObject obj, String pattern) {
		String value = getRawString(key, obj);
		if (value == null) {
			return null;
		}
		try {
			// A new formatter is built on each call, in the default locale and time zone.
			return new SimpleDateFormat(pattern).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
