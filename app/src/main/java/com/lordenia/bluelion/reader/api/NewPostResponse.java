/*
 * Reads the service's post or delete answer once, in the constructor, into three read-only values,
 * each taken with the ParseUtil helper for its type.
 */
package com.lordenia.bluelion.reader.api;

import com.lordenia.bluelion.reader.api.util.ParseUtil;

import org.json.JSONObject;

/**
 * The service's answer to posting or deleting a tweet: {"success": .., "message": .., "id": ..}.
 */
public class NewPostResponse {

	private boolean success;
	private String message;
	private long id;

	public NewPostResponse(JSONObject obj) {
		this.success = ParseUtil.getBoolean("success", obj);
		this.message = ParseUtil.getRawString("message", obj);
		this.id = ParseUtil.getLong("id", obj);
	}

	/**
	 * The success flag exactly as the answer gave it.
	 */
	public boolean istSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public long getId() {
		return id;
	}
}
