/*
 * Implements each BluelionReading call as one HTTP exchange with the reading service. A public
 * method gathers its parameters, and param drops null values while dateParams or Paging add the
 * range. request then builds a RestClient with the app headers, sends it and passes the status
 * through check, after which object, list or a parser reads the body string. A non-2xx status
 * becomes a BluelionApiException carrying the server's message, and malformed JSON is wrapped in
 * the same exception. The class holds no mutable state and every call makes its own client, so
 * calls from different tasks share nothing but the constants.
 */
package com.lordenia.bluelion.reader.api.impl;

import android.content.Context;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.BookListResponse;
import com.lordenia.bluelion.reader.api.CommentFaildException;
import com.lordenia.bluelion.reader.api.NewPostResponse;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.SpamReport;
import com.lordenia.bluelion.reader.api.SpamReportFaildException;
import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.api.model.CommentAtMe;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.api.util.ParseUtil;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.network.RequestMethod;
import com.lordenia.bluelion.reader.network.ResponseHandler;
import com.lordenia.bluelion.reader.network.RestClient;
import com.lordenia.bluelion.reader.util.KeyValue;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reading service over HTTP. Every method is one request to BASE_API_URL plus the path its
 * URL constant names; lists answer a JSON array, single items a JSON object, and a non-2xx answer
 * carries {"message": ..} (see the API contract).
 */
public class BluelionReadingImpl implements BluelionReading {

	/**
	 * Wire format of every date sent or read here: the date, a literal T, then 24-hour time to the
	 * second, with no time zone.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Built eagerly at class load; the private constructor leaves this as the single instance.
	 */
	private static final BluelionReadingImpl instance = new BluelionReadingImpl();

	private BluelionReadingImpl() {
	}

	/**
	 * Returns the same object on every call.
	 */
	public static BluelionReading getBluelionReadingInstance() {
		return instance;
	}

	// ---- transport ----

	/**
	 * A client for one request, carrying the app code, the access token when there is one, and
	 * the client kind.
	 */
	private RestClient client(String path, List<NameValuePair> params) {
		// Each call gets a fresh client built from BASE_API_URL plus the path, so headers and
		// parameters never carry over between requests.
		RestClient client = new RestClient(BASE_API_URL + path, params);
		Config config = Config.getInstance();
		client.addHeader(HEADER_APP_CODE, config.getAppCode());
		// Calls made without a stored token go out with no access-token header, rather than an
		// empty one.
		if (config.getAccessToken() != null) {
			client.addHeader(HEADER_ACCESS_TOKEN, config.getAccessToken());
		}
		client.addHeader(HEADER_FROM, CLIENT_DEVICE);
		return client;
	}

	/**
	 * Sends the request and returns the body of a 2xx answer. A 401 throws
	 * BluelionAuthenticationException (in RestClient).
	 */
	private String request(RequestMethod method, String path, List<NameValuePair> params)
			throws BluelionApiException, BluelionAuthenticationException {
		// execute is given no response handler here, and the body is read afterwards as a string
		// through getResponse.
		RestClient client = client(path, params);
		client.execute(method, null);
		// check runs before the body is returned, so callers only ever parse the bodies of 2xx
		// answers.
		check(client);
		return client.getResponse();
	}

	/**
	 * A non-2xx answer becomes a BluelionApiException holding the server's "message".
	 */
	private static void check(RestClient client) throws BluelionApiException {
		// Example: 204 passes, while 199, 301 and 404 all throw.
		int code = client.getResponseCode();
		if (code < 200 || code >= 300) {
			BluelionApiException e = new BluelionApiException("HTTP " + code + " " + client.getErrorMessage());
			// When the error body is not JSON, the parse exception is dropped and errorMsg stays
			// null, leaving only the status text in the message.
			if (client.getResponse() != null) {
				try {
					e.setErrorMsg(ParseUtil.getRawString("message", new JSONObject(client.getResponse())));
				} catch (JSONException ignored) {
				}
			}
			throw e;
		}
	}

	/**
	 * Null values are left out of the request rather than sent as the text null; anything else is
	 * sent through toString, so an int 3 goes as "3".
	 */
	private static void param(List<NameValuePair> params, String name, Object value) {
		if (value != null) {
			params.add(new BasicNameValuePair(name, value.toString()));
		}
	}

