/*
 * Declares the article operations of the reading service API and the relative paths they use,
 * several of which are templates with a ":id" or ":code" placeholder. Article lists come back as
 * CategoryArticle and are fetched either by a date with a direction flag or by a Paging value.
 * Comment, like and favourite operations work on ids and Comment objects. Posting a comment can
 * also fail with the checked CommentFaildException.
 */
package com.lordenia.bluelion.reader.api;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;

import java.util.Date;
import java.util.List;

public interface ArticleMethods 
{
	/**
	 * A template whose ":code" segment is a placeholder, unlike PUBLIC_CATEGORIES_URL, which is a
	 * complete path.
	 */
	public final static String CATEGORY_ARTICLES_URL = "/categories/:code";
	public static final String PUBLIC_CATEGORIES_URL = "/categories";
	public static final String ARTICLE_LIST_URL = "/articles";
	public static final String ARTICLE_SERACH = "/articles/search";
	
	public static final String ARTICLE_COMMENTS_COUNT_URL = "/articles/:id/comments_count";
	public static final String ARTICLE_COMMENTS_URL = "/articles/:id/comments";
	public static final String ARTICLE_FAVOURITE_ARTICLE_LIST = "/users/favorite_articles";
	
	public static final String ARTICLE_COMMENTS_LIKE_URL = "/article_comments/:id/like";
	public static final String ARTICLE_COMMENTS_DELETE_URL = "/article_comments/:id";
	public static final String ARTICLE_RECORD_READ = "/articles/:id/read";
	/**
	 * The placeholder is followed directly by ".html", so whatever replaces ":id" must keep that
	 * suffix in place.
	 */
	public static final String ARTICLE_CONTENT_URL = "/articles/:id.html";
	public static final String ARTICLE_FAVOURITE_URL = "/articles/:id/favorites";
	
	/**
	 * 获取版面的具体文章列表
	 * @param code,版面代码
	 * @param date
	 * @param before,比date更旧
	 **/
	public abstract List<CategoryArticle> getCategoryArticles(String code,Date date,boolean before) throws BluelionApiException, BluelionAuthenticationException;
	public abstract List<CategoryArticle> getArticles(Paging paging) throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * The page-based counterpart of the date-based getCategoryArticles overload above; both return
	 * CategoryArticle lists.
	 */
	public abstract List<CategoryArticle> getCategoryArticles(String code,Paging paging) throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * Besides the two exceptions that every method shares, a failed post may surface as
	 * CommentFaildException, which callers must catch separately.
	 */
	public abstract boolean postComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException, CommentFaildException;
	public abstract String getArticleCommentCount(Long id)throws BluelionApiException, BluelionAuthenticationException;
	public abstract List<Comment> getComments(long newsId, Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public abstract List<CategoryArticle> getFavouriteArticles(Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public abstract List<CategoryArticle> searchArticles(String keyWord,Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * Like and unlike return void, so the outcome shows only as a normal return or a thrown
	 * exception.
	 */
	public void likeArticleComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException;
	public void unlikeArticleComment(Comment comment)throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * Takes BaseArticleActivity.ArticleType, which ties this API interface to a type nested in an
	 * activity class.
	 */
	public abstract boolean recordArticleRead(BaseArticleActivity.ArticleType type,long id,Date date)throws BluelionApiException, BluelionAuthenticationException;
	public abstract String getArticleContent(Long id)throws BluelionApiException, BluelionAuthenticationException;
	public abstract boolean addArticleToFavourite(long articleId)throws BluelionApiException, BluelionAuthenticationException;
	public abstract boolean removeArticleFromFavourite(long articleId)throws BluelionApiException,	BluelionAuthenticationException;
	public abstract boolean deleteComments(long commentId)throws BluelionApiException,	BluelionAuthenticationException;
}
