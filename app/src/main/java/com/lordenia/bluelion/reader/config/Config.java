/*
 * Keeps the reader's settings and the signed-in user's profile in one private SharedPreferences
 * file. Getters read each value straight from the stored preferences, and setters write through
 * one shared editor. Most setters put a value and commit at once, while setUser and clearUserCache
 * batch many keys into one commit. The constructor registers the newest instance as the one
 * getInstance returns, so a Config must be built from a Context before the static accessor is
 * used. Besides the fixed keys, setIsFirst, getIsFirst, setLastUpdate and getLastUpdate take
 * caller-chosen key names in the same file, such as the IS_FIRST_ constants.
 */
package com.lordenia.bluelion.reader.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordenia.bluelion.reader.api.model.User;

import java.util.Date;

public class Config {

	public static final String TAG = "BL.Reading.Config";
	/**
	 * Each table holds three ascending values, and the tables line up by position, so position 1
	 * gives normal text 20, titles 24 and title line spacing 20.
	 */
	public static final int[] TEXT_SIZE_NORMAL = { 18, 20, 22 };
	public static final int[] TEXT_SIZE_TITLE = { 22, 24, 26 };
	public static final int[] TEXT_SIZE_BLOCK_QUOTE = { 16, 18, 20 };
	public static final int[] LINE_SPACE = { 12, 14, 16 };
	public static final int[] LINE_SPACE_TITLE = { 18, 20, 22 };

	public static final int TEXT_SIZE_TITLE_LINE = 10;

	public static final String PREFS_NAME = "reading_configuration";
	private static final String PROP_TITLE = "title";
	private static final String PROP_LOGIN_NAME = "loginName";
	private static final String PROP_REALNAME = "realName";
	private static final String PROP_ACCESS_TOKEN = "accessToken";
	private static final String PROP_SOUND_ENABLE = "sound_enable_notification";
	private static final String PROP_VIBRATE_ENABLE = "vibrate_enable_notification";
	private static final String PROP_NOTIFICATION_FLAG = "notification_flag";
	private static final String PROP_WEIBO_ACCESS_TOKEN = "weibo_access_token";
	private static final String PROP_WEIBO_TOKEN_EXPIRES_IN = "weibo_token_expires_in";
	private static final String PROP_WEIBO_UID = "weibo_uid";
	private static final String PROP_UID = "uid";
	private static final String PROP_EMAIL = "email";
	private static final String PROP_MOBILE = "mobile";
	private static final String PROP_NICKNAME = "nickName";
	private static final String PROP_AVATAR = "avator_url";
	private static final String PROP_USER_BANER = "userBanner";
	private static final String PROP_DEPARDMENT = "department";
	private static final String PROP_WORKPHONE = "workphone";
	private static final String PROP_WEIXIN = "weixin";
	private static final String PROP_QQ = "qq";
	private static final String PROP_PROVINCE = "province";
	private static final String PROP_CITY = "city";
	private static final String PROP_GENDER = "gender";
	private static final String PROP_BIO = "bio";
	private static final String PROP_BIRTHDAY = "birthday";
	private static final String PROP_APP_CODE = "appCode";
	private static final String PROP_VERSION = "app_ver";

	private static final String PROP_ARTICLE_TEXTSIZE = "article_text_size";
	private static final String PROP_BOOK_SCALE = "book_scale";
	private static final String PROP_BRIGHTNESS = "window_brightness";

	/**
	 * Key names for setIsFirst and getIsFirst; a key that was never set reads as true.
	 */
	public static final String APP_IS_FIRST = "is_first";

	public static final String IS_FIRST_NEWSPAGE = "firstNewsPage";

	public static final String IS_FIRST_CATEGORY_ARTICLES = "firstCategoryArticle";
	public static final String IS_FIRST_IMAGES_VIEW = "firstImagesView";
	public static final String IS_FIRST_COMMENTS = "firstComments";
	public static final String IS_FIRST_CATEGORY_CONTEXT = "firstCategoryContext";
	public static final String IS_FIRST_USERCENTER = "firstUsercenter";
	public static final String IS_FIRST_NEWS_CENTER = "firstNewsCenter";

	// 版本信息
	private String appCode;

