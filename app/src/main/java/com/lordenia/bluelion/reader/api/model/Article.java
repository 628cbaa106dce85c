/*
 * Base for dated, id-keyed articles read from JSON. The JSON constructor fills the id, title,
 * summary and publication date, and leaves the other fields to subclasses or callers. Equality and
 * hashing use only the id and the exact runtime class. Ordering uses the date, so newer articles
 * come first.
 */
package com.lordenia.bluelion.reader.api.model;

import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public abstract class Article implements Comparable<Article>, Serializable {

	private static final long serialVersionUID = 7979740948938238372L;
	public long id;
    public String title;
    public String author;
    public String summary;
    public Date date;
    public String encoded;
    public boolean favourite;
    public Article() {    	
    }

    /**
     * The id comes through getInt, so it is an int widened to long. The date is read from
     * published_at with the pattern yyyy-MM-dd'T'HH:mm:ss.
     */
    public Article(JSONObject obj) throws BluelionApiException {
        this.id = ParseUtil.getInt("id", obj);
        this.title = ParseUtil.getRawString("title", obj);
        this.summary = ParseUtil.getRawString("summary", obj);
        this.date = ParseUtil
                .getDate("published_at", obj, "yyyy-MM-dd'T'HH:mm:ss");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by xoring its high and low halves. For id 5 this gives
        // 5, so the hash is 31 + 5 = 36.
        result = prime * result + (int) (id ^ (id >>> 32));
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
        Article other = (Article) obj;
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int compareTo(Article another) {
        // A null other, or one with no date, makes this article sort after it; two with no date
        // are even, and one with no date sorts before one with a date.
        if (another == null || another.date == null) {
            return another != null && date == null ? 0 : 1;
        }
        if (date == null) {
            return -1;
        }
        // A later date returns -1, so sorting puts the newest article first.
        return date.equals(another.date) ? 0 : date.after(another.date) ? -1
                : 1;
    }
}
