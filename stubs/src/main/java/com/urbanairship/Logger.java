/*
 * Stand-in for Urban Airship's old push library logger (com.urbanairship.Logger), written from the
 * app's callers: only the level is set by the app. The stand-in PushManager logs only at or above it.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {
	/** an android.util.Log priority; messages below it are dropped */
	public static int logLevel = Log.INFO;
}
