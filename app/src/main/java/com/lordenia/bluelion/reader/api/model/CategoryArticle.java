/*
 * An Article read from a category listing's JSON. Beyond the base fields it takes a category code
 * and name, the body content, image URLs and a comment count. Equality compares ids, which is
 * consistent with the id-based hash inherited from Article, and ordering puts newer articles
 * first.
 */
package com.lordenia.bluelion.reader.api.model;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class CategoryArticle extends Article {
  private static final long serialVersionUID = 3961292686826436879L;
  
  public String categoryCode;
  public String categoryName;
  public String rootCategorycode;
  public int commentCount;
  public String originalImageUrl;
  public String smallImageUrl;
  public String meidumImageUrl;
  public ArrayList<BaseArticleActivity.BluelionPair<String, String>> images;
  
  public CategoryArticle() {
  }
  
  /**
   * The categoryId argument is not read; the object is built from obj alone.
   */
  public CategoryArticle(JSONObject obj, String categoryId)
      throws BluelionApiException {
    this(obj);
  }
  
  public CategoryArticle(JSONObject obj) throws BluelionApiException {
    super(obj);
    this.rootCategorycode = ParseUtil.getRawString("top_category_code", obj);
    this.categoryCode = ParseUtil.getRawString("top_category_code", obj);
    this.categoryName = ParseUtil.getRawString("top_category_name", obj);
    // The article body is taken from the content key into the inherited encoded field.
    this.encoded = ParseUtil.getRawString("content", obj);
    this.smallImageUrl = ParseUtil.getRawString("original_image_url", obj);
    this.meidumImageUrl = ParseUtil.getRawString("medium_image_url", obj);
    this.originalImageUrl = ParseUtil.getRawString("original_image_url", obj);
    this.commentCount = ParseUtil.getInt("comments_count", obj);
  }
  
  @Override
  public boolean equals(Object obj) {
    return ((CategoryArticle) obj).id == this.id;
  }
  
  @Override
  public int compareTo(Article another) {
    // Newest first, as in Article. A null other makes this article sort after it; articles with
    // no date, as in Article, sort before those with one.
    if (another == null) {
      return 1;
    }
    if (another.date == null || date == null) {
      return another.date == date ? 0 : (date == null ? -1 : 1);
    }
    if (another.date.equals(this.date)) {
      return 0;
    }
    if (another.date.before(this.date)) {
      return -1;
    }
    return 1;
  }
}
