/*
 * Posts comments through the API, then opens the comment list for an article, news item, RSS item
 * or tweet and drives it as a user would. This covers pulling for older and newer pages, tapping a
 * row to show the comment toolbar, and liking, unliking, replying and deleting from that toolbar.
 * The list sits inside a PullToRefreshListView: position 0 is the pull header and the count has
 * two rows more than the comments. Rows are read only after the main looper has idled, so that the
 * list has laid them out. A server is started and the user logged in before each test.
 */
package com.lordenia.bluelion.reading.activity.comments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.BaseArticleActivity.ArticleType;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class CommentsListActivityTest {

	private ReadingServer server;
	private BluelionReading api = BluelionReadingImpl.getBluelionReadingInstance();

	@Before
	public void startService() throws Exception {
		server = Service.start();
		Service.login();
	}

	@After
	public void stopService() {
		server.stop();
	}

	/**
	 * Posts directly through the API so the list has comments to load; TWEET and any type not
	 * listed use postTweetComment.
	 */
	private void post(ArticleType type, long id, String text) throws Exception {
		Comment comment = new Comment();
		comment.articleId = id;
		comment.message = text;
		switch (type) {
		case ARTICLE:
			api.postComment(comment);
			break;
		case NEWS:
			api.postNewsComment(comment);
			break;
		case RSS_NEWS:
			api.postRSSNewsComment(comment);
			break;
		default:
			api.postTweetComment(comment);
		}
	}

	private CommentsListActivity open(ArticleType type, long id, int count) {
		// commentCount is the count the screen starts from, and it hands the updated count back as
		// its result code when it closes.
		Intent intent = new Intent().putExtra("articleId", id).putExtra("commentCount", count).putExtra("type", type.ordinal());
		return Robolectric.buildActivity(CommentsListActivity.class, intent).setup().get();
	}

	/** The row at a list position (the pull header is position 0), laid out. */
	private static View row(ListView list, int position) {
		// Idling 100 ms lets pending layout run; a list position becomes a child index by
		// subtracting the first visible position, since only visible rows are children.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row at a position and returns the comment toolbar it shows. */
	private static View tap(ListView list, int position) {
		View row = row(list, position);
		// The item click shows the toolbar as a popup, and the application's latest popup is taken
		// to be that toolbar.
		list.performItemClick(row, position, 0);
		PopupWindow toolbar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(toolbar.isShowing());
		return toolbar.getContentView();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View view, int id) {
		// Returns the drawable's resource id, so icons are compared by the resource they were made
		// from.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pagesLikeUnlikeReplyAndDelete() throws Exception {
		for (int i = 1; i <= 21; i++) {
			post(ArticleType.ARTICLE, 11, "评论" + i);
		}
		CommentsListActivity activity = open(ArticleType.ARTICLE, 11, 21);
		final PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		final ListView list = pull.getRefreshableView();
		// The first page holds 20 of the 21 comments, newest first: 20 plus the two extra rows
		// gives 22.
		Service.waitFor(() -> list.getCount() == 20 + 2 && !pull.isRefreshing());
		assertEquals("评论21", text(row(list, 1), R.id.content));

		// up for the older page, down for the newest
		assertTrue(Service.pull(pull, false));
		// A pull from the end (false) loads the older page and adds the 21st comment; a pull from
		// the start (true) brings a comment posted afterwards to the top.
		Service.waitFor(() -> list.getCount() == 21 + 2 && !pull.isRefreshing());
		post(ArticleType.ARTICLE, 11, "评论22");
		assertTrue(Service.pull(pull, true));
		Service.waitFor(() -> list.getCount() == 22 + 2 && !pull.isRefreshing());
		assertEquals("评论22", text(row(list, 1), R.id.content));

		// like, then unlike: the toolbar offers what the comment's state allows, the row follows
		View toolbar = tap(list, 1);
		// Delete shows because the logged in user wrote this comment, and the like button offers
		// like because the comment is not liked yet.
		assertEquals(View.VISIBLE, toolbar.findViewById(R.id.button_delete).getVisibility());
		assertEquals(R.drawable.button_like, icon(toolbar, R.id.button_like));
		toolbar.findViewById(R.id.button_like).performClick();
		// The row redraws its like count and icon after the like, so both are waited for.
		Service.waitFor(() -> text(row(list, 1), R.id.like_count).equals("1"));
		assertEquals(R.drawable.icon_liked, icon(row(list, 1), R.id.icon_like));
		// Tapping again binds the toolbar to the comment as it is now, so it offers unlike.
		toolbar = tap(list, 1);
		assertEquals(R.drawable.button_unlike, icon(toolbar, R.id.button_like));
		toolbar.findViewById(R.id.button_like).performClick();
		Service.waitFor(() -> text(row(list, 1), R.id.like_count).equals("0"));
		assertEquals(R.drawable.icon_unliked, icon(row(list, 1), R.id.icon_like));
		// a toolbar once shown without like offers it again when shown with it
		CommentToolbar bar = new CommentToolbar(activity, null).bind((Comment) list.getItemAtPosition(1));
		bar.toggle(row(list, 1), true, false);
		bar.toggle(row(list, 1));
		assertEquals(View.VISIBLE, bar.getContentView().findViewById(R.id.button_like).getVisibility());

		// reply
		tap(list, 1).findViewById(R.id.button_reply).performClick();
		Intent reply = shadowOf(activity).getNextStartedActivity();
		assertEquals(AddCommentActivity.class.getName(), reply.getComponent().getClassName());
		// Reply starts AddCommentActivity with the newest comment's id as a string and the
		// author's user name.
		assertEquals(api.getComments(11L, new Paging()).get(0).id + "", reply.getStringExtra("reply_to_id"));
		assertEquals("老读者", reply.getStringExtra("userName"));
		// left without posting: no comment counted (the count handed back below)
		shadowOf(activity).receiveResult(reply, Activity.RESULT_CANCELED, null);

		// delete your own; back on the article the count is one less
		tap(list, 1).findViewById(R.id.button_delete).performClick();
		// Deleting the newest comment leaves 21 comments plus the two extra rows, and the previous
		// newest comes back to the top.
		Service.waitFor(() -> list.getCount() == 21 + 2);
		assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertEquals("评论21", text(row(list, 1), R.id.content));

		// offline, a pull from the end ends at once
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With the network gone, a pull from the end is refused with a toast asking for a network,
		// and the refresh state is cleared once the main looper has run.
		Service.pull(pull, false);
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());
		assertFalse(pull.isRefreshing());
		activity.onBackPressed();
		// Back hands the count out as the result code: 21 at the start, less the one deleted,
		// gives 20; the comment posted through the API and the cancelled reply do not change it.
		assertEquals(20, shadowOf(activity).getResultCode());
	}

	@Test
	public void commentsOfNewsRssItemsAndTweets() throws Exception {
		NewsForPost tweet = new NewsForPost();
		tweet.title = "读后感";
		tweet.content = "好书";
		tweet.module = "interaction";
		long tweetId = api.postNews(tweet).getId();
		ArticleType[] types = { ArticleType.NEWS, ArticleType.RSS_NEWS, ArticleType.TWEET };
		long[] ids = { 1, 21, tweetId };
		for (int i = 0; i < types.length; i++) {
			post(types[i], ids[i], "说" + types[i]);
			// Each of these targets gets one comment, so each list is 1 plus the two extra rows,
			// and a like must raise the row to 1 for every type.
			CommentsListActivity activity = open(types[i], ids[i], 1);
			final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
			Service.waitFor(() -> list.getCount() == 1 + 2);
			assertEquals("说" + types[i], text(row(list, 1), R.id.content));
			tap(list, 1).findViewById(R.id.button_like).performClick();
			Service.waitFor(() -> text(row(list, 1), R.id.like_count).equals("1"));
		}
	}
}
