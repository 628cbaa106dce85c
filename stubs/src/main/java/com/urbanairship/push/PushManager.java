/*
 * Stand-in for Urban Airship's old push library (com.urbanairship.push.PushManager), written from
 * the app's callers. There is no push server: the state the app sets is kept in memory, and
 * deliver(action, extras) plays the part of the service by broadcasting a push to the registered
 * receiver class. A fresh state starts with every UAirship.takeOff.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

public class PushManager {

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";

	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

	private static final String TAG = "PushManager";

	private static PushManager sShared;

	/** the takeOff this state belongs to */
	private final UAirship mAirship;

	private final PushPreferences mPreferences = new PushPreferences();

	private boolean mPushEnabled;

	private String mAlias;

	private Class<? extends BroadcastReceiver> mIntentReceiver;

	private CustomPushNotificationBuilder mNotificationBuilder;

	private PushManager(UAirship airship) {
		mAirship = airship;
	}

	public static synchronized PushManager shared() {
		UAirship airship = UAirship.shared();
		if (sShared == null || sShared.mAirship != airship) {
			sShared = new PushManager(airship);
		}
		return sShared;
	}

	public static void enablePush() {
		// Only sets a flag, while Urban Airship's enablePush also registers the device with its
		// push service.
		shared().mPushEnabled = true;
	}

	public static void disablePush() {
		shared().mPushEnabled = false;
	}

	public boolean isPushEnabled() {
		return mPushEnabled;
	}

	public PushPreferences getPreferences() {
		return mPreferences;
	}

	public void setAlias(String alias) {
		mAlias = alias;
	}

	public String getAlias() {
		return mAlias;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		mIntentReceiver = receiver;
	}

	public void setNotificationBuilder(CustomPushNotificationBuilder builder) {
		mNotificationBuilder = builder;
	}

	/**
	 * Sends Intent(action) with the extras, explicitly to the registered receiver class. Nothing is
	 * delivered while push is disabled, before takeOff, or with no receiver registered.
	 */
	public void deliver(String action, Bundle extras) {
		if (!mPushEnabled || mAirship == null || mIntentReceiver == null) {
			if (Logger.logLevel <= Log.DEBUG) {
				Log.d(TAG, "push not delivered: " + action);
			}
			return;
		}
		Context context = mAirship.getApplicationContext();
		Intent intent = new Intent(action);
		intent.setClass(context, mIntentReceiver);
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (Logger.logLevel <= Log.DEBUG) {
			Log.d(TAG, "delivering " + action + " to " + mIntentReceiver.getName());
		}
		context.sendBroadcast(intent);
	}
}