	private SharedPreferences settings;
	/**
	 * One editor is shared by every writer, so an edit put by one method but not yet committed is
	 * written by the next commit made on this instance.
	 */
	private SharedPreferences.Editor editor;

	private Context context;
	/**
	 * Set by the constructor; it is null until a Config has been built and is replaced by each
	 * later construction.
	 */
	private static Config config;

	public static Config getInstance() {
		return config;
	}

	public Config(Context context) {
		this.context = context;
		this.settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.editor = settings.edit();
		config = this;
	}

	/**
	 * Writes any pending edits synchronously; the individual setters already commit, so this
	 * matters only for edits left pending on the shared editor.
	 */
	public void commit() {
		editor.commit();
	}

	public static final int BOOK_PAGE_PADDING_X = 20;
	public static final int BOOK_PAGE_PADDING_TOP = 15;

	/**
	 * Empties the whole file: user data, display settings, first-run flags and last-update times
	 * all go, not just cached content.
	 */
	public void clearCache() {
		editor.clear();
		editor.commit();
	}

	/**
	 * Removes every key setUser writes except the Weibo access token, and leaves display settings
	 * and first-run flags alone. Afterwards getUser returns null, because neither the login name
	 * nor the access token remains.
	 */
	public void clearUserCache() {
		editor.remove(PROP_LOGIN_NAME);
		editor.remove(PROP_ACCESS_TOKEN);
		editor.remove(PROP_REALNAME);
		editor.remove(PROP_UID);
		editor.remove(PROP_EMAIL);
		editor.remove(PROP_MOBILE);
		editor.remove(PROP_NICKNAME);
		editor.remove(PROP_AVATAR);
		editor.remove(PROP_USER_BANER);
		editor.remove(PROP_DEPARDMENT);
		editor.remove(PROP_TITLE);
		editor.remove(PROP_WORKPHONE);
		editor.remove(PROP_WEIBO_UID);
		editor.remove(PROP_WEIXIN);
		editor.remove(PROP_QQ);
		editor.remove(PROP_PROVINCE);
		editor.remove(PROP_CITY);
		editor.remove(PROP_GENDER);
		editor.remove(PROP_BIRTHDAY);
		editor.remove(PROP_BIO);
		editor.commit();
	}

	/**
	 * A user counts as stored when either the login-name key or the access-token key exists;
	 * otherwise the result is null. Missing string fields come back as empty strings, the Weibo
	 * numbers as 0 and gender as false.
	 */
	public User getUser() {
		if (settings.contains(PROP_LOGIN_NAME)
				|| settings.contains(PROP_ACCESS_TOKEN)) {
			User user = new User();
			user.loginName = settings.getString(PROP_LOGIN_NAME, "");
			user.realName = settings.getString(PROP_REALNAME, "");
			user.accessToken = settings.getString(PROP_ACCESS_TOKEN, "");
			user.uid = settings.getString(PROP_UID, "");
			user.email = settings.getString(PROP_EMAIL, "");
			user.mobile = settings.getString(PROP_MOBILE, "");
			user.nickName = settings.getString(PROP_NICKNAME, "");
			user.avatarUrl = settings.getString(PROP_AVATAR, "");
			user.bannerImageUrl = settings.getString(PROP_USER_BANER, "");
			user.department = settings.getString(PROP_DEPARDMENT, "");
			user.title = settings.getString(PROP_TITLE, "");
			user.workphone = settings.getString(PROP_WORKPHONE, "");
			user.weiboUID = settings.getLong(PROP_WEIBO_UID, 0);
			user.weiboToken = settings.getString(PROP_WEIBO_ACCESS_TOKEN, "");
			user.weixin = settings.getString(PROP_WEIXIN, "");
			user.qq = settings.getString(PROP_QQ, "");

			user.province = settings.getString(PROP_PROVINCE, "");
			user.city = settings.getString(PROP_CITY, "");
			user.isMale = settings.getBoolean(PROP_GENDER, false);
			user.bio = settings.getString(PROP_BIO, "");

			user.weiboToken = settings.getString(PROP_WEIBO_ACCESS_TOKEN, "");
			user.weiboTokenExpiresIn = settings.getLong(
					PROP_WEIBO_TOKEN_EXPIRES_IN, 0);
			user.weiboUID = settings.getLong(PROP_WEIBO_UID, 0);
			// Birthday is kept as epoch milliseconds with 0 meaning none, so a stored 0 becomes a
			// null Date.
			long birth = settings.getLong(PROP_BIRTHDAY, 0);
			user.birthday = birth != 0 ? new Date(birth) : null;
			return user;
		} else {
			return null;
		}
	}

