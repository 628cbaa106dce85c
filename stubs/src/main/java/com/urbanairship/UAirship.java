/*
 * Stand-in for Urban Airship's old push library entry point (com.urbanairship.UAirship), written
 * from the app's callers. takeOff keeps the application; every takeOff starts a fresh push state
 * (PushManager.shared() follows the current UAirship).
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public class UAirship {

	private static UAirship sShared;

	private final Application mApplication;

	private UAirship(Application application) {
		mApplication = application;
	}

	public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
		// The options are ignored here; Urban Airship's takeOff reads the app's keys from them.
		sShared = new UAirship(application);
	}

	/** null before takeOff */
	public static synchronized UAirship shared() {
		return sShared;
	}

	public Context getApplicationContext() {
		return mApplication;
	}
}
