/*
 * Holds a user profile filled from a JSON object through ParseUtil, one key per field. Identity
 * rests on uid alone: equals and hashCode use only that field, so two users with null uids are
 * equal. displayName picks the first non-empty of nickname, real name and login name.
 */
package com.lordenia.bluelion.reader.api.model;

import android.text.TextUtils;

import com.lordenia.bluelion.reader.api.util.ParseUtil;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class User implements Serializable {

	private static final long serialVersionUID = 7648925619097954105L;

	public static long COUNT;

    /**
     * The JSON constructor always sets this, to false when gender is missing. The default true
     * holds only for users built with the no-argument constructor.
     */
    public boolean isMale = true;

    public String uid;

    public String loginName;

    public String accessToken;

    public String nickName;

    public String realName;

    public String mobile;

    public String email;

    public String workphone;

    public String weixin;

    public String department;

    public String title;  // 头衔，即头衔

    public String avatarUrl;

    public String bannerImageUrl;

    public Date birthday;

    public String province;

    public String city;

    public String qq;

    public long weiboUID;

    public String weiboToken;

    public long weiboTokenExpiresIn;

    public String realNamePinYin;

    public String nickNamePinYin;

    public String bio;


    public User() {

    }

    public User(JSONObject userJSON) {
        // uid comes from the uid key and falls back to id when that lookup returns null.
        if (ParseUtil.getRawString("uid", userJSON)!=null)
            uid = ParseUtil.getRawString("uid", userJSON);
        else
            uid = ParseUtil.getRawString("id", userJSON);
        loginName = ParseUtil.getRawString("login", userJSON);
        accessToken = ParseUtil.getRawString("access_token", userJSON);
        nickName = ParseUtil.getRawString("nickname", userJSON);
        realName = ParseUtil.getRawString("realname", userJSON);
        mobile = ParseUtil.getRawString("mobile", userJSON);
        email = ParseUtil.getRawString("email", userJSON);
        workphone = ParseUtil.getRawString("workphone", userJSON);
        weiboUID = ParseUtil.getLong("weibo_uid", userJSON);
        weiboToken = ParseUtil.getRawString("weibo_access_token", userJSON);

        weixin = ParseUtil.getRawString("weixin", userJSON);
        department = ParseUtil.getRawString("department", userJSON);
        // The title field is read from the position key.
        title = ParseUtil.getRawString("position", userJSON);
        province = ParseUtil.getRawString("province", userJSON);
        city = ParseUtil.getRawString("city", userJSON);
        qq = ParseUtil.getRawString("qq", userJSON);
        bio = ParseUtil.getRawString("bio", userJSON);
        avatarUrl = ParseUtil.getRawString("avatar_url", userJSON);
        bannerImageUrl = ParseUtil.getRawString("background_image", userJSON);
        birthday = ParseUtil.getDate("birthday", userJSON, "yyy-MM-dd'T'HH:mm:ss");
        realNamePinYin = ParseUtil.getRawString("realnamePinYin", userJSON);
        nickNamePinYin = ParseUtil.getRawString("nicknamePinYin", userJSON);
        // null and false give isMale false, and true gives true. Any other text counts only if it
        // is exactly male, so Male gives false.
        String gender = ParseUtil.getRawString("gender", userJSON);
        if (gender == null)
            isMale = false;
        else if ("true".equals(gender))
            isMale = true;
        else if ("false".equals(gender))
            isMale = false;
        else
            isMale = gender.equals("male");

    }

    public String displayName() {
        return displayName(nickName, realName, loginName);
    }

    /**
     * TextUtils.isEmpty treats null and empty text alike, so a null nickname with real name R
     * returns R. If all three are empty, the login name is returned as is, possibly null or empty.
     */
    public static String displayName(String nickName, String realName, String loginName) {
        return (TextUtils.isEmpty(nickName) ? (TextUtils.isEmpty(realName) ? loginName
                : realName) : nickName);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uid == null) ? 0 : uid.hashCode());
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
        User other = (User) obj;
        if (uid == null) {
            if (other.uid != null)
                return false;
        } else if (!uid.equals(other.uid))
            return false;
        return true;
    }
}
