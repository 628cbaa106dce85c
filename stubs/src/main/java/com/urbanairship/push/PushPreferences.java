/*
 * Stand-in for Urban Airship's old push library preferences (com.urbanairship.push.PushPreferences),
 * written from the app's callers: whether pushes sound and vibrate, kept in memory.
 */
package com.urbanairship.push;

public class PushPreferences {

	private boolean mSoundEnabled = true;

	private boolean mVibrateEnabled = true;

	public void setSoundEnabled(boolean enabled) {
		mSoundEnabled = enabled;
	}

	public boolean isSoundEnabled() {
		return mSoundEnabled;
	}

	public void setVibrateEnabled(boolean enabled) {
		mVibrateEnabled = enabled;
	}

	public boolean isVibrateEnabled() {
		return mVibrateEnabled;
	}
}
