/*
 * Combines the account, category, article, news, book, RSS feed and mentions interfaces into one
 * service type. It adds the shared host, header, timeout and base URL constants.
 */
package com.lordenia.bluelion.reader.api;

/**
 * Public API of the reading service.
 */
public interface BluelionReading extends AccountMethods,
		CategoryMethods, ArticleMethods, NewsMethods,
		BookMethods,RSSFeedMethods,MentionsMethods {

	// About response header fields:
	public static final String HEADER_APP_CODE = "APPCODE";
	public static final String HEADER_ACCESS_TOKEN = "ACCESSTOKEN";
	public static final String HEADER_FROM = "FROM";
    public final static String HOST="mobile.readingapp.example";

    public final static String XMPP_SERVER_HOST = "xmpp.readingapp.example";
    /**
     * The XMPP host and port are kept apart from HOST; 5222 is the standard XMPP client port.
     */
    public final static int XMPP_SERVER_PORT = 5222;
	/**
	 * unit: second.
	 */
	public static final int TIME_OUT_SECONDS = 20;

	public static final int TIME_BEFORE=1;
	public static final int TIME_AFTER=2;
	
	public static final String UPYUN_URL = "http://news-images-prod.b0.upaiyun.com";
	public static final String UPYUN_USER_NAME = "develop";
	public static final String UPYUN_USER_PWD = "YOUR_UPYUN_PASSWORD";
	public static final String UPYUN_BUCKET_NAME = "news-images-prod";
	
	
	public static final String BASE_URL = "https://" + HOST;
	public final static String API = "/api/v2";
	public static final String BASE_API_URL = BASE_URL + API;
	public static final String TRACKING_URL = "http://track.readingapp.example/t.gif";

}
