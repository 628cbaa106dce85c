/*
 * Declares the news operations of the reading service API: top and module feeds, comments,
 * enrollments, polls, spam reports and user posts, with the relative paths they use. Feeds are
 * split into "tops" paths and "without_tops" paths, so featured items come from getFeaturedNews
 * while getNews and getNewsByModule read the rest. The NEWS_POST_* paths point into the /tweets
 * and /tweet_comments trees rather than /news_items. Posting methods report failure through
 * boolean results or through the checked CommentFaildException and SpamReportFaildException.
 */
package com.lordenia.bluelion.reader.api;

import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;

import java.util.Date;
import java.util.List;

public interface NewsMethods 
{

	//URLs
	public static final String NEWS_TOPS_URL = "/news_items/tops";
	/**
	 * The module variant of the tops path takes its module through a ":module" placeholder.
	 */
	public static final String NEWS_TOPS_MODULE_URL = "/news_modules/:module/tops";
	/**
	 * This path uses ":module" while NEWS_MODULE_NEWS_URL uses ":code", so the two name their
	 * placeholder segment differently.
	 */
	public static final String NEWS_MODULE_URL = "/news_modules/:module/feeds/without_tops";
	public static final String NEWS_URL = "/news_items/feeds/without_tops";
	public static final String NEWS_COMMENTS_COUNT_URL = "/news_items/:id/comments_count";
	public static final String NEWS_COMMENTS_URL = "/news_items/:id/comments";
	public static final String NEWS_ENROLLMENT_URL = "/news_items/activities";
	public static final String NEWS_POLL_URL = "/news_items/votes";
	public static final String NEWS_COMMENTS_LIKE_URL = "/news_comments/:id/like";
	public static final String NEWS_COMMENTS_DELETE_URL = "/news_comments/:id";
	/**
	 * As with the other ".html" paths, the placeholder sits directly before the suffix.
	 */
	public static final String NEWS_CONTENT_URL = "/news_items/:id.html";
	public static final String NEWS_FORM_CONTENT_URL = "/news_items/:id/form";
	public static final String NEWS_POST_COMMENTS_URL = "/tweets/:id/comments";
	public static final String NEWS_POST_COMMENTS_LIKE_URL = "/tweet_comments/:id/like";
	public static final String NEWS_POST_COMMENTS_DELETE_URL = "/tweet_comments/:id";
	public static final String NEWS_POST_URL = "/tweets";
	public static final String NEWS_MODULE_NEWS_URL = "/news_modules/:code";
	/**
	 * Spam reports are filed per news item through this ":id" path.
	 */
	public static final String SPAM_REPORT_URL="/news_items/:id/spam_reports";
	public static final String NEWS_POST_GET_BY_ID_URL="/tweets/:id.html";
	public static final String NEWS_POST_DELETE_BY_ID_URL = "/tweets/:id";
	public static final String NEWS_POST_GET_URL = "/tweets/mine";
	
	public List<News> getNews(Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public List<News> getFeaturedNews()throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * Featured news can be fetched either with no argument or for one module code.
	 */
	public List<News> getFeaturedNews(String moduleCode) throws BluelionApiException, BluelionAuthenticationException;
	
	/**
	 * The direction flag here is isAfter, while ArticleMethods and RSSFeedMethods use a before
	 * flag, so passing true selects the opposite direction from true there.
	 */
	public List<News> getNewsByModule(String moduleCode, Date date, boolean isAfter) throws BluelionApiException, BluelionAuthenticationException;
	public String getNewsCommentCount(Long newId)throws BluelionApiException, BluelionAuthenticationException;
	public boolean postNewsComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException, CommentFaildException;
	public boolean deleteNewsComments(long commentId) throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * Takes a boxed Long, whereas deleteNewsComments takes a primitive long.
	 */
	public boolean deleteNewsPostComments(Long commnetId) throws BluelionApiException, BluelionAuthenticationException;
	public List<Comment> getNewsComments(long newsId, Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public List<News> getEnrollments(Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public List<News> getPolls(Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public List<News> getNewsByModule(String moduleCode, Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public void likeNewsComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException;
	public void likeNewsPost(Comment comment)throws BluelionApiException, BluelionAuthenticationException;
	public void unlikeNewsComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException;
	public void unlikeNewsPostComments(Comment comment)throws BluelionApiException, BluelionAuthenticationException;
	public String getNewsContent(Long newsId)throws BluelionApiException, BluelionAuthenticationException;
	public String getNewsFormContent(Long newsId)throws BluelionApiException, BluelionAuthenticationException;
	String getNewsPostContent(Long newsId)throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * Post feeds come as separate before-date, after-date and Paging methods instead of one method
	 * with a direction flag.
	 */
	List<NewsForPost> getNewsForPostBefore(Date date)throws BluelionApiException, BluelionAuthenticationException;
	List<NewsForPost> getNewsForPostAfter(Date date)throws BluelionApiException, BluelionAuthenticationException;
	List<NewsForPost> getNewsForPost(Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * Both posting and deleting a post return NewPostResponse rather than a boolean.
	 */
	public NewPostResponse postNews(NewsForPost news)throws BluelionApiException, BluelionAuthenticationException;
	public NewPostResponse deleteNewsForPost(Long newsId)throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * The only method here that declares SpamReportFaildException.
	 */
	public boolean postSpamReport(SpamReport report)throws BluelionApiException, BluelionAuthenticationException, SpamReportFaildException;
	/**
	 * Returns a boxed Boolean, unlike the primitive boolean returned by the other comment posting
	 * methods.
	 */
	public Boolean postTweetComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException, CommentFaildException;
}