	/**
	 * A new formatter is made per call, since SimpleDateFormat keeps mutable state and calls may
	 * come from more than one thread. Locale.US keeps the digits ASCII whatever the device
	 * language, and the device's default time zone applies.
	 */
	private static String formatDate(Date date) {
		return new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
	}

	/**
	 * No date asks for the newest items; otherwise "before" or "after" the date.
	 */
	private static List<NameValuePair> dateParams(Date date, boolean before) {
		// Example: with a date and before false, the list holds the single pair after=<date in
		// DATE_PATTERN>.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (date != null) {
			param(params, before ? "before" : "after", formatDate(date));
		}
		return params;
	}

	/**
	 * RestClient sends a "query" parameter as given, so it is encoded here.
	 */
	private static String encode(String value) throws BluelionApiException {
		// With UTF-8, spaces become + and non-ASCII characters become percent-escaped bytes, so a
		// search for "a b" goes as a+b.
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new BluelionApiException(e);
		}
	}

	/**
	 * Replaces every :id in the path with the id's text, and a null id becomes the text null.
	 * Example: a path x/:id/y with id 7 gives x/7/y.
	 */
	private static String withId(String path, Object id) {
		return path.replace(":id", String.valueOf(id));
	}

	private boolean sendComment(String path, Comment comment)
			throws BluelionApiException, BluelionAuthenticationException, CommentFaildException {
		// Only content and reply_to_id are sent. The item id goes into the path and is taken from
		// comment.articleId, whichever kind of item the path is for.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "content", comment.message);
		param(params, "reply_to_id", comment.replyToId);
		RestClient client = client(withId(path, comment.articleId), params);
		client.execute(RequestMethod.POST, null);
		// 404: the commented item is gone.
		if (client.getResponseCode() == 404) {
			throw new CommentFaildException("HTTP 404 " + client.getErrorMessage());
		}
		// Every other non-2xx status still ends in a BluelionApiException through check, so
		// reaching the return means a 2xx answer.
		check(client);
		return true;
	}

	private Map<String, String> upload(String path, String partName, String filePath)
			throws BluelionApiException, BluelionAuthenticationException {
		// One multipart part, named by partName, carries the file; the request has no other
		// parameters.
		MultipartEntity entity = new MultipartEntity();
		entity.addPart(partName, new FileBody(new File(filePath)));
		RestClient client = client(path, null);
		try {
			// The answer body is read back through getResponse after check, as in request.
			client.executePostFile(null, entity);
		} catch (UnsupportedEncodingException e) {
			throw new BluelionApiException(e);
		}
		check(client);
		// The upload answer is flattened to a string map of its top-level keys.
		return toStringMap(object(client.getResponse()));
	}

	// ---- parsing ----

	private static JSONObject object(String body) throws BluelionApiException {
		// Any body that is not a JSON object becomes a BluelionApiException.
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new BluelionApiException(e);
		}
	}

	private static Map<String, String> toStringMap(JSONObject obj) {
		Map<String, String> map = new HashMap<String, String>();
		// Every top-level key becomes an entry whose value is read by ParseUtil.getRawString; the
		// map keeps no key order.
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, ParseUtil.getRawString(key, obj));
		}
		return map;
	}

	/**
	 * Reads one item of a JSON array.
	 */
	private interface Parser<T> {
		/**
		 * May throw JSONException for a bad item; list wraps it into a BluelionApiException.
		 */
		T parse(JSONObject obj) throws BluelionApiException, JSONException;
	}

	/**
	 * A JSON array body, each item read by the parser.
	 */
	private static <T> List<T> list(String body, Parser<T> parser) throws BluelionApiException {
		List<T> list = new ArrayList<T>();
		try {
			// An empty array gives an empty list. A body that is not an array, or any item that is
			// not an object, fails the whole call and drops the items read so far.
			JSONArray array = new JSONArray(body);
			for (int i = 0; i < array.length(); i++) {
				list.add(parser.parse(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new BluelionApiException(e);
		}
		return list;
	}

	/**
	 * The map the RSS screens and the local cache use.
	 */
	private static Map<String, Object> toRSSNews(JSONObject obj) {
		// Keys mirror the JSON names. id is stored as a long, comments_count as an int and
		// created_at as a date read with DATE_PATTERN; the rest are strings.
		Map<String, Object> news = new HashMap<String, Object>();
		news.put("id", ParseUtil.getLong("id", obj));
		news.put("feed_code", ParseUtil.getRawString("feed_code", obj));
		news.put("source", ParseUtil.getRawString("source", obj));
		news.put("title", ParseUtil.getRawString("title", obj));
		news.put("summary", ParseUtil.getRawString("summary", obj));
		news.put("content", ParseUtil.getRawString("content", obj));
		news.put("created_at", ParseUtil.getDate("created_at", obj, DATE_PATTERN));
		news.put("lead_img_url", ParseUtil.getRawString("lead_img_url", obj));
		news.put("comments_count", ParseUtil.getInt("comments_count", obj));
		return news;
	}

	// ---- AccountMethods ----

	@Override
	public List<Map<String, String>> getRankList() throws BluelionApiException, BluelionAuthenticationException {
		// Each rank entry is an object flattened by toStringMap, which serves as the Parser
		// because its signature fits.
		return list(request(RequestMethod.GET, ACCOUNT_RANK_LIST, null), BluelionReadingImpl::toStringMap);
	}

	@Override
	public User login(String login, String password) throws BluelionApiException, BluelionAuthenticationException {
		// The login and password go as request parameters, and the answer object becomes the User.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "login", login);
		param(params, "password", password);
		return new User(object(request(RequestMethod.POST, ACCOUNT_LOGIN_URL, params)));
	}

	@Override
	public User register(String login, String password) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "login", login);
		param(params, "password", password);
		// Same parameters as login, sent to ACCOUNT_REGISTER_NO_CARD.
		return new User(object(request(RequestMethod.POST, ACCOUNT_REGISTER_NO_CARD, params)));
	}

	/**
	 * The only caller passes (login, password, card number, card password).
	 */
	@Override
	public User register(String login, String password, String cardNo, String cardPassword)
			throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "login", login);
		param(params, "password", password);
		param(params, "card_no", cardNo);
		param(params, "card_password", cardPassword);
		// Null card values are dropped by param, so the request then looks like the card-less one
		// but still goes to ACCOUNT_REGISTER.
		return new User(object(request(RequestMethod.POST, ACCOUNT_REGISTER, params)));
	}

	@Override
	public boolean giftCardLogin(String cardNo, String cardPassword) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "card_no", cardNo);
		param(params, "card_password", cardPassword);
		// The body is ignored; success is any 2xx answer and failure is an exception, so the
		// result is always true when the method returns.
		request(RequestMethod.POST, ACCOUNT_GIFT_CARD_LOGIN_URL, params);
		return true;
	}

	@Override
	public List<User> fetchUsers(Paging userPaging) throws BluelionApiException, BluelionAuthenticationException {
		// Paging supplies the parameters, and each array item becomes a User.
		return list(request(RequestMethod.GET, ACCOUNT_USERS, userPaging.toParams()), User::new);
	}

	@Override
	public User updateProfile(User user) throws BluelionApiException, BluelionAuthenticationException {
		// Only the user's non-null fields are sent. The passed user is only read, and the answer
		// object is read into a new User.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "realname", user.realName);
		param(params, "nickname", user.nickName);
		param(params, "email", user.email);
		param(params, "mobile", user.mobile);
		return new User(object(request(RequestMethod.POST, ACCOUNT_UPDATE_URL, params)));
	}

	/**
	 * The callers pass (real name, nickname, location, mobile); an empty value leaves the field
	 * unchanged on the server.
	 */
	@Override
	public User updateProfile(String realname, String nickname, String location, String mobile)
			throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "realname", realname);
		param(params, "nickname", nickname);
		param(params, "location", location);
		param(params, "mobile", mobile);
		// A null argument is not sent at all, unlike an empty one.
		return new User(object(request(RequestMethod.POST, ACCOUNT_UPDATE_URL, params)));
	}

	@Override
	public User changePassword(String login, String password) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "login", login);
		param(params, "password", password);
		// Sends the login with the new password, and the answer is read as a User.
		return new User(object(request(RequestMethod.POST, ACCOUNT_CHANGE_PASSWORD_URL, params)));
	}

	@Override
	public Map<String, String> changeAvatar(String avatarPath) throws BluelionApiException, BluelionAuthenticationException {
		// The answer's top-level values come back as strings keyed by their JSON names.
		return upload(ACCOUNT_UPDATE_AVATAR_URL, "profile_image", avatarPath);
	}

	@Override
	public Map<String, String> changeBanner(String bannerPath) throws BluelionApiException, BluelionAuthenticationException {
		// Same upload as changeAvatar, with part name background_image, sent to the banner URL.
		return upload(ACCOUNT_UPDATE_BANNER_URL, "background_image", bannerPath);
	}

	@Override
	public Map<String, Object> getUserInfo(String ownerIds) throws BluelionApiException, BluelionAuthenticationException {
		// ownerIds fills the :id slot, and the string map is copied into an Object map to fit the
		// return type.
		return new HashMap<String, Object>(toStringMap(object(request(RequestMethod.GET, withId(ACCOUNT_USERINFO, ownerIds), null))));
	}

	@Override
	public List<User> searchUsers(String key) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		param(params, "query", encode(key));
		return list(request(RequestMethod.GET, CONTACT_SEARCH, params), User::new);
	}

	@Override
	public boolean deleteAvatar() throws BluelionApiException, BluelionAuthenticationException {
		// A DELETE on the same URL that changeAvatar posts to.
		request(RequestMethod.DELETE, ACCOUNT_UPDATE_AVATAR_URL, null);
		return true;
	}

	@Override
	public Map<String, User> getUsersInfo(String... ids) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Example: ids 3 and 5 go as ids=3,5.
		param(params, "ids", TextUtils.join(",", ids));
		Map<String, User> users = new HashMap<String, User>();
		for (User user : list(request(RequestMethod.GET, USERS_INFO, params), User::new)) {
			// Users are keyed by uid. When two items share a uid the later one wins, and ids the
			// server leaves out are simply absent.
			users.put(user.uid, user);
		}
		return users;
	}

	@Override
	public void bindWeibo(User user) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The Weibo uid and token come from the passed user, and nothing is read from the answer.
		param(params, "weibo_uid", user.weiboUID);
		param(params, "weibo_access_token", user.weiboToken);
		request(RequestMethod.POST, BIND_WEIBO, params);
	}

	@Override
	public void unbindWeibo(User user) throws BluelionApiException, BluelionAuthenticationException {
		request(RequestMethod.DELETE, BIND_WEIBO, null);
	}

	// ---- ArticleMethods ----

	@Override
	public List<CategoryArticle> getCategoryArticles(String code, Date date, boolean before)
			throws BluelionApiException, BluelionAuthenticationException {
		// The category code fills :code, and dateParams picks before or after the date.
		return list(request(RequestMethod.GET, CATEGORY_ARTICLES_URL.replace(":code", code), dateParams(date, before)), CategoryArticle::new);
	}

	@Override
	public List<CategoryArticle> getArticles(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, ARTICLE_LIST_URL, paging.toParams()), CategoryArticle::new);
	}

	@Override
	public List<CategoryArticle> getCategoryArticles(String code, Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, CATEGORY_ARTICLES_URL.replace(":code", code), paging.toParams()), CategoryArticle::new);
	}

	@Override
	public boolean postComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException, CommentFaildException {
		// Article comments go through sendComment, so a 404 surfaces as CommentFaildException.
		return sendComment(ARTICLE_COMMENTS_URL, comment);
	}

	@Override
	public String getArticleCommentCount(Long id) throws BluelionApiException, BluelionAuthenticationException {
		// The count comes back as the raw string of comments_count, not parsed to a number.
		return ParseUtil.getRawString("comments_count", object(request(RequestMethod.GET, withId(ARTICLE_COMMENTS_COUNT_URL, id), null)));
	}

	@Override
	public List<Comment> getComments(long newsId, Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		// The lambda builds each Comment with the id of the item whose comments were requested.
		return list(request(RequestMethod.GET, withId(ARTICLE_COMMENTS_URL, newsId), paging.toParams()), obj -> new Comment(obj, newsId));
	}

	@Override
	public List<CategoryArticle> getFavouriteArticles(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, ARTICLE_FAVOURITE_ARTICLE_LIST, paging.toParams()), CategoryArticle::new);
	}

	@Override
	public List<CategoryArticle> searchArticles(String keyWord, Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = paging.toParams();
		// The encoded query is added to Paging's list, so the page and the search terms go in one
		// request.
		param(params, "query", encode(keyWord));
		return list(request(RequestMethod.GET, ARTICLE_SERACH, params), CategoryArticle::new);
	}

	@Override
	public void likeArticleComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException {
		// Liking is a POST on the comment's like URL, and unliking below is a DELETE on the same
		// URL.
		request(RequestMethod.POST, withId(ARTICLE_COMMENTS_LIKE_URL, comment.id), null);
	}

	@Override
	public void unlikeArticleComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException {
		request(RequestMethod.DELETE, withId(ARTICLE_COMMENTS_LIKE_URL, comment.id), null);
	}

	@Override
	public boolean recordArticleRead(BaseArticleActivity.ArticleType type, long id, Date date)
			throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Lower-casing with Locale.US keeps enum names ASCII on devices whose language changes
		// letter case differently, such as Turkish with its dotless i.
		param(params, "type", type.name().toLowerCase(Locale.US));
		// date must not be null here, because it is passed straight to the formatter.
		param(params, "date", formatDate(date));
		request(RequestMethod.POST, withId(ARTICLE_RECORD_READ, id), params);
		return true;
	}

	@Override
	public String getArticleContent(Long id) throws BluelionApiException, BluelionAuthenticationException {
		// Returns the raw body; the caller parses it.
		return request(RequestMethod.GET, withId(ARTICLE_CONTENT_URL, id), null);
	}

	@Override
	public boolean addArticleToFavourite(long articleId) throws BluelionApiException, BluelionAuthenticationException {
		// Adding is a POST and removing is a DELETE on the same favourite URL; both return true
		// once the answer is 2xx.
		request(RequestMethod.POST, withId(ARTICLE_FAVOURITE_URL, articleId), null);
		return true;
	}

	@Override
	public boolean removeArticleFromFavourite(long articleId) throws BluelionApiException, BluelionAuthenticationException {
		request(RequestMethod.DELETE, withId(ARTICLE_FAVOURITE_URL, articleId), null);
		return true;
	}

	@Override
	public boolean deleteComments(long commentId) throws BluelionApiException, BluelionAuthenticationException {
		// Deletes by comment id alone; no article id is needed.
		request(RequestMethod.DELETE, withId(ARTICLE_COMMENTS_DELETE_URL, commentId), null);
		return true;
	}

	// ---- NewsMethods ----

	@Override
	public List<News> getNews(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, NEWS_URL, paging.toParams()), News::new);
	}

	@Override
	public List<News> getFeaturedNews() throws BluelionApiException, BluelionAuthenticationException {
		// The featured news list takes no parameters.
		return list(request(RequestMethod.GET, NEWS_TOPS_URL, null), News::new);
	}

	@Override
	public List<News> getFeaturedNews(String moduleCode) throws BluelionApiException, BluelionAuthenticationException {
		// The module code fills :module, not :id.
		return list(request(RequestMethod.GET, NEWS_TOPS_MODULE_URL.replace(":module", moduleCode), null), News::new);
	}

	@Override
	public List<News> getNewsByModule(String moduleCode, Date date, boolean isAfter) throws BluelionApiException, BluelionAuthenticationException {
		// isAfter is flipped into dateParams' before flag: isAfter true asks for news after the
		// date, and false asks for news before it.
		return list(request(RequestMethod.GET, NEWS_MODULE_URL.replace(":module", moduleCode), dateParams(date, !isAfter)), News::new);
	}

	@Override
	public String getNewsCommentCount(Long newId) throws BluelionApiException, BluelionAuthenticationException {
		return ParseUtil.getRawString("comments_count", object(request(RequestMethod.GET, withId(NEWS_COMMENTS_COUNT_URL, newId), null)));
	}

	@Override
	public boolean postNewsComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException, CommentFaildException {
		// News comments share sendComment, so comment.articleId supplies the news id in the path.
		return sendComment(NEWS_COMMENTS_URL, comment);
	}

	@Override
	public boolean deleteNewsComments(long commentId) throws BluelionApiException, BluelionAuthenticationException {
		request(RequestMethod.DELETE, withId(NEWS_COMMENTS_DELETE_URL, commentId), null);
		return true;
	}

	@Override
	public boolean deleteNewsPostComments(Long commnetId) throws BluelionApiException, BluelionAuthenticationException {
		// Deletes through NEWS_POST_COMMENTS_DELETE_URL, a different URL from deleteNewsComments
		// above.
		request(RequestMethod.DELETE, withId(NEWS_POST_COMMENTS_DELETE_URL, commnetId), null);
		return true;
	}

	@Override
	public List<Comment> getNewsComments(long newsId, Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, withId(NEWS_COMMENTS_URL, newsId), paging.toParams()), obj -> new Comment(obj, newsId));
	}

	@Override
	public List<News> getEnrollments(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		// Enrollments and polls share the News item type and differ only in URL.
		return list(request(RequestMethod.GET, NEWS_ENROLLMENT_URL, paging.toParams()), News::new);
	}

	@Override
	public List<News> getPolls(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, NEWS_POLL_URL, paging.toParams()), News::new);
	}

	@Override
	public List<News> getNewsByModule(String moduleCode, Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		// Uses NEWS_MODULE_NEWS_URL with :code, a different URL from the date-ranged
		// getNewsByModule.
		return list(request(RequestMethod.GET, NEWS_MODULE_NEWS_URL.replace(":code", moduleCode), paging.toParams()), News::new);
	}

	@Override
	public void likeNewsComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException {
		request(RequestMethod.POST, withId(NEWS_COMMENTS_LIKE_URL, comment.id), null);
	}

	@Override
	public void likeNewsPost(Comment comment) throws BluelionApiException, BluelionAuthenticationException {
		// The Comment's id fills the post-comment like URL.
		request(RequestMethod.POST, withId(NEWS_POST_COMMENTS_LIKE_URL, comment.id), null);
	}

	@Override
	public void unlikeNewsComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException {
		request(RequestMethod.DELETE, withId(NEWS_COMMENTS_LIKE_URL, comment.id), null);
	}

	@Override
	public void unlikeNewsPostComments(Comment comment) throws BluelionApiException, BluelionAuthenticationException {
		request(RequestMethod.DELETE, withId(NEWS_POST_COMMENTS_LIKE_URL, comment.id), null);
	}

	@Override
	public String getNewsContent(Long newsId) throws BluelionApiException, BluelionAuthenticationException {
		// Returns the raw news body unparsed; the two methods below return the form content and
		// the post content the same way.
		return request(RequestMethod.GET, withId(NEWS_CONTENT_URL, newsId), null);
	}

	@Override
	public String getNewsFormContent(Long newsId) throws BluelionApiException, BluelionAuthenticationException {
		return request(RequestMethod.GET, withId(NEWS_FORM_CONTENT_URL, newsId), null);
	}

	@Override
	public String getNewsPostContent(Long newsId) throws BluelionApiException, BluelionAuthenticationException {
		return request(RequestMethod.GET, withId(NEWS_POST_GET_BY_ID_URL, newsId), null);
	}

	@Override
	public List<NewsForPost> getNewsForPostBefore(Date date) throws BluelionApiException, BluelionAuthenticationException {
		// before=true asks for posts older than the date, and a null date gives the newest.
		return list(request(RequestMethod.GET, NEWS_POST_GET_URL, dateParams(date, true)), NewsForPost::new);
	}

	@Override
	public List<NewsForPost> getNewsForPostAfter(Date date) throws BluelionApiException, BluelionAuthenticationException {
		// The same URL with after=<date>, for posts newer than the date.
		return list(request(RequestMethod.GET, NEWS_POST_GET_URL, dateParams(date, false)), NewsForPost::new);
	}

	@Override
	public List<NewsForPost> getNewsForPost(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, NEWS_POST_GET_URL, paging.toParams()), NewsForPost::new);
	}

	/**
	 * The image is sent only once uploaded (imageFlg); thumbnailBig then holds its file name.
	 */
	@Override
	public NewPostResponse postNews(NewsForPost news) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Null fields are dropped by param, so a post without a module sends no news_module_code.
		param(params, "title", news.title);
		param(params, "content", news.content);
		param(params, "news_module_code", news.module);
		if (news.imageFlg) {
			param(params, "thumbnail", news.thumbnailBig);
		}
		// Each mention adds its own mentions pair, so two people send the key twice; mentions must
		// not be null, as the loop reads it directly.
		for (KeyValue person : news.mentions) {
			param(params, "mentions", person.getId());
		}
		// The answer's success, message and id are read into NewPostResponse.
		return new NewPostResponse(object(request(RequestMethod.POST, NEWS_POST_URL, params)));
	}

	@Override
	public NewPostResponse deleteNewsForPost(Long newsId) throws BluelionApiException, BluelionAuthenticationException {
		// Deleting a post answers with the same shape as posting one.
		return new NewPostResponse(object(request(RequestMethod.DELETE, withId(NEWS_POST_DELETE_BY_ID_URL, newsId), null)));
	}

	@Override
	public boolean postSpamReport(SpamReport report) throws BluelionApiException, BluelionAuthenticationException, SpamReportFaildException {
		// The report builds its own parameters, and its news item id fills :id.
		RestClient client = client(withId(SPAM_REPORT_URL, report.getNewsItemId()), report.toParams());
		client.execute(RequestMethod.POST, null);
		// 404: the reported item is gone.
		if (client.getResponseCode() == 404) {
			throw new SpamReportFaildException("HTTP 404 " + client.getErrorMessage());
		}
		// Other non-2xx statuses go through check as usual.
		check(client);
		return true;
	}

	@Override
	public Boolean postTweetComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException, CommentFaildException {
		// Tweet comments share sendComment; the Boolean result is always TRUE when no exception is
		// thrown.
		return sendComment(NEWS_POST_COMMENTS_URL, comment);
	}

	// ---- BookMethods ----

	@Override
	public BookListResponse getBooks(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		// The answer is an object, not an array: totals plus a books array.
		JSONObject obj = object(request(RequestMethod.GET, BOOK_LIST_URL, paging.toParams()));
		BookListResponse response = new BookListResponse();
		response.totalResults = ParseUtil.getLong("total_results", obj);
		response.totalPages = ParseUtil.getLong("total_pages", obj);
		// The passed Paging object itself is stored, not a copy, so later changes to it show in
		// the response.
		response.currentPaging = paging;
		response.books = new ArrayList<Book>();
		try {
			// A missing or malformed books array, or a book item that fails to parse, becomes a
			// BluelionApiException.
			JSONArray books = obj.getJSONArray("books");
			for (int i = 0; i < books.length(); i++) {
				response.books.add(new Book(books.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new BluelionApiException(e);
		}
		return response;
	}

	@Override
	public Book getBookInfo(long bookId, Context context) throws BluelionApiException, BluelionAuthenticationException {
		try {
			// Book's constructor can throw JSONException, which is wrapped here into a
			// BluelionApiException.
			return new Book(object(request(RequestMethod.GET, withId(BOOK_INFO, bookId), null)));
		} catch (JSONException e) {
			throw new BluelionApiException(e);
		}
	}

	/**
	 * The handler gets the body stream; a non-2xx status throws after it.
	 */
	@Override
	public void downloadBook(long id, ResponseHandler handler) throws BluelionApiException, BluelionAuthenticationException {
		// No body string is returned, and whatever the handler did with the stream stays done even
		// if check throws.
		RestClient client = client(withId(BOOK_DOWNLOAD_URL, id), null);
		client.execute(RequestMethod.GET, handler);
		check(client);
	}

	@Override
	public PageInfo getReadProgress(Long bookId) throws BluelionApiException, BluelionAuthenticationException {
		JSONObject obj = object(request(RequestMethod.GET, withId(BOOK_PROGRESS_URL, bookId), null));
		PageInfo pageInfo = new PageInfo();
		// The book id comes from the argument, not the answer, and the three position fields are
		// read as ints.
		pageInfo.bookId = bookId;
		pageInfo.sectionIndex = ParseUtil.getInt("section_index", obj);
		pageInfo.startParagraph = ParseUtil.getInt("start_paragraph", obj);
		pageInfo.paragraphOffset = ParseUtil.getInt("paragraph_offset", obj);
		return pageInfo;
	}

	@Override
	public boolean saveReadProgress(PageInfo pageInfo, Date date, int device) throws BluelionApiException, BluelionAuthenticationException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The three int fields are always sent, boxed by param; date must not be null, and device
		// goes as its decimal text.
		param(params, "section_index", pageInfo.sectionIndex);
		param(params, "start_paragraph", pageInfo.startParagraph);
		param(params, "paragraph_offset", pageInfo.paragraphOffset);
		param(params, "date", formatDate(date));
		param(params, "device", device);
		// The book id fills :id in the same URL that getReadProgress reads from.
		request(RequestMethod.POST, withId(BOOK_PROGRESS_URL, pageInfo.bookId), params);
		return true;
	}

	// ---- RSSFeedMethods ----

	@Override
	public void likeRssNewsComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException {
		// RSS comment likes POST to the RSS like URL, and unlikeRssNewsComment sends a DELETE to
		// the same one.
		request(RequestMethod.POST, withId(RSS_NEWS_COMMENTS_LIKE_URL, comment.id), null);
	}

	@Override
	public List<Map<String, Object>> getRSSNews(String code, Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		// Items come back as maps built by toRSSNews, the same shape that getRSSNewsContent
		// returns.
		return list(request(RequestMethod.GET, RSS_NEWS_BY_FEED_CODE_URL.replace(":code", code), paging.toParams()), BluelionReadingImpl::toRSSNews);
	}

	@Override
	public List<Comment> getRSSNewsComments(long newsId, Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, withId(RSS_NEWS_COMMENTS_URL, newsId), paging.toParams()), obj -> new Comment(obj, newsId));
	}

	@Override
	public boolean deleteRSSNewsComment(long id) throws BluelionApiException, BluelionAuthenticationException {
		// Deletes by comment id and returns true once the answer is 2xx.
		request(RequestMethod.DELETE, withId(RSS_NEWS_COMMENTS_DELETE_URL, id), null);
		return true;
	}

	@Override
	public void unlikeRssNewsComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException {
		request(RequestMethod.DELETE, withId(RSS_NEWS_COMMENTS_LIKE_URL, comment.id), null);
	}

	@Override
	public boolean postRSSNewsComment(Comment comment) throws BluelionApiException, BluelionAuthenticationException, CommentFaildException {
		return sendComment(RSS_NEWS_COMMENTS_URL, comment);
	}

	@Override
	public String getRSSNewsRawContent(long id) throws BluelionApiException, BluelionAuthenticationException {
		// Returns the RSS item's raw body; getRSSNewsContent below reads the same URL into a map.
		return request(RequestMethod.GET, withId(RSS_NEWS_CONTENT_URL, id), null);
	}

	@Override
	public Map<String, Object> getRSSNewsContent(long id) throws BluelionApiException, BluelionAuthenticationException {
		return toRSSNews(object(request(RequestMethod.GET, withId(RSS_NEWS_CONTENT_URL, id), null)));
	}

	@Override
	public List<Comment> getTweetComments(long newsId, Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		// newsId fills the post-comments URL and is handed to each Comment.
		return list(request(RequestMethod.GET, withId(NEWS_POST_COMMENTS_URL, newsId), paging.toParams()), obj -> new Comment(obj, newsId));
	}

	@Override
	public String getRSSNewsCommentCount(Long id) throws BluelionApiException, BluelionAuthenticationException {
		return ParseUtil.getRawString("comments_count", object(request(RequestMethod.GET, withId(RSS_NEWS_COMMENTS_COUNT_URL, id), null)));
	}

	/**
	 * The callers pass isAfter as the third argument (RSSFeedListActivity).
	 */
	@Override
	public List<Map<String, Object>> getRSSNews(String code, Date date, boolean isAfter) throws BluelionApiException, BluelionAuthenticationException {
		// Example: isAfter false sends before=<date>, isAfter true sends after=<date>, and a null
		// date asks for the newest.
		return list(request(RequestMethod.GET, RSS_NEWS_BY_FEED_CODE_URL.replace(":code", code), dateParams(date, !isAfter)), BluelionReadingImpl::toRSSNews);
	}

	// ---- MentionsMethods ----

	@Override
	public List<NewsForPost> fetchPostsAtMe(Date date, int time) throws BluelionApiException, BluelionAuthenticationException {
		// time equal to TIME_BEFORE sends before=<date>, and any other value sends after=<date>.
		return list(request(RequestMethod.GET, POST_AT_ME_URL, dateParams(date, time == TIME_BEFORE)), NewsForPost::new);
	}

	@Override
	public List<NewsForPost> fetchPostsAtMe(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, POST_AT_ME_URL, paging.toParams()), NewsForPost::new);
	}

	@Override
	public List<CommentAtMe> fetchCommentsAtMe(Date date, int time) throws BluelionApiException, BluelionAuthenticationException {
		// Same time rule, with items read as CommentAtMe.
		return list(request(RequestMethod.GET, COMMENTS_AT_ME_URL, dateParams(date, time == TIME_BEFORE)), CommentAtMe::new);
	}

	@Override
	public List<CommentAtMe> fetchCommentsAtMe(Paging paging) throws BluelionApiException, BluelionAuthenticationException {
		return list(request(RequestMethod.GET, COMMENTS_AT_ME_URL, paging.toParams()), CommentAtMe::new);
	}
}
