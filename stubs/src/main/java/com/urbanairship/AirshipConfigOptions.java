/*
 * Stand-in for Urban Airship's old push library configuration
 * (com.urbanairship.AirshipConfigOptions), written from the app's callers. The stand-in service
 * needs no keys or server address, so the options carry nothing; the app only hands them to
 * UAirship.takeOff.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// The context is not read: no airshipconfig.properties is loaded from the assets, as Urban
		// Airship's loadDefaultOptions does.
		return new AirshipConfigOptions();
	}
}