	/**
	 * Needs a non-null user and writes all fields in one commit. With SharedPreferences a null
	 * string value removes its key, so a user whose loginName and accessToken are both null reads
	 * back from getUser as null.
	 */
	public void setUser(User user) {
		editor.putString(PROP_LOGIN_NAME, user.loginName);
		editor.putString(PROP_REALNAME, user.realName);
		editor.putString(PROP_ACCESS_TOKEN, user.accessToken);
		editor.putString(PROP_UID, user.uid);
		editor.putString(PROP_EMAIL, user.email);
		editor.putString(PROP_MOBILE, user.mobile);
		editor.putString(PROP_NICKNAME, user.nickName);
		editor.putString(PROP_AVATAR, user.avatarUrl);
		editor.putString(PROP_USER_BANER, user.bannerImageUrl);
		editor.putString(PROP_DEPARDMENT, user.department);
		editor.putString(PROP_TITLE, user.title);
		editor.putString(PROP_WORKPHONE, user.workphone);
		editor.putLong(PROP_WEIBO_UID, user.weiboUID);
		editor.putString(PROP_WEIBO_ACCESS_TOKEN, user.weiboToken);
		editor.putString(PROP_WEIXIN, user.weixin);
		editor.putString(PROP_QQ, user.qq);

		editor.putString(PROP_PROVINCE, user.province);
		editor.putString(PROP_CITY, user.city);
		editor.putString(PROP_BIO, user.bio);
		editor.putBoolean(PROP_GENDER, user.isMale);

		// A missing birthday is written as 0, which getUser turns back into null.
		if (user.birthday == null) {
			editor.putLong(PROP_BIRTHDAY, 0);
		} else {
			editor.putLong(PROP_BIRTHDAY, user.birthday.getTime());
		}

		editor.commit();
	}

	/**
	 * The notification, sound and vibration switches all default to on when never set.
	 */
	public boolean getNotificationFlag() {
		return settings.getBoolean(PROP_NOTIFICATION_FLAG, true);
	}

	public void setNotificationFlag(boolean notificationFlag) {
		editor.putBoolean(PROP_NOTIFICATION_FLAG, notificationFlag);
		editor.commit();
	}

	public void setSoundEnable(boolean enable) {
		editor.putBoolean(PROP_SOUND_ENABLE, enable);
		editor.commit();
	}

	public boolean getSoundEnable() {
		return settings.getBoolean(PROP_SOUND_ENABLE, true);
	}

	public void setVibrateEnable(boolean enable) {
		editor.putBoolean(PROP_VIBRATE_ENABLE, enable);
		editor.commit();
	}

	public boolean getVibrateEnable() {
		return settings.getBoolean(PROP_VIBRATE_ENABLE, true);
	}

	public void setLoginName(String loginName) {
		editor.putString(PROP_LOGIN_NAME, loginName);
		editor.commit();
	}

	public String getLoginName() {
		return settings.getString(PROP_LOGIN_NAME, "");
	}

	/**
	 * Unlike getLoginName and getUserName, an absent token yields null rather than an empty
	 * string.
	 */
	public String getAccessToken() {
		return settings.getString(PROP_ACCESS_TOKEN, null);
	}

	public String getUserName() {
		return settings.getString(PROP_REALNAME, "");
	}

	public void setVersion(int version) {
		editor.putInt(PROP_VERSION, version);
		editor.commit();
	}

	/**
	 * Stored as an int and widened to long; the result is 0 when no version was saved.
	 */
	public long getVersion() {
		return settings.getInt(PROP_VERSION, 0);
	}

	public String getUid() {
		return settings.getString(PROP_UID, "");
	}

	public String getNickName() {
		return settings.getString(PROP_NICKNAME, "");
	}

