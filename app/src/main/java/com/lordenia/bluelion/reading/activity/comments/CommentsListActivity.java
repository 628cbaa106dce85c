/*
 * Shows the comments of one article, news item, RSS item or tweet in a pull-to-refresh list, and
 * hands the current comment count back to the caller as the result code on each of its exits. The
 * launching intent supplies articleId, an article-type int and the starting count; the resolved
 * type picks which API call every background task makes. Pulling down fetches with a fresh Paging
 * and prepends unseen comments; pulling up advances the shared paging and appends the next page.
 * Tapping a row binds a CommentToolbar to it, and its callbacks start the like, unlike, delete and
 * reply flows, which patch the row or the list and adjust the count.
 */
package com.lordenia.bluelion.reading.activity.comments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.BaseRefreshListActivity;
import com.lordenia.bluelion.reader.adapter.CommentListAdapter;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.util.Constants;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the toolbar callbacks, so row actions come back here as like, unlike, delete and
 * edit.
 */
public class CommentsListActivity extends BaseRefreshListActivity implements CommentToolbar.ControlCommentCallBack{

    private static final String TAG = "CommentsListActivity";
    private CommentListAdapter mAdapter = null;
    /**
     * Backing list given to the adapter; doFinally adds to it, DeleteCommentTask removes from it,
     * and each change is followed by an adapter refresh so the list view matches.
     */
    private List<Comment> commentList = new ArrayList<Comment>();
    private long articleId;
    private BaseArticleActivity.ArticleType commentType;

