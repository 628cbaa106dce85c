/*
 * A reply addressed to the user, read from a JSON object with two parts. Its quote object gives
 * the quoted content, and its reply object gives the reply's author, id, text and time. getComment
 * turns it into a Comment on first call and keeps that instance for later calls. Equality, hashing
 * and ordering all use only the creation time, with the newest first.
 */
package com.lordenia.bluelion.reader.api.model;

import android.util.Log;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentAtMe implements Serializable,
    Comparable<CommentAtMe> {
  
  private static final long serialVersionUID = 867828256433417488L;
  private Comment comment = null;
  public String avatarUrl;
  public String displayName;
  public String quote;
  public Long originalId;
  public String type;
  public String uid;
  public Long id;
  public Date createdAt;
  public String replay;
  public String login;
  
  public CommentAtMe() {
  }
  
  /**
   * Both quote and reply must be present, because getJSONObject throws JSONException when a key is
   * missing. original_id comes from the outer object and becomes the comment's article id.
   */
  public CommentAtMe(JSONObject obj) throws BluelionApiException,
      JSONException {
    JSONObject quoteObj = obj.getJSONObject("quote");
    this.quote = ParseUtil.getRawString("content", quoteObj);
    this.originalId = ParseUtil.getLong("original_id", obj);
    this.type = ParseUtil.getRawString("type", obj);
    JSONObject replyObj = obj.getJSONObject("reply");
    this.uid = ParseUtil.getRawString("uid", replyObj);
    this.id = ParseUtil.getLong("id", replyObj);
    this.displayName = ParseUtil.getRawString("display_name", replyObj);
    this.avatarUrl = ParseUtil.getRawString("avatar_url", replyObj);
    this.replay = ParseUtil.getRawString("content", replyObj);
    this.createdAt = ParseUtil.getDate("created_at", replyObj,
        "yyyy-MM-dd'T'HH:mm:ss");
    this.login = ParseUtil.getRawString("login", replyObj);
  }
  
  /**
   * The Comment is built once and cached, so later changes to this object's fields do not reach
   * it. The reply's own id fills both id and replyToId, and the author's display name fills
   * replyToNickName.
   */
  public Comment getComment() {
    if (comment == null) {
      comment = new Comment();
      comment.id = id;
      comment.articleId = originalId;
      comment.uid = uid;
      comment.message = replay;
      comment.login = login;
      comment.replyToId = id.toString();
      comment.replyToNickName = displayName;
      comment.createdAt = createdAt;
      comment.avatarThumb = avatarUrl;
      
      // type is uppercased and matched by name to an ArticleType constant. Any failure, such as an
      // unknown name or a null type, falls back to NEWS.
      try {
        comment.replyType = BaseArticleActivity.ArticleType.valueOf(type.toUpperCase());
      } catch (Exception e) {
        Log.e("CommentAtMe", "type is :" + comment.replyType);
        comment.replyType = BaseArticleActivity.ArticleType.NEWS;
      }
      
    }
    return comment;
  }
  
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof CommentAtMe)) {
      return false;
    }
    Date other = ((CommentAtMe) o).createdAt;
    return createdAt == null ? other == null : createdAt.equals(other);
  }
  
  @Override
  public int hashCode() {
    // from the creation time, as equals
    return createdAt == null ? 0 : createdAt.hashCode();
  }
  
  @Override
  public int compareTo(CommentAtMe another) {
    if (another == null || another.createdAt == null) {
      return 1;
    }
    return (createdAt.equals(another.createdAt)) ? 0 : (createdAt
        .after(another.createdAt)) ? -1 : 1;
  }
}
