/*
 * Declares the mention feeds: posts from POST_AT_ME_URL returned as NewsForPost, and comments from
 * COMMENTS_AT_ME_URL returned as CommentAtMe. Each feed comes in two forms, one taking a reference
 * date with an int time argument and one taking a Paging value.
 */
package com.lordenia.bluelion.reader.api;

import com.lordenia.bluelion.reader.api.model.CommentAtMe;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;

import java.util.Date;
import java.util.List;

public interface MentionsMethods 
{

	public final static String POST_AT_ME_URL = "/tweets/mentions";
	public final static String COMMENTS_AT_ME_URL = "/users/mentions";
	
	public abstract List<NewsForPost> fetchPostsAtMe(Date date,int time)throws BluelionApiException, BluelionAuthenticationException;
	public abstract List<NewsForPost> fetchPostsAtMe(Paging paging)throws BluelionApiException, BluelionAuthenticationException;
	public abstract List<CommentAtMe> fetchCommentsAtMe(Date date,int time)throws BluelionApiException, BluelionAuthenticationException;
	public abstract List<CommentAtMe> fetchCommentsAtMe(Paging paging)throws BluelionApiException, BluelionAuthenticationException;

}
