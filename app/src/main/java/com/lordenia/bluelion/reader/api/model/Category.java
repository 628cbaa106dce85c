/*
 * Serializable category with an id, a display name and a code, read from JSON; the name comes from
 * the title key. FAVORITE and ALL are string constants defined alongside it.
 */
package com.lordenia.bluelion.reader.api.model;

import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Category implements Serializable {
	/* 文章收藏id */
	public static final String FAVORITE = "favorite";
	public static final String ALL = "all";

	private static final long serialVersionUID = -7169475721967267902L;

	public int id;
	public String name;
	public String code;
	
	@Deprecated
	public double price = 0;
	
	public Category() {
	}

	public Category(JSONObject obj) throws BluelionApiException {
		this.id = ParseUtil.getInt("id", obj);
		this.name = ParseUtil.getRawString("title", obj);
		this.code = ParseUtil.getRawString("code", obj);
	}
}
