/*
 * Drives the interaction feed screen against a stub ReadingServer restarted for each test. It
 * covers the featured pager, pull to refresh in both directions, row reuse in three adapters, and
 * reading stored copies offline. The helpers are shared with other tests in this package: titles
 * lists the News entries an adapter holds, pull fakes a drag gesture on a PullToRefreshListView,
 * and page opens the news detail screen from an intent and returns what its WebView was given. The
 * offline test relies on what its online part stored before the connection is removed.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.adapter.InteractionAdapter;
import com.lordenia.bluelion.reader.adapter.NewsForPostAdapter;
import com.lordenia.bluelion.reader.adapter.UserReadingListAdapter;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reading.activity.news.NewsDetailActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class InteractionActivityTest {

	private ReadingServer server;

	@Before
	public void start() throws Exception {
		server = Service.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Walks every adapter position and keeps only News items, so other entries never count. A list
	 * with no adapter yet yields an empty list, which lets waitFor poll before loading finishes.
	 */
	public static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof News) {
				titles.add(((News) adapter.getItem(i)).title);
			}
		}
		return titles;
	}

	/** A finger pulls the list down from its top (down) or up from its end. */
	static void pull(PullToRefreshListView view, boolean down) {
		// The drag starts at the view's centre and moves in ten steps of 60 px, 10 ms apart,
		// ending 600 px below (down) or above (up) the start. The sign comes from d: with height
		// 800 and down, the finger goes from 400 to 1000.
		float x = view.getWidth() / 2, y = view.getHeight() / 2, d = down ? 1 : -1;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + d * i * 60, 0));
		}
		// The release comes 20 ms after the last move, at the full 600 px offset, so the view sees
		// a complete down-move-up sequence.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + d * 600, 0));
	}

	/** What the news screen started by this intent loads into its page, once it has. */
	static ShadowWebView.LoadDataWithBaseURL page(Intent read) throws Exception {
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, read).setup().get();
		final ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.webview));
		// The detail screen loads its HTML asynchronously, so this waits for the first
		// loadDataWithBaseURL call. It returns that call's base URL, MIME type and data together.
		Service.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		return web.getLastLoadDataWithBaseURL();
	}

	@Test
	public void feedWithFeaturedPagerPullDownForNewerAndTapToRead() throws Exception {
		final InteractionActivity feed = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		final PullToRefreshListView ptr = (PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list);
		final ListView list = ptr.getRefreshableView();
		final ViewGroup dots = (ViewGroup) feed.findViewById(R.id.top_news_flag);
		// Waiting on both the titles and the pager's dot indicators ensures the list and the
		// featured items have both arrived. One dot matches the single featured item.
		Service.waitFor(() -> titles(list).size() == 2 && dots.getChildCount() == 1);
		assertEquals("[书友推荐：五月书单, 你最近在读什么书？]", titles(list).toString());
		assertEquals(1, ((ViewPager) feed.findViewById(R.id.top_news)).getAdapter().getCount());
		assertEquals("晒出你的书房", ((TextView) feed.findViewById(R.id.feature_news_title)).getText().toString());
		// Once loading has finished, the progress bar must be hidden.
		assertEquals(View.GONE, feed.findViewById(R.id.progress_bar).getVisibility());

		// someone posts; a pull from the top shows it first
		Service.login();
		NewsForPost post = new NewsForPost();
		post.module = "interaction";
		post.title = "刚读完《西湖书简》";
		post.content = "湖边的日子，慢得刚刚好。";
		// The post is sent straight through the API, not through the screen, so only the pull that
		// follows can bring it into the feed.
		BluelionReadingImpl.getBluelionReadingInstance().postNews(post);
		pull(ptr, true);
		Service.waitFor(() -> titles(list).size() == 3);
		assertEquals("刚读完《西湖书简》", titles(list).get(0));

		// the featured item opens from the pager, a row from the list
		feed.findViewById(R.id.top_news).performClick();
		// Clicking the pager opens the featured item, whose "news" extra carries id 6.
		assertEquals(6, ((News) shadowOf(feed).getNextStartedActivity().getSerializableExtra("news")).id);
		// After the new post, adapter position 3 holds the item with id 7, and the intent it
		// starts targets NewsDetailActivity.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
		Intent read = shadowOf(feed).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(7, ((News) read.getSerializableExtra("news")).id);
		// keys other than back keep their own meaning
		assertFalse(feed.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	/** A row that showed an item read, or one with a summary, used again for another item. */
	@Test
	public void rowsUsedAgainShowTheirOwnItem() throws Exception {
		InteractionActivity feed = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		// This is the colour of an unread item's summary. A row reused from a read item must be
		// reset to it.
		int unread = feed.getResources().getColor(R.color.dark);
		List<News> news = new ArrayList<News>();
		List<NewsForPost> posts = new ArrayList<NewsForPost>();
		for (long id = 1; id <= 2; id++) {
			NewsForPost item = new NewsForPost();
			item.id = id;
			item.title = "第" + id + "条";
			item.summary = "摘要";
			item.content = "正文";
			news.add(item);
			posts.add(item);
		}
		// Both items are stored and item 1 is marked read, so the adapters see one read and one
		// unread item.
		SQLitePersistenceServiceImpl.getInstance().insertNews(news);
		SQLitePersistenceServiceImpl.getInstance().setNewsReadFlg(1L, true);
		for (BaseAdapter adapter : new BaseAdapter[] { new InteractionAdapter(feed, news), new NewsForPostAdapter(feed, posts) }) {
			// Row 0 (item 1, read) is made first and passed back as convertView for row 1 (item 2,
			// unread). If an adapter only ever changed the colour for read items, the reused row
			// would keep the read colour and fail here.
			View row = adapter.getView(1, adapter.getView(0, null, null), null);
			assertEquals(unread, ((TextView) row.findViewById(R.id.summary)).getCurrentTextColor());
		}

		List<Map<String, Object>> reading = new ArrayList<Map<String, Object>>();
		// The second entry has a null summary. Reusing the first row must clear the text to an
		// empty string rather than keep the first entry's summary.
		for (String summary : new String[] { "读过的书", null }) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("type", "book");
			item.put("title", "西湖书简");
			item.put("summary", summary);
			reading.add(item);
		}
		UserReadingListAdapter books = new UserReadingListAdapter(feed, reading);
		View row = books.getView(1, books.getView(0, null, null), null);
		assertEquals("", ((TextView) row.findViewById(R.id.summary)).getText().toString());
	}

	@Test
	public void offlineShowsTheStoredCopyThenPullUpLoadsOlder() throws Exception {
		final InteractionActivity first = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		final PullToRefreshListView firstPtr = (PullToRefreshListView) first.findViewById(R.id.pull_refresh_list);
		final ListView firstList = firstPtr.getRefreshableView();
		Service.waitFor(() -> titles(firstList).size() == 2);
		// a news item read (its page stored), then the list refreshed and stored again
		firstList.performItemClick(firstList.getAdapter().getView(2, null, firstList), 2, 0);
		String page = page(shadowOf(first).getNextStartedActivity()).data;
		Service.waitFor(() -> page.equals(SQLitePersistenceServiceImpl.getInstance().getNewsContent(7L)));
		pull(firstPtr, true);
		// The wait ends when the widget leaves the refreshing state after the pull-down refresh.
		Service.waitFor(() -> !firstPtr.isRefreshing());
		// the pull's tasks run one after another, then the saving that they start
		Service.drainTasks();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connected network is kept so it can be restored for the final pull.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);

		InteractionActivity feed = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		final PullToRefreshListView ptr = (PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list);
		final ListView list = ptr.getRefreshableView();
		// Opened with no network, the screen shows the no-network toast. Its list and featured
		// title come from storage: one stored list entry plus the featured title.
		assertEquals(feed.getString(R.string.message_network_notgeilivable), ShadowToast.getTextOfLatestToast());
		assertEquals("[书友推荐：五月书单]", titles(list).toString());
		assertEquals("晒出你的书房", ((TextView) feed.findViewById(R.id.feature_news_title)).getText().toString());
		pull(ptr, false);
		// Pulling up for older items offline only shows the network_required toast.
		assertEquals(feed.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());
		// the item read shows its stored page
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		assertEquals(page, page(shadowOf(feed).getNextStartedActivity()).data);

		// With the network restored, the pull up loads the older item and brings the list back to
		// both titles.
		shadowOf(cm).setActiveNetworkInfo(network);
		pull(ptr, false);
		Service.waitFor(() -> titles(list).size() == 2);
		assertEquals("[书友推荐：五月书单, 你最近在读什么书？]", titles(list).toString());
	}
}
