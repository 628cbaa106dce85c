/*
 * Sends named user events to a tracking endpoint as HTTP GET query parameters, off the caller's
 * thread. onEvent hands the event name and its value map to a pool of three threads. Each worker
 * flattens the map into name/value pairs, appends the user id, event name, app code and platform,
 * and makes one request. Failures are only logged. The EVENT_ and PARAM_ constants are the names
 * callers use as the event id and map keys.
 */
package com.lordenia.bluelion.reading.util;

import android.util.Log;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.RequestMethod;
import com.lordenia.bluelion.reader.network.RestClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class UserActionTracker {

	public static final String TAG = "UserActionTracker";
	
	//Book View Event 
	public static final String EVENT_BOOK_READ = "book_read.custom";
	public static final String PARAM_BOOK_ID = "book_id";
	public static final String PARAM_SOURCE = "source";
	public static final String PARAM_START_TIME = "start_time";
	public static final String PARAM_END_TIME = "end_time";
	
	public static final String EVENT_ARTICLE_READ = "article_read.custom";
	public static final String PARAM_ARTICLE_ID = "article_id";
	public static final String PARAM_REFERRER = "referrer";
	public static final String PARAM_TIMESTAMP = "timestamp";
	
	//News Event 
	public static final String EVENT_NEWS_READ = "news_read.custom";
	public static final String PARAM_NEWS_ID = "news_id";
	
	//RSS News Event
	public static final String EVENT_RSS_NEWS_READ = "rss_news_read.custom";
	public static final String PARAM_RSS_NEWS_ID = "rss_news_id";

	public static final String EVENT_ARTICLE_SHARE = "article_share.custom";
	public static final String PARAM_SHARE_TO = "share_to";
	
	/**
	 * At most three requests run at once, and further events wait in the pool's queue.
	 */
	private static final Executor executor = Executors.newFixedThreadPool(3);
	
	/**
	 * Returns at once. The map is read later on a pool thread, so later changes the caller makes
	 * to it may show up in the request.
	 */
	public static void onEvent(String id, Map<String, Object> values){
		executor.execute(new EventWorkder(id, values));
	}
	
	private static class EventWorkder implements Runnable{

		String eventId;
		Map<String, Object> detail;
		
		public EventWorkder(String eventId, Map<String, Object> detail){
			this.eventId = eventId;
			this.detail = detail;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			try{
				ArrayList<NameValuePair> ps = new ArrayList<NameValuePair>();

				// list values are sent as repeated parameters with the same key
				for(Map.Entry<String, Object> entry : detail.entrySet()){
					// For example, {"book_id": [1, 2]} becomes book_id=1 and book_id=2.
					if(entry.getValue() instanceof List<?>){
						for(Object obj : (List<Object>)entry.getValue()){
							setParameter(entry.getKey(), obj, ps);
						}
					}else{
						setParameter(entry.getKey(), entry.getValue(), ps);
					}
				}
				// These fixed keys are added after the map entries, so a map key with the same
				// name gives a second parameter instead of replacing this one.
				ps.add(new BasicNameValuePair("user_id", Config.getInstance().getUid()));
				ps.add(new BasicNameValuePair("name", eventId));
				ps.add(new BasicNameValuePair("app_code", Config.getInstance().getAppCode()));
				ps.add(new BasicNameValuePair("platform", "android"));
				
				RestClient client = new RestClient("http://track.example/t.gif", ps);
				client.execute(RequestMethod.GET);
			}catch(Exception e){
				Log.e(TAG, "failed to record action", e);
			}
		}
		
		/**
		 * A null value outside a list throws a NullPointerException at toString, which run
		 * catches, so the whole event is dropped.
		 */
		private void setParameter(String key, Object obj, ArrayList<NameValuePair> ps){
			if(obj instanceof Date){
				String formatted;
				// SimpleDateFormat is not thread-safe and all workers share SDF, so calls to
				// format take turns on its lock.
				synchronized(SDF){
					formatted = SDF.format((Date)obj);
				}
				// For example, an instant at 02:00:00 UTC is sent as …T10:00:00+08:00.
				ps.add(new BasicNameValuePair(key, formatted + "+08:00"));
			}else{
				ps.add(new BasicNameValuePair(key, obj.toString()));
			}
		}
	}
	
	/**
	 * Set during class initialization. That finishes before onEvent can submit a worker, so
	 * workers see it ready even though it is declared after executor.
	 */
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static {
		// the text is sent labelled +08:00
		SDF.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
	}
}
