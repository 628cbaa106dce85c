/*
 * Declares the account operations of the reading service API and their relative request paths, all
 * of which except the gift card path start from ACCOUNT_USERS. The interface is package-private
 * and reaches other packages only through BluelionReading, which extends it, so its constants and
 * methods are used through that type. Every operation declares both BluelionApiException and
 * BluelionAuthenticationException, which leaves callers to tell service errors apart from
 * authentication failures.
 */
package com.lordenia.bluelion.reader.api;

import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;

import java.util.List;
import java.util.Map;

interface AccountMethods 
{

	public final static String CLIENT_DEVICE="android";
	/**
	 * The other user paths are appended to this segment, so changing it moves every path built
	 * from it; for example, ACCOUNT_LOGIN_URL is ACCOUNT_USERS + "/login", which gives
	 * "/users/login".
	 */
	public final static String ACCOUNT_USERS = "/users";
	
	// Authentication & Authorisation
	public final static String ACCOUNT_REGISTER = ACCOUNT_USERS+"/register";
	public final static String ACCOUNT_REGISTER_NO_CARD = ACCOUNT_USERS+"/register_no_card";
	public final static String ACCOUNT_LOGIN_URL = ACCOUNT_USERS+"/login";
	public static final String ACCOUNT_CHANGE_PASSWORD_URL = ACCOUNT_USERS+"/change_password";
	public static final String BIND_WEIBO = ACCOUNT_USERS+"/weibo";
	
	/**
	 * Sits outside the /users tree, so it does not follow changes to ACCOUNT_USERS.
	 */
	public final static String ACCOUNT_GIFT_CARD_LOGIN_URL = "/cards/verify";
	public final static String CONTACT_SEARCH = ACCOUNT_USERS+"/search";
	public final static String ACCOUNT_UPDATE_URL = ACCOUNT_USERS+"/update_profile";
	public final static String ACCOUNT_UPDATE_AVATAR_URL = ACCOUNT_USERS+"/profile_image";
	public final static String ACCOUNT_UPDATE_BANNER_URL = ACCOUNT_USERS+"/background_image";
	/**
	 * Contains a literal ":id" segment, so it is a template with a placeholder rather than a
	 * complete path.
	 */
	public final static String ACCOUNT_USERINFO = ACCOUNT_USERS+"/:id/reading_stat";
	public final static String ACCOUNT_RANK_LIST = ACCOUNT_USERS+"/reading_ranklist";
	public static final String USERS_INFO = ACCOUNT_USERS+"/info";	
	
	public abstract List<Map<String, String>> getRankList()throws BluelionApiException, BluelionAuthenticationException;
	
	public abstract User login(String emailAddress, String password)
			throws BluelionApiException, BluelionAuthenticationException;

	/**
	 * This register overload takes only an email address and a password. The next one also takes a
	 * gift card number and invatationCode, and it puts the email last, so the argument order
	 * differs between the two.
	 */
	public abstract User register(String emailAddress, String password)
			throws BluelionApiException, BluelionAuthenticationException;

	public abstract User register(String giftCardNumber, String password,
			String invatationCode, String emailAddress) throws BluelionApiException,
			BluelionAuthenticationException;

	public abstract boolean giftCardLogin(String giftCardNumber, String password)
			throws BluelionApiException, BluelionAuthenticationException;
	
	public abstract List<User> fetchUsers(Paging userPaging)
			throws BluelionApiException, BluelionAuthenticationException;

	/**
	 * updateProfile has two forms: one takes a whole User, and the other takes the email,
	 * nickname, location and signature as separate strings.
	 */
	public abstract User updateProfile(User user) throws BluelionApiException,
			BluelionAuthenticationException;
	
	public abstract User updateProfile(String emailAddress, String nickname,
			String location, String signature) throws BluelionApiException,
			BluelionAuthenticationException;

	public abstract User changePassword(String emailAddress, String password)
			throws BluelionApiException, BluelionAuthenticationException;

	public abstract Map<String, String> changeAvatar(String avatarPath)
			throws BluelionApiException, BluelionAuthenticationException;

	public abstract Map<String, String> changeBanner(String bannerPath)
			throws BluelionApiException, BluelionAuthenticationException;
	
	public abstract Map<String, Object> getUserInfo(String ownerIds)
			throws BluelionApiException, BluelionAuthenticationException;
	
	public abstract List<User> searchUsers(String key)
			throws BluelionApiException, BluelionAuthenticationException;

	public abstract boolean deleteAvatar() throws BluelionApiException,
			BluelionAuthenticationException;
	
	/**
	 * Takes any number of ids as varargs and returns User values in a map with string keys.
	 */
	public abstract Map<String, User> getUsersInfo(String... ids) throws BluelionApiException, BluelionAuthenticationException;
	void bindWeibo(User user) throws BluelionApiException,
			BluelionAuthenticationException;
	void unbindWeibo(User user) throws BluelionApiException,
	BluelionAuthenticationException;
}
