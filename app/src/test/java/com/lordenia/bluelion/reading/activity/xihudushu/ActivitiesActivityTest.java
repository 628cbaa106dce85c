/*
 * Checks that the activities feed, backed by a stub ReadingServer started and stopped around the
 * test, lists its one entry. It also checks that tapping the entry opens the news detail screen
 * with the entry's form as an HTML page. It reuses InteractionActivityTest's helpers to collect
 * the News titles and to read what the detail WebView loads.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesActivityTest {

	private ReadingServer server;

	@Before
	public void start() throws Exception {
		server = Service.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void activitiesFeedOpensTheActivityFormPage() throws Exception {
		ActivitiesActivity feed = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		Service.waitFor(() -> InteractionActivityTest.titles(list).size() == 1);
		assertEquals("[五月读书会报名]", InteractionActivityTest.titles(list).toString());

		// Adapter position 2 is the entry once the list's non-News rows are counted. The row view
		// comes straight from the adapter, so the click does not depend on layout having run.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		ShadowWebView.LoadDataWithBaseURL page = InteractionActivityTest.page(shadowOf(feed).getNextStartedActivity());
		assertEquals("http://mobile.reader.example/api/v2", page.baseUrl);
		assertEquals("text/html", page.mimeType);
		assertTrue(page.data.contains("<h2>五月读书会报名</h2>"));
		assertTrue(page.data.contains("地点：西湖区文三路图书馆三楼"));
	}
}
