/*
 * Turns a post from JSON into a News of the tweet type, reading fewer keys than News does and
 * deriving both thumbnail names from one thumbnail path. The integer constants at the end are the
 * values stored in status. A parsed post is set to STATUS_SEND_SUC, while a post built with no
 * arguments keeps 0, which is STATUS_WRTING.
 */
package com.lordenia.bluelion.reader.api.model;

import android.annotation.SuppressLint;
import android.util.Log;

import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;
import com.lordenia.bluelion.reader.util.KeyValue;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class NewsForPost extends News {

	private static final long serialVersionUID = 995135786478564591L;


	private static final String TAG = "NewsForPost";

	public static final String TWEET_TYPE = "tweet";

	public ArrayList<KeyValue> mentions = new ArrayList<KeyValue>();
	public int status = 0;
	public boolean imageFlg=false;

    public NewsForPost() {
		// Sets the tweet type here so equals and hashCode see it from the start.
		type = TWEET_TYPE;
	}
	
	public NewsForPost(JSONObject newsJson) throws BluelionApiException, JSONException {
		id = ParseUtil.getInt("id", newsJson);
        type  = ParseUtil.getRawString("news_type",  newsJson);
        module = ParseUtil.getRawString("news_module_code",  newsJson);
        title = ParseUtil.getRawString("title", newsJson);
        content = ParseUtil.getRawString("content", newsJson);
        thumbnailSmall = ParseUtil.getRawString("thumbnail", newsJson);
        // Replaces the news_type read above, so every parsed post has the tweet type.
        type  = TWEET_TYPE;
        if (thumbnailSmall != null){
        	try {
				// Keeps the part after the last slash, then cuts before -small: a/b/pic-small.jpg
				// gives pic-small.jpg and pic. Without -small, indexOf gives -1 and substring
				// throws. The error is then logged and thumbnailBig stays null.
				thumbnailSmall = thumbnailSmall.substring(thumbnailSmall.lastIndexOf("/")+1);
				thumbnailBig = thumbnailSmall.substring(0, thumbnailSmall.indexOf("-small"));
			} catch (Throwable e) {
				Log.e(TAG, e.getMessage(), e);
			} 
        	
        	
        }
        summary = ParseUtil.getRawString("summary", newsJson);
        imageFlg = true;
        commentCount = ParseUtil.getInt("comments_count",  newsJson);
        if (commentCount == -1){
        	commentCount = 0;
        }
        
        status = STATUS_SEND_SUC;
        date = ParseUtil.getDate("created_at", newsJson, "yyyy-MM-dd'T'HH:mm:ss");
	
	}


	
	public static final int STATUS_WRTING = 0;

	public static final int STATUS_SEND_FAILED = 2;

	public static final int STATUS_SEND_SUC = 4;

	public static final int STATUS_SEND_ING = 1;
	public static final int STATUS_CACHE = 8;
}
