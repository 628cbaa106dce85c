/*
 * Runs the RSS news detail screen end to end under Robolectric, against a stub ReadingServer that
 * is started and logged into before each test and stopped after it. The helpers build the society
 * feed list, tap its first item into an RSSNewsDetailActivity, read back the HTML that screen
 * loads into its WebView, and read the label on its comment button. The single test takes one item
 * through display, storage in SQLitePersistenceServiceImpl, sharing, the comment screens' results,
 * and a second opening with the network gone. The later steps depend on what the earlier ones
 * stored.
 */
package com.lordenia.bluelion.reading.activity.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reading.activity.comments.AddCommentActivity;
import com.lordenia.bluelion.reading.activity.comments.CommentsListActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.Serializable;
import java.time.Duration;
import java.util.Map;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class RSSNewsDetailActivityTest {

	private ReadingServer server;

	@Before
	public void startService() throws Exception {
		server = Service.start();
		Service.login();
	}

	@After
	public void stopService() {
		server.stop();
	}

	/** The society feed as the home screen opens it (online, its list handed over), once its items are stored. */
	private static RSSFeedListActivity feed(boolean online) throws Exception {
		Intent intent = new Intent().putExtra("code", "society").putExtra("name", "社会");
		if (online) {
			// When online, the list is fetched through the API up front and passed as a
			// Serializable extra. When offline, the extra is left out and the rows are expected to
			// come from what an earlier opening stored.
			intent.putExtra("newsList", (Serializable) BluelionReadingImpl.getBluelionReadingInstance().getRSSNews("society", new Paging()));
		}
		RSSFeedListActivity feed = Robolectric.buildActivity(RSSFeedListActivity.class, intent).setup().get();
		final ListView list = ((PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Polls until the view and the database agree: the list counts two rows beyond the two
		// society items, and the store holds exactly those two. Callers can then tap or go offline
		// without racing the save.
		Service.waitFor(() -> list.getCount() == 2 + 2 && SQLitePersistenceServiceImpl.getInstance().getRSSNewsByFeed("society").size() == 2);
		return feed;
	}

	/** Taps the feed's first item and opens it. */
	private static RSSNewsDetailActivity tap(RSSFeedListActivity feed) {
		ListView list = ((PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Idling the main looper for 100 ms lets posted work run, so the list has child views to
		// click.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
		// Adapter position 1 is the first item, but getChildAt takes an index among the visible
		// children. Subtracting the first visible position converts it: with position 0 at the
		// top, the child at index 1 is clicked.
		list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 0);
		return Robolectric.buildActivity(RSSNewsDetailActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
	}

	private static String page(RSSNewsDetailActivity activity) throws Exception {
		final ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
		// The page is loaded asynchronously, so this waits for a loadDataWithBaseURL call and
		// returns the data of the latest one.
		Service.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		return web.getLastLoadDataWithBaseURL().data;
	}

	private static String count(RSSNewsDetailActivity activity) {
		// The label is the count followed by R.string.comments, for example "1" plus that string
		// after one post.
		return ((TextView) activity.findViewById(R.id.btn_comment)).getText().toString();
	}

	@Test
	public void readStoredMarkedReadCommentedAndShownOffline() throws Exception {
		RSSNewsDetailActivity activity = tap(feed(true));
		String page = page(activity);
		assertTrue(page.contains("<h1>社区图书角开放</h1>"));
		assertTrue(page.contains("<span>社会</span>"));
		assertTrue(page.contains("<p>居民可免费借阅，每周开放五天。</p>"));
		final SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();
		// Opening the item should store its page under id 21 and set its read flag. Both happen in
		// the background, so the test waits for them before comparing the stored copy with the
		// page shown.
		Service.waitFor(() -> ps.getRSSNewsContent(21) != null && ps.getRSSNewsReadFlg(21L));
		assertEquals(page, ps.getRSSNewsContent(21));

		// its menu shares the item and offers no report (a spam report is for news items)
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNull(menu.findItem(R.id.report));
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_share));
		// Share starts ACTION_SEND with the title as subject. The expected text wraps a body that
		// differs from the paragraph shown in the page.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("社区图书角开放", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("【西湖读书】<p>居民可免费借阅。</p>（分享自西湖读书）", share.getStringExtra(Intent.EXTRA_TEXT));

		// the add-comment screen left without posting: the count stays
		activity.onCommentClicked(null);
		// A cancelled add-comment screen delivers RESULT_CANCELED with no data, and the label must
		// stay at zero.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("0" + activity.getString(R.string.comments), count(activity));

		// write a comment: the count goes up
		activity.onCommentClicked(null);
		Intent write = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(AddCommentActivity.class.getName(), write.getComponent().getClassName());
		final AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, write).setup().get();
		((EditText) add.findViewById(R.id.add_comment_content)).setText("好事");
		add.findViewById(R.id.add_comment_post).performClick();
		// Posting runs off the main thread. Once the screen is finishing, its result code is
		// handed back to the detail screen as the system would.
		Service.waitFor(() -> add.isFinishing());
		shadowOf(activity).receiveResult(write, shadowOf(add).getResultCode(), null);
		assertEquals("1" + activity.getString(R.string.comments), count(activity));

		// its comments: the list gets the count and hands it back
		activity.onCommentBtnClicked(null);
		Intent comments = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The comments list receives the current count as "commentCount". The default of -1 makes
		// a missing extra fail the check.
		assertEquals(1, comments.getIntExtra("commentCount", -1));
		CommentsListActivity commentList = Robolectric.buildActivity(CommentsListActivity.class, comments).setup().get();
		commentList.onBackPressed();
		shadowOf(activity).receiveResult(comments, shadowOf(commentList).getResultCode(), null);
		assertEquals("1" + activity.getString(R.string.comments), count(activity));

		// the feed opened again from home stores its list again; offline the item shows the stored page
		feed(true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow ConnectivityManager reports no connection. The
		// feed built next must show the stored page, both in its row map and once tapped.
		shadowOf(cm).setActiveNetworkInfo(null);
		RSSFeedListActivity offline = feed(false);
		ListView list = ((PullToRefreshListView) offline.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		assertEquals(page, ((Map<?, ?>) list.getItemAtPosition(1)).get("content"));
		assertEquals(page, page(tap(offline)));
	}
}
