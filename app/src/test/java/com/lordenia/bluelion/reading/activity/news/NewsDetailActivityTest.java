/*
 * Robolectric tests for the news detail screen, run against a stub reading server that is started
 * and logged into before each test and stopped after it. Each test reaches the screen the way a
 * user does. The shared helper opens the interaction feed, waits for its rows, taps one, builds
 * the detail activity from the intent the feed started, and waits until the web view has been
 * given its page. The tests then check the filled HTML template, the read flag in SQLite, sharing,
 * text size, the comment count kept in step through activity results, and closing by swipe.
 */
package com.lordenia.bluelion.reading.activity.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reading.activity.comments.AddCommentActivity;
import com.lordenia.bluelion.reading.activity.comments.CommentsListActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.InteractionActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.InteractionActivityTest;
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
import org.robolectric.shadows.ShadowWebView;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailActivityTest {

	/**
	 * The stub HTTP server that the app's API calls reach; start() sets it up anew for every test
	 * and stop() shuts it down.
	 */
	private ReadingServer server;

	@Before
	public void start() throws Exception {
		server = Service.start();
		Service.login();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The interaction feed's first row ("书友推荐：五月书单", id 7), tapped and opened. */
	private NewsDetailActivity openFromTheFeed() throws Exception {
		InteractionActivity feed = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// Waits until titles(list) reports two entries, so the click lands on loaded data and not
		// on an empty list.
		Service.waitFor(() -> InteractionActivityTest.titles(list).size() == 2);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		// getNextStartedActivity hands back the intent the click started, so the detail activity
		// is built with exactly the extras the feed supplied.
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, shadowOf(feed).getNextStartedActivity()).setup().get();
		final ShadowWebView web = shadowOf((WebView) detail.findViewById(R.id.webview));
		// The page arrives after setup; waiting for a loadDataWithBaseURL call means the template
		// has been filled before any test reads it.
		Service.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		return detail;
	}

	@Test
	public void newsFilledIntoTheTemplateMarkedReadSharedAndResized() throws Exception {
		NewsDetailActivity detail = openFromTheFeed();
		WebView webView = (WebView) detail.findViewById(R.id.webview);
		// data is the HTML string last passed to loadDataWithBaseURL; the title, content and a
		// comment count of 0 are all looked for inside it.
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h1>书友推荐：五月书单</h1>"));
		assertTrue(page.contains("<div class=\"content\"><p>书友们推荐的十本书，第一本是《西湖书简》。</p></div>"));
		assertTrue(page.contains("<span id=\"comments_count\">0</span>"));
		assertEquals("0评论", ((TextView) detail.findViewById(R.id.btn_comment)).getText().toString());
		// The read flag for news 7 may be set after the page shows, so it is polled with waitFor
		// instead of asserted at once.
		Service.waitFor(() -> SQLitePersistenceServiceImpl.getInstance().getNewsReadFlg(7L));

		// The options menu is filled into a RoboMenu by calling the panel callbacks directly,
		// because no real action bar is drawn in the test.
		RoboMenu menu = new RoboMenu(detail);
		detail.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_share));
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("书友推荐：五月书单", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("【西湖读书】书友们推荐的十本书。（分享自西湖读书）", share.getStringExtra(Intent.EXTRA_TEXT));

		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_txt_setting));
		// The text size option opens a popup; Robolectric records the latest popup window on the
		// application shadow, which is how the option view inside it is reached.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.large_text_size_option).performClick();
		// Choosing the large option stores size 2 in Config and sets the web view's zoom to 150
		// percent.
		assertEquals(2, Config.getInstance().getArticleTextSize());
		assertEquals(150, webView.getSettings().getTextZoom()); // WebSettings.TextSize.LARGER
	}

	@Test
	public void writeACommentThenOpenTheComments() throws Exception {
		NewsDetailActivity detail = openFromTheFeed();
		((ViewGroup) detail.findViewById(R.id.article_view_footer)).getChildAt(0).performClick();
		// The footer's first child opened AddCommentActivity; a cancelled result must leave the
		// count text at 0.
		Intent write = shadowOf(detail).getNextStartedActivity();
		assertEquals(AddCommentActivity.class.getName(), write.getComponent().getClassName());
		// left without posting: no comment counted
		shadowOf(detail).receiveResult(write, Activity.RESULT_CANCELED, null);
		assertEquals("0评论", ((TextView) detail.findViewById(R.id.btn_comment)).getText().toString());

		// The add screen is built from the very intent the detail screen started, so it posts its
		// comment to news 7.
		final AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, write).setup().get();
		((EditText) add.findViewById(R.id.add_comment_content)).setText("这份书单很实用");
		add.findViewById(R.id.add_comment_post).performClick();
		// The add screen finishes once posting is done; the comment is then read back from the
		// server to show it really arrived.
		Service.waitFor(() -> add.isFinishing());
		assertEquals("这份书单很实用", BluelionReadingImpl.getBluelionReadingInstance().getNewsComments(7L, new Paging()).get(0).message);
		// The add screen's own result code is handed back, and the detail screen raises the count
		// to 1 both on the button and in the page, through the setCommentCount JavaScript call.
		shadowOf(detail).receiveResult(write, shadowOf(add).getResultCode(), null);
		assertEquals("1评论", ((TextView) detail.findViewById(R.id.btn_comment)).getText().toString());
		assertEquals("javascript:setCommentCount(1);", shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl());

		detail.findViewById(R.id.btn_comment).performClick();
		Intent comments = shadowOf(detail).getNextStartedActivity();
		assertEquals(CommentsListActivity.class.getName(), comments.getComponent().getClassName());
		// The comments list gets the article id and the current count as extras.
		assertEquals(7L, comments.getLongExtra("articleId", 0));
		assertEquals(1, comments.getIntExtra("commentCount", 0));
		// The result code alone carries the new count, with no data intent: returning 3 turns the
		// button text into 3评论.
		shadowOf(detail).receiveResult(comments, 3, null);
		assertEquals("3评论", ((TextView) detail.findViewById(R.id.btn_comment)).getText().toString());
	}

	@Test
	public void aSwipeClosesTheScreenItIsOn() throws Exception {
		NewsDetailActivity first = openFromTheFeed();
		// Two detail screens are opened from the same feed item; the swipe is sent only to the
		// first, so only the first may finish.
		NewsDetailActivity second = openFromTheFeed();
		WebView web = (WebView) first.findViewById(R.id.webview);
		long down = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Four events 10 ms apart, at x = 20, 120, 220 and 320 with y fixed at 200: a
			// 300-pixel drag to the right, which the screen treats as a request to close.
			MotionEvent event = MotionEvent.obtain(down, down + i * 10, actions[i], 20 + i * 100, 200, 0);
			web.dispatchTouchEvent(event);
			// Each event is recycled back to the pool once it has been dispatched.
			event.recycle();
		}
		assertTrue(first.isFinishing());
		assertFalse(second.isFinishing());
	}
}
