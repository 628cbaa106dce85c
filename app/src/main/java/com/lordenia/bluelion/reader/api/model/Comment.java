/*
 * A serializable comment on an article, filled from a comment JSON object together with the
 * article id passed in. like and unlike keep the liked flag and the like counter in step. Ordering
 * puts newer comments first, and equality and hashing use only the id and the exact class.
 */
package com.lordenia.bluelion.reader.api.model;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable, Comparable<Comment> {
  
  private static final long serialVersionUID = -5467153619602945196L;
  
  /* order は最新⬆️です */
  public long id;
  public Date createdAt;
  public String avatarThumb;
  public String message;
  public boolean isLiked;
  public int likeCount;
  public String uid;
  
  public BaseArticleActivity.ArticleType replyType;
  
  public String replyToUid;
  public String replyToNickName;
  public String replyToId;
  public String replyToRealName;
  
  public long articleId;
  
  public String nickName;
  
  public String login;
  
  public String realName;
  
  public Comment() {
  }
  
  /**
   * The reply_to_user object is optional. When present it supplies the uid, nickname and real name
   * of the user being replied to; when absent, those fields stay null.
   */
  public Comment(JSONObject obj, long articleId) throws BluelionApiException,
      JSONException {
    this.articleId = articleId;
    id = ParseUtil.getInt("id", obj);
    uid = ParseUtil.getRawString("uid", obj);
    message = ParseUtil.getRawString("content", obj);
    login = ParseUtil.getRawString("login", obj);
    nickName = ParseUtil.getRawString("nickname", obj);
    realName = ParseUtil.getRawString("realname", obj);
    replyToId = ParseUtil.getRawString("reply_to_id", obj);
    createdAt = ParseUtil
        .getDate("created_at", obj, "yyyy-MM-dd'T'HH:mm:ss");
    avatarThumb = ParseUtil.getRawString("avatar_url", obj);
    isLiked = ParseUtil.getBoolean("like", obj);
    likeCount = ParseUtil.getInt("like_count", obj);
    if (obj.has("reply_to_user")) {
      JSONObject replyUser = obj.getJSONObject("reply_to_user");
      replyToUid = ParseUtil.getRawString("uid", replyUser);
      replyToNickName = ParseUtil.getRawString("nickname", replyUser);
      replyToRealName = ParseUtil.getRawString("realname", replyUser);
    }
  }
  
  /**
   * Each call adds one to likeCount whatever the current flag, and unlike subtracts one in the
   * same way.
   */
  public void like() {
    isLiked = true;
    likeCount = likeCount + 1;
  }
  
  public void unlike() {
    isLiked = false;
    likeCount = likeCount - 1;
  }
  
  @Override
  public int compareTo(Comment another) {
    // This comment sorts after a null other or one with no date, and an undated comment sorts
    // before a dated one.
    if (another == null || another.createdAt == null) {
      return 1;
    }
    if (createdAt == null) {
      return -1;
    }
    // The arguments are reversed, so a later createdAt on this comment gives a negative result and
    // the comment sorts before an earlier one.
    return another.createdAt.compareTo(this.createdAt);
  }
  
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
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
    Comment other = (Comment) obj;
    if (id != other.id)
      return false;
    return true;
  }
}
