/*
 * Holds one news item, built empty or from a JSON object whose keys the constructor reads through
 * ParseUtil, one key per field. Two items are equal when both id and type match, and hashCode uses
 * the same two fields, so the two agree. compareTo orders items by date alone, newest first.
 */
package com.lordenia.bluelion.reader.api.model;

import android.util.Log;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class News implements Serializable, Comparable<News> {

	private static final long serialVersionUID = -7867526176970325189L;
	
	/**
	 * Stays at Long.MAX_VALUE for items built with the no-argument constructor; the JSON
	 * constructor replaces it.
	 */
	public long id = Long.MAX_VALUE;
	public String title;
	public String thumbnailSmall;
	public String thumbnailBig;
    public String tag;
	public Date date;
	public String summary;
	public String content;
	public boolean readFlg;
	public boolean featureNews = false;
	public int commentCount = 0;
	public String type;
	public String videoId;
	public String module;
	public String moduleName;
	public String author;	
	/**
	 * Starts empty, and neither constructor here adds to it.
	 */
	public ArrayList<BaseArticleActivity.BluelionPair<String, String>> images = new ArrayList<BaseArticleActivity.BluelionPair<String, String>>();

	public News() {
	}

    public News(JSONObject newsJson) throws BluelionApiException {
        id = ParseUtil.getInt("id", newsJson);
        title = ParseUtil.getRawString("title", newsJson);
        summary = ParseUtil.getRawString("summary", newsJson);
        thumbnailSmall = ParseUtil.getRawString("thumbnail", newsJson);
        // Both thumbnails come from the same thumbnail key, so right after parsing they hold the
        // same value.
        thumbnailBig = ParseUtil.getRawString("thumbnail", newsJson);
        date = ParseUtil.getDate("created_at", newsJson, "yyyy-MM-dd'T'HH:mm:ss");
        content = ParseUtil.getRawString("content", newsJson);
        featureNews = ParseUtil.getBoolean("top_flag", newsJson);
        type  = ParseUtil.getRawString("news_type",  newsJson);
        videoId  = ParseUtil.getRawString("video_id",  newsJson);
        module = ParseUtil.getRawString("news_module_code",  newsJson);
        moduleName = ParseUtil.getRawString("news_module_name",  newsJson);
        commentCount = ParseUtil.getInt("comments_count",  newsJson);
        tag  = ParseUtil.getRawString("category",  newsJson);
        // Only the name inside a nested author object is read. If author is present but not an
        // object, for example a JSON null, getJSONObject throws, the error is logged and author
        // stays null.
        if (newsJson.has("author")) {
            try {
                author=ParseUtil.getRawString("name",  newsJson.getJSONObject("author"));
            } catch (JSONException e) {
                Log.e("News", "no author", e);
            }
        }
    }

	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XOR of its high and low halves.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());		
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		News other = (News) obj;
		if (id != other.id)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}


	@Override
	public int compareTo(News news) {
		// A null argument, or one with no date, gives 1 and places this item after it. Otherwise
		// an item dated 10:00 against one dated 09:00 gives -1, so later dates come first. Equal
		// dates give 0 even when the ids differ.
		return ((news == null || news.date == null) ? 1 : date.equals(news.date) ? 0
				: date.after(news.date) ? -1 : 1);
	}
	
	

}
