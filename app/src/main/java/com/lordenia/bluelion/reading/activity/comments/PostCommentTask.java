/*
 * Posts a new comment or a reply in the background, reports the outcome with a toast, then runs an
 * optional PostProcessor. The ArticleType given to the constructor picks which posting call is
 * made, and the activity is used for the toasts and for auth-error handling. The result has three
 * states: true when posted, false when failed, and null when the API raises CommentFaildException.
 */
package com.lordenia.bluelion.reading.activity.comments;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.CommentFaildException;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.Date;

public class PostCommentTask extends AsyncTask<Object, Void, Boolean> {
    private static final String TAG = "PostCommentTask";

    private BaseArticleActivity.ArticleType articleType;
    private Activity activity;

    private PostProcessor processor;

    public PostCommentTask(BaseArticleActivity.ArticleType type, Activity activity) {
        this.articleType = type;
        this.activity = activity;
    }

    public PostCommentTask(BaseArticleActivity.ArticleType type, Activity activity, PostProcessor processor) {
        this.articleType = type;
        this.activity = activity;
        this.processor = processor;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Expects params as (Long article id, String content, optional String reply-to id); a
        // third element turns the post into a reply.
        Long id = (Long) params[0];
        String content = (String) params[1];
        String replay_id = null;
        Boolean result;
        if (params.length > 2) {
            replay_id = (String) params[2];
        }
        Comment comment = new Comment();
        comment.articleId = id;
        comment.createdAt = new Date();
        comment.message = content;
        // The author is the logged-in user from Config, and the timestamp is set locally before
        // sending.
        comment.login = Config.getInstance().getUser().loginName;
        if (replay_id != null) {
            comment.replyToId = replay_id;
        }
        try {
            switch (articleType) {
                case ARTICLE:
                    result = BluelionReadingImpl.getBluelionReadingInstance().postComment(comment);
                    break;
                case NEWS:
                    result = BluelionReadingImpl.getBluelionReadingInstance().postNewsComment(comment);
                    break;
                case RSS_NEWS:
                    result = BluelionReadingImpl.getBluelionReadingInstance().postRSSNewsComment(comment);
                    break;
                case TWEET:
                    result = BluelionReadingImpl.getBluelionReadingInstance().postTweetComment(comment);
                    break;
                default:
                    // An unknown type fails without calling the API.
                    result = false;
            }
        } catch (BluelionApiException e) {
            result = false;
            Log.e(TAG, "failed to post comments", e);
        } catch (BluelionAuthenticationException e) {
            result = false;
            Log.e(TAG, "failed to post comments", e);
            // Only the auth failure triggers Util's error handling, with code 401.
            Util.handleApiErrorCode(activity, 401);
        } catch (CommentFaildException e){
            Log.e(TAG,e.getMessage(),e);
            // null is kept apart from false so onPostExecute shows the comments_post_deleted
            // message instead of the failure one.
            result = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(result == null){
            Toast.makeText(activity, R.string.comments_post_deleted, Toast.LENGTH_SHORT).show();
        }else if (result) {
            Toast.makeText(activity, R.string.comments_post_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, R.string.comments_post_fail, Toast.LENGTH_SHORT).show();
        }

        // Runs after every outcome, success or not; the two-argument constructor leaves processor
        // null, so nothing follows the toast.
        if (processor != null) {
            processor.process();
        }
    }

    /**
     * Callback run on the UI thread once the post has finished and its toast has been shown.
     */
    public interface PostProcessor {
        void process();
    }
}