	public void setUserName(String userName) {
		editor.putString(PROP_REALNAME, userName);
		editor.commit();
	}

	public void setUserAvatar(String avatarUrl) {
		editor.putString(PROP_AVATAR, avatarUrl);
		editor.commit();
	}

	public void setUserBanner(String bannerUrl) {
		editor.putString(PROP_USER_BANER, bannerUrl);
		editor.commit();
	}

	public String getUserBanner() {
		return settings.getString(PROP_USER_BANER, null);
	}

	/**
	 * Removes a narrower set than clearUserCache: the main identity, token and avatar keys plus
	 * article text size and window brightness. The last two then fall back to their defaults of 1
	 * and 50.
	 */
	public void destory() {

		editor.remove(PROP_REALNAME);
		editor.remove(PROP_ACCESS_TOKEN);
		editor.remove(PROP_MOBILE);
		editor.remove(PROP_UID);
		editor.remove(PROP_EMAIL);
		editor.remove(PROP_ARTICLE_TEXTSIZE);
		editor.remove(PROP_BRIGHTNESS);
		editor.remove(PROP_AVATAR);

		editor.commit();
	}

	/**
	 * Holds the last value set or read; the getter always refreshes it from preferences, so the
	 * stored value is what counts.
	 */
	private int windowBrightness;

	public void setWindowBrightness(int bright) {
		this.windowBrightness = bright;
		editor.putInt(PROP_BRIGHTNESS, bright);
		editor.commit();
	}

	public int getWindowBrightness() {
		windowBrightness = settings.getInt(PROP_BRIGHTNESS, 50);
		return windowBrightness;
	}

	/**
	 * Shared by the article-text-size and book-scale accessors, so it holds whichever of the two
	 * was last set or read. Both getters reread preferences and do not depend on it.
	 */
	private int bookScale;

	/**
	 * Written under its own key, separate from the book scale, even though both methods update the
	 * same field.
	 */
	public void setArticleTextSize(int textSize) {
		this.bookScale = textSize;
		editor.putInt(PROP_ARTICLE_TEXTSIZE, textSize);
		editor.commit();
	}

	public void setBookScale(int textSize) {
		this.bookScale = textSize;
		editor.putInt(PROP_BOOK_SCALE, textSize);
		editor.commit();
	}

	public int getArticleTextSize() {
		bookScale = settings.getInt(PROP_ARTICLE_TEXTSIZE, 1);
		return bookScale;
	}

	public int getBookScale() {
		bookScale = settings.getInt(PROP_BOOK_SCALE, 1);
		return bookScale;
	}

	public String getAvatarUrl() {
		return settings.getString(PROP_AVATAR, null);
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
		editor.putString(PROP_APP_CODE, appCode);
		editor.commit();
	}

	/**
	 * Reads back the stored code, or an empty string when none was saved, and caches it in the
	 * field.
	 */
	public String getAppCode() {
		appCode = settings.getString(PROP_APP_CODE, "");
		return appCode;
	}

	// 当前是否第一次运行版本
	public void setIsFirst(boolean is, String name) {
		editor.putBoolean(name, is);
		editor.commit();
	}

	/**
	 * A key that was never set reads as true, so a first-run check passes until setIsFirst(false,
	 * name) is called for that name.
	 */
	public boolean getIsFirst(String name) {
		return settings.getBoolean(name, true);
	}

	/**
	 * The page name is used directly as the key and shares the file with every other setting; date
	 * must not be null.
	 */
	public void setLastUpdate(String page, Date date) {
		editor.putLong(page, date.getTime());
		editor.commit();
	}

	/**
	 * 0 means never updated, so a Date at exactly epoch 0 would read back as null.
	 */
	public Date getLastUpdate(String page) {
		long date = settings.getLong(page, 0);
		return(date == 0 ? null : new Date(date));
	}

	/**
	 * Stores empty or zero values instead of removing the keys; getUser reads these the same as
	 * absent ones.
	 */
	public void unbindWeibo() {
		editor.putString(PROP_WEIBO_ACCESS_TOKEN, "");
		editor.putLong(PROP_WEIBO_UID, 0);
		editor.putLong(PROP_WEIBO_TOKEN_EXPIRES_IN, 0);
		editor.commit();
	}

}