    protected BluelionReading api = BluelionReadingImpl.getBluelionReadingInstance();
    /**
     * Running count returned as the result code; it starts from the intent's value, rises when a
     * comment is added and falls when one is deleted, and is never re-read from the server.
     */
    private Integer commentCount;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.Theme_BluelionReading);
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras; a missing commentCount key reads as 0.
        commentCount = getIntent().getExtras().getInt("commentCount");

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(getText(R.string.comments));
        setContentView(R.layout.comments_list_view);
        articleId = getIntent().getExtras().getLong("articleId");
        int type = getIntent().getExtras().getInt("type");
        // Mapped from the int that launched this screen; editComment passes the type onward as its
        // ordinal.
        commentType = Util.getArticleType(type);

        setEmptyText();
        // The base class's shared pager: the first load uses it, and pull-up advances this same
        // object.
        paging = new Paging();
        setUpListView();
        setUpBackButon();
        // Without a network the list stays empty and no task starts; a later pull or reload can
        // still fetch.
        if (!hasNetwork()) {
            Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
            return;
        }
        new RetrieveCommentsTask(paging).execute(paging);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The count travels as the result code itself rather than inside an Intent, so the
                // caller reads it from resultCode.
                setResult(commentCount);
                this.finish();
                Util.playActivityAnimation(this, R.anim.in_scale_large, R.anim.out_to_right);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void setEmptyText() {
        Button btn=(Button)this.findViewById(R.id.list_empty_text);
        btn.setText(R.string.no_comments);
    }

    private void setUpListView() {

        mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
        // BOTH enables pull-down for a fresh fetch and pull-up for the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        initRefreshTime();

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Any open row toolbar is closed first, since a refresh can prepend rows and shift
                // the one it sits on.
                getToolbar().dismiss();
                if (hasNetwork())
                    new RetrieveCommentsTask(new Paging()).execute(new Paging());
                else {
                    Toast.makeText(CommentsListActivity.this, R.string.network_required,
                            Toast.LENGTH_SHORT).show();
                    // No task will run to end this pull, so the refresh indicator is stopped here.
                    mPullRefreshListView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                autoLoading();
            }
        });

        listView = mPullRefreshListView.getRefreshableView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // position counts one header row ahead of the comments, so position 1 is
                    // commentList index 0; a tap that maps outside the list lands in the catch and
                    // is only logged.
                    Comment comment = commentList.get(position - 1);
                    // Binding replaces whatever comment the single shared toolbar held before.
                    getToolbar().bind(comment).toggle(view);
                } catch (Throwable e) {
                    Log.e(TAG, "fail to find the article", e);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any change of scroll state closes the toolbar, so it never stays over a row that
                // has moved.
                getToolbar().dismiss();
            }
        });

        mPullRefreshListView
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {

                    }
                });

        setupGesture();
    }

    private void setupGesture() {
        // A swipe to the right closes the list and returns to the article
        GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && e2 != null) {
                    float MIN_MOVE = -100;
                    // rawX is start minus end, so a rightward swipe is negative: down at x=50 and
                    // up at x=200 gives -150, which meets the -100 threshold.
                    float rawX = e1.getRawX() - e2.getRawX();
                    float rawY = e1.getRawY() - e2.getRawY();
                    float MAX_MOVE_Y = 100;
                    // Vertical drift must stay under 100 px, so a mostly vertical scroll that also
                    // drifts right does not close the screen.
                    if (rawX <= MIN_MOVE && Math.abs(rawY) < MAX_MOVE_Y) {
                        setResult(commentCount);
                        CommentsListActivity.this.finish();
                        Util.playActivityAnimation(CommentsListActivity.this, R.anim.in_scale_large,
                                R.anim.out_to_right);
                    }
                }
                // The fling is never reported as consumed, even when it closes the screen.
                return false;
            }

        });

        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns what the detector reports as handled; the list's own touch handling runs
                // only when that is false.
                return detector.onTouchEvent(event);
            }
        });
    }

    private void autoLoading() {
        // Checked here and again in onLoadOlderMessages; this branch is the one that ends the pull
        // when offline.
        if (hasNetwork())
            onLoadOlderMessages();
        else {
            Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
            // no task runs, so a pull's refresh ends here
            mPullRefreshListView.onRefreshComplete();
        }
    }

    public void onLoadOlderMessages() {
        if (!hasNetwork()) {
            Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Advances the shared paging before the fetch; the task keeps this same object, so a
        // pageNo above 1 makes doFinally append. E.g. pageNo 1 becomes 2, and page 2's unseen
        // comments go to the end of the list.
        paging.pageNo++;
        new RetrieveCommentsTask(paging).execute();
    }

    private void setUpBackButon() {
        // The layout's comment button is relabelled to lead back to the article.
        TextView commentButton = (TextView) findViewById(R.id.btn_comment);
        commentButton.setText(R.string.back_to_article);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // the add-comment screen left without posting has added nothing
        if (requestCode == Constants.REQ_ADD_COMMENT_FROM_COMMENT_LIST && resultCode != RESULT_CANCELED) {
            // Counts the new comment, then refetches with a fresh Paging so doFinally prepends any
            // entries not yet shown.
            commentCount++;
            new RetrieveCommentsTask(new Paging()).execute();
        }
    }

    public void onCommentBtnClicked(View view) {
        // Closes with the same result and animation as the other exits.
        setResult(commentCount);
        this.finish();
        Util.playActivityAnimation(this, R.anim.in_scale_large, R.anim.out_to_right);
    }

    @Override
    public void onBackPressed() {
        // Set before deciding, so whenever super finishes the activity the caller gets the count.
        // While the toolbar is open, back only closes it, yet the animation call still runs.
        setResult(commentCount);
        if(getToolbar().isShowing()){
            getToolbar().dismiss();
        }else{
            super.onBackPressed();
        }
        Util.playActivityAnimation(this, R.anim.in_scale_large, R.anim.out_to_right);
    }

    public void onCommentClicked(View view) {
        // A null reply target opens the editor for a new top-level comment.
        editComment(null);
    }

    public void reload(View v) {
        if (!hasNetwork())
            Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
        else
            new RetrieveCommentsTask(new Paging()).execute();
    }
    private class RetrieveCommentsTask extends BaseRefreshListActivity.BaseDataRetrieveTask<Object, Void, List<Comment>> {

        /**
         * The Paging this fetch uses: the shared object itself for pull-up, a new one for
         * refreshes.
         */
        Paging currentPaging;

        RetrieveCommentsTask(Paging paging) {
            super();
            this.currentPaging = paging;
        }

        @Override
        protected void doBefore() {

        }

        @Override
        protected List<Comment> retrieveData(Object[] params) throws BluelionApiException, BluelionAuthenticationException {
            List<Comment> list = null;
            switch (commentType) {
                case ARTICLE:
                    list = api.getComments(articleId, currentPaging);
                    break;
                case NEWS:
                    list = api.getNewsComments(articleId, currentPaging);
                    break;
                case RSS_NEWS:
                    list = api.getRSSNewsComments(articleId, currentPaging);
                    break;
                case TWEET:
                    list = api.getTweetComments(articleId, currentPaging);
                    break;
                default:
                    break;
            }
            return list;
        }

        @Override
        protected void doFinally(List<Comment> result) {
            if (result != null && result.size() > 0) {
                // Drops entries already shown, compared through List.contains and so
                // Comment.equals. Example: shown [c3, c2, c1], page 1 returns [c5, c4, c3];
                // tmpList is [c5, c4], inserted at index 0 to give [c5, c4, c3, c2, c1].
                List<Comment> tmpList = new ArrayList<Comment>();
                for (Comment comment : result) {
                    if (!commentList.contains(comment)) {
                        tmpList.add(comment);
                    }
                }
                if (currentPaging.pageNo == 1) {
                    commentList.addAll(0, tmpList);
                } else {
                    commentList.addAll(tmpList);
                }
                // The adapter is created on the first non-empty result, so until then the list
                // view has no adapter.
                if (mAdapter == null) {
                    mAdapter = new CommentListAdapter(CommentsListActivity.this, commentList);
                    listView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // A null or empty page passes the shared paging, not currentPaging, to the base
                // class's decrementPaging, even when the fetch was a refresh with its own Paging.
                decrementPaging(paging);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics library can time this screen.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the row toolbar so it is not left showing while the screen is covered.
        getToolbar().dismiss();
        MobclickAgent.onPause(this);
    }

    private void editComment(Comment reply_to) {
        if (hasNetwork()) {

            Intent intent = new Intent(getBaseContext(), AddCommentActivity.class);
            intent.putExtra("articleId", articleId);
            intent.putExtra("type", commentType.ordinal());
            if (reply_to != null) {
                // A reply sends the target's id as a string and a display name built from its
                // nickname, real name and login.
                intent.putExtra("reply_to_id", String.valueOf(reply_to.id));
                intent.putExtra("userName",
                        User.displayName(reply_to.nickName, reply_to.realName, reply_to.login));
            }
            // onActivityResult checks this request code before it counts a new comment.
            startActivityForResult(intent, Constants.REQ_ADD_COMMENT_FROM_COMMENT_LIST);
            overridePendingTransition(R.anim.in_from_right, R.anim.out_scale_small);
        } else {
            Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
        }
    }

    CommentToolbar toolbar;
    /**
     * Created on first use and then reused; this activity is both its context and the callback
     * that receives like, unlike, delete and edit.
     */
    private CommentToolbar getToolbar() {
        if(toolbar == null){
            toolbar = new CommentToolbar(this , this);
        }
        return toolbar;
    }

    @Override
    public void delete(Comment comment) {
        new DeleteCommentTask().execute(comment);
    }

    @Override
    public void like(Comment comment , View view) {
        // The row view goes along so the task can update that row's icon and count after success.
        new LikeCommentTask().execute(comment , view);
    }
    @Override
    public void unlike(Comment comment , View view) {
        new UnlikeCommentTask().execute(comment , view);
    }

    @Override
    public void edit(Comment comment) {
        // The toolbar's edit action opens the editor as a reply to this comment.
        editComment(comment);
    }


    /**
     * params must be (Comment, row View). The count is updated in the row's views and in the
     * Comment.
     */
    private class LikeCommentTask extends AsyncTask<Object, Void, Boolean> {

        Comment comment;
        View commentView;
        String errorMsg;
        int errorCode;

        @Override
        protected Boolean doInBackground(Object... params) {
            comment = (Comment) params[0];
            commentView = (View) params[1];
            try {
                // Picks the like endpoint by commentType; an unknown type returns false with no
                // message, which lands in the generic failure branch.
                switch (commentType) {
                    case ARTICLE:
                        api.likeArticleComment(comment);
                        break;
                    case NEWS:
                        api.likeNewsComment(comment);
                        break;
                    case RSS_NEWS:
                        api.likeRssNewsComment(comment);
                        break;
                    case TWEET:
                        api.likeNewsPost(comment);
                        break;
                    default:
                        return false;
                }
            }catch (BluelionApiException e) {
                errorMsg = e.getMessage();
                return false;
            } catch (BluelionAuthenticationException e) {
                // Only an auth failure sets 401; other failures leave errorCode at 0.
                errorCode = 401;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ImageView  likeIconView = (ImageView) commentView.findViewById(R.id.icon_like);
                TextView likeCountView = (TextView) commentView.findViewById(R.id.like_count);
                // The new count comes from the row's displayed text, not from the server: "7"
                // becomes "8". The text must parse as an int, or parseInt throws.
                int likeCount = Integer.parseInt(likeCountView.getText().toString());
                likeIconView.setImageResource(R.drawable.icon_liked);
                likeCountView.setText((likeCount + 1)+"");
                // The Comment follows too, so the toolbar next offers unlike and a rebound row keeps this.
                comment.like();
            } else if(errorMsg != null){
                Toast.makeText(CommentsListActivity.this, errorMsg, Toast.LENGTH_SHORT)
                        .show();

            }else{
                // Reached on an auth failure or an unknown type; shows the delete_fail string and
                // lets Util react to errorCode, which is 401 or 0.
                Toast.makeText(CommentsListActivity.this, R.string.delete_fail,
                    Toast.LENGTH_SHORT).show();
                Util.handleApiErrorCode(CommentsListActivity.this, errorCode);
            }
        }
    }
    private class UnlikeCommentTask extends AsyncTask<Object, Void, Boolean> {

        Comment comment;
        View commentView;
        String errorMsg;
        int errorCode;

        @Override
        protected Boolean doInBackground(Object... params) {
            comment = (Comment) params[0];
            commentView = (View) params[1];
            try {
                switch (commentType) {
                    case ARTICLE:
                        api.unlikeArticleComment(comment);
                        break;
                    case NEWS:
                        api.unlikeNewsComment(comment);
                        break;
                    case RSS_NEWS:
                        api.unlikeRssNewsComment(comment);
                        break;
                    case TWEET:
                        api.unlikeNewsPostComments(comment);
                        break;
                    default:
                        return false;
                }
            }catch (BluelionApiException e) {
                errorMsg = e.getMessage();
                return false;
            } catch (BluelionAuthenticationException e) {
                errorCode = 401;
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ImageView  likeIconView = (ImageView) commentView.findViewById(R.id.icon_like);
                TextView likeCountView = (TextView) commentView.findViewById(R.id.like_count);
                // Mirrors LikeCommentTask: a shown "8" becomes "7", the unliked icon is set and
                // the Comment is marked unliked.
                int likeCount = Integer.parseInt(likeCountView.getText().toString());
                likeIconView.setImageResource(R.drawable.icon_unliked);
                likeCountView.setText((likeCount - 1)+"");
                comment.unlike();
            } else if(errorMsg != null){
                Toast.makeText(CommentsListActivity.this, errorMsg, Toast.LENGTH_SHORT)
                        .show();
            }else{
                Toast.makeText(CommentsListActivity.this, R.string.delete_fail,
                    Toast.LENGTH_SHORT).show();
                Util.handleApiErrorCode(CommentsListActivity.this, errorCode);
            }
        }
    }

    /**
     * Deletes one comment on the server and, on success, drops it from the list. The API's own
     * boolean is the result, so a false reply with no exception shows delete_fail and passes
     * errorCode 0 to Util.
     */
    private class DeleteCommentTask extends AsyncTask<Object, Void, Boolean> {

        Comment comment;
        String errorMsg;
        int errorCode;

        @Override
        protected Boolean doInBackground(Object... params) {
            comment = (Comment) params[0];
            boolean deleted;
            try {
                switch (commentType) {
                    case ARTICLE:
                        deleted = api.deleteComments(comment.id);
                        break;
                    case NEWS:
                        deleted = api.deleteNewsComments(comment.id);
                        break;
                    case RSS_NEWS:
                        deleted = api.deleteRSSNewsComment(comment.id);
                        break;
                    case TWEET:
                        deleted = api.deleteNewsPostComments(comment.id);
                        break;
                    default:
                        return false;
                }
            }catch (BluelionApiException e) {
                errorMsg = e.getMessage();
                return false;
            } catch (BluelionAuthenticationException e) {
                errorCode = 401;
                return false;
            }
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast.makeText(CommentsListActivity.this, R.string.delete_success,
                        Toast.LENGTH_SHORT).show();
                // Removal relies on Comment.equals to find the entry.
                commentList.remove(comment);
                // The count handed back to the article drops with the deleted comment.
                commentCount--;
                mAdapter.notifyDataSetChanged();
            } else if(errorMsg != null){
                Toast.makeText(CommentsListActivity.this, errorMsg, Toast.LENGTH_SHORT)
                        .show();
            }else {
                Toast.makeText(CommentsListActivity.this, R.string.delete_fail,
                        Toast.LENGTH_SHORT).show();
                Util.handleApiErrorCode(CommentsListActivity.this, errorCode);
            }
        }
    }

    @Override
    protected String getRefreshTimeKey() {
        // Key under which the base class keeps this screen's refresh time.
        return "CommentsRefresh";
    }
}
