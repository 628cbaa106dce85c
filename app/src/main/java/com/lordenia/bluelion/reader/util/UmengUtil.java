/*
 * Sends app usage events to the Umeng analytics SDK under fixed event ids. Each public record
 * method only picks an event id and forwards to one of two helpers. The helpers call MobclickAgent
 * with or without an attribute map and, for timed events, a duration, so callers need not handle a
 * missing map.
 */
package com.lordenia.bluelion.reader.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public final class UmengUtil {
	/**
	 * Four ids are private and reachable only through their record methods. The public ones can
	 * also be passed straight to recordEventWithDuration.
	 */
	private static final String EVENT_ID_BOOK_READ = "book_read";
	private static final String EVENT_ID_NEWS_READ = "news_read";
	private static final String EVENT_ID_NEWS_LIST = "news_list";
	private static final String EVENT_ID_BOOK_DOWLOAD = "book_download";
	public static final String EVENT_ID_BOOK_LIST = "book_list";
	public static final String EVENT_ID_CATEGORRY_ARTICLE_READ = "read_category_article";
	public static final String EVENT_ID_CATEGORY_ARTICLE_LIST = "read_category_list";
	public static final String EVENT_ID_LOGIN_SUCCESS = "login";

	public static void recordCategoryArticleRead(Context context,
			Map<String, String> attributes) {
		recordEvent(context, attributes,
				EVENT_ID_CATEGORRY_ARTICLE_READ);
	}

	public static void recordCategoryArticleReadWithDuration(Context context,
			Map<String, String> attributes, long duration) {
		recordEventWithDuration(context, attributes,
				EVENT_ID_CATEGORRY_ARTICLE_READ, duration);
	}
	
	public static void recordLoginSuccess(Context context,
			Map<String, String> attributes) {
		recordEvent(context, attributes,
				EVENT_ID_LOGIN_SUCCESS);
	}
	
	public static void recordCategoryArticleList(Context context,
			Map<String, String> attributes) {
		recordEvent(context, attributes,
				EVENT_ID_CATEGORY_ARTICLE_LIST);
	}
	
	public static void recordBookList(Context context,
			Map<String, String> attributes) {
		recordEvent(context, attributes, EVENT_ID_BOOK_LIST);
	}
	
	public static void recordBookDownload(Context context,
			Map<String, String> attributes) {
		recordEvent(context, attributes, EVENT_ID_BOOK_DOWLOAD);
	}

	public static void recordBookRead(Context context,
			Map<String, String> attributes, long duration) {
		recordEventWithDuration(context, attributes, EVENT_ID_BOOK_READ,
				duration);
	}
	
	/**
	 * Both recordNewsRead overloads report news_read. This one adds a duration, and the other
	 * sends a plain event.
	 */
	public static void recordNewsRead(Context context,
			Map<String, String> attributes, long duration) {
		recordEventWithDuration(context, attributes, EVENT_ID_NEWS_READ,
				duration);
	}
	

	public static void recordNewsRead(Context context,
			Map<String, String> attributes) {
		recordEvent(context, attributes, EVENT_ID_NEWS_READ);
	}
	
	public static void recordNewsList(Context context,
			Map<String, String> attributes) {
		recordEvent(context, attributes, EVENT_ID_NEWS_LIST);
	}

	/**
	 * A null map selects the SDK overload without attributes instead of passing null. An empty map
	 * is still sent as a map.
	 */
	public static void recordEventWithDuration(Context context,
			Map<String, String> attributes, String eventId, long duration) {
		if (null != attributes)
			MobclickAgent.onEventDuration(context, eventId, attributes,
					duration);
		else
			MobclickAgent.onEventDuration(context, eventId, duration);
	}

	/**
	 * Private, so plain events go only through the named methods above.
	 */
	private static void recordEvent(Context context,
			Map<String, String> attributes, String eventId) {
		if (null != attributes)
			MobclickAgent.onEvent(context, eventId, attributes);
		else
			MobclickAgent.onEvent(context, eventId);
	}
}
