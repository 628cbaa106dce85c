/*
 * Serializable bookmark pairing an article id with a page number. The values are read from the
 * JSON keys articleId and page, or set directly after the no-argument constructor.
 */
package com.lordenia.bluelion.reader.api.model;

import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Bookmark implements Serializable {
  
  private static final long serialVersionUID = 1L;
  
  public Bookmark() {
  }
  
  public Bookmark(JSONObject obj) throws BluelionApiException {
    this.articleId = ParseUtil.getInt("articleId", obj);
    this.page = ParseUtil.getInt("page", obj);
  }
  
  public int articleId;
  
  public int page;
}
