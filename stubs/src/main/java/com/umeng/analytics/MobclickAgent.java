/*
 * Stand-in for Umeng's analytics SDK (com.umeng.analytics.MobclickAgent), written from the app's
 * callers. Nothing is sent anywhere: every call is recorded in memory, in call order, and can be
 * read back with getEvents().
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {

	/**
	 * One recorded call. kind is "resume", "pause", "error" or "event"; name is the event id for
	 * "event" and the class name of the context otherwise; attributes is a copy of the map, or null;
	 * duration is -1 when the call carried none.
	 */
	public static class Event {
		public final String kind;
		public final String name;
		public final Map<String, String> attributes;
		public final long duration;

		Event(String kind, String name, Map<String, String> attributes, long duration) {
			this.kind = kind;
			this.name = name;
			this.attributes = attributes;
			this.duration = duration;
		}
	}

	private static final List<Event> sEvents = Collections.synchronizedList(new ArrayList<Event>());

	public static void onResume(Context context) {
		record("resume", context.getClass().getName(), null, -1);
	}

	public static void onPause(Context context) {
		record("pause", context.getClass().getName(), null, -1);
	}

	public static void onError(Context context) {
		record("error", context.getClass().getName(), null, -1);
	}

	public static void onEvent(Context context, String eventId) {
		record("event", eventId, null, -1);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> attributes) {
		record("event", eventId, attributes, -1);
	}

	public static void onEventDuration(Context context, String eventId, long duration) {
		record("event", eventId, null, duration);
	}

	public static void onEventDuration(Context context, String eventId,
			Map<String, String> attributes, long duration) {
		record("event", eventId, attributes, duration);
	}

	/** A copy of everything recorded so far, oldest first. */
	public static List<Event> getEvents() {
		synchronized (sEvents) {
			return new ArrayList<Event>(sEvents);
		}
	}

	private static void record(String kind, String name, Map<String, String> attributes, long duration) {
		Map<String, String> copy = attributes == null ? null : new HashMap<String, String>(attributes);
		sEvents.add(new Event(kind, name, copy, duration));
	}
}
