/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), written from the app's
 * callers. A plain stand-in: the analytics service is not rebuilt, nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
	}

	public static void onEventDuration(Context context, String eventId, long duration) {
	}

	public static void onEventDuration(Context context, String eventId,
			Map<String, String> attributes, long duration) {
	}
}
