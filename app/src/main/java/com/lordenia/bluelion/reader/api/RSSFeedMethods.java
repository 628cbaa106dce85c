/*
 * Declares the RSS feed operations of the reading service API: feed lists by code, article
 * content, and comments with like, delete and count. Unlike the other method groups, feed lists
 * and parsed content come back as raw maps rather than model types. The constants carry no
 * modifiers because interface fields are implicitly public, static and final. Tweet comments are
 * also fetched through this interface.
 */
package com.lordenia.bluelion.reader.api;

import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface RSSFeedMethods {

	String RSS_NEWS_BY_FEED_CODE_URL = "/feed/:code";
	String RSS_NEWS_COMMENTS_COUNT_URL = "/rss_articles/:id/comments_count";
	String RSS_NEWS_COMMENTS_URL = "/rss_articles/:id/comments";
	
	String RSS_NEWS_COMMENTS_LIKE_URL = "/rss_article_comments/:id/like";
	String RSS_NEWS_COMMENTS_DELETE_URL="/rss_article_comments/:id";
	String RSS_NEWS_CONTENT_URL="/rss_articles/:id.html";
	void likeRssNewsComment(Comment comment)throws BluelionApiException,
			BluelionAuthenticationException;
	/**
	 * The Paging and date-plus-before overloads of getRSSNews both return lists of maps with
	 * string keys.
	 */
	List<Map<String, Object>> getRSSNews(String code,Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	List<Comment> getRSSNewsComments(long newsId, Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public boolean deleteRSSNewsComment(long id)throws BluelionApiException, BluelionAuthenticationException;
	public void unlikeRssNewsComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException;
	public boolean postRSSNewsComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException, CommentFaildException;
	/**
	 * Raw content comes back as a String, while getRSSNewsContent returns a map for the same id.
	 */
	public String getRSSNewsRawContent(long id)throws BluelionApiException, BluelionAuthenticationException;
	public Map<String, Object> getRSSNewsContent(long id)throws BluelionApiException, BluelionAuthenticationException;
	List<Comment> getTweetComments(long newsId, Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * The count is returned as a String, as in the article and news count methods.
	 */
	public String getRSSNewsCommentCount(Long id)throws BluelionApiException, BluelionAuthenticationException;
	public List<Map<String, Object>> getRSSNews(String code,Date date,boolean before)throws BluelionApiException, BluelionAuthenticationException;

}
