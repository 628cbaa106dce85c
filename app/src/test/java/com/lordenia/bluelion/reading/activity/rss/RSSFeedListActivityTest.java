/*
 * A Robolectric test of one RSS feed's headline list, against a stub server fed a generated JSON
 * file of 22 society items. The list screen is opened with the feed code, the feed name and an
 * optional first page as extras. The test pages through the list online, opens the screen again
 * offline to read the stored rows, taps a row, and checks that offline pulls still end their
 * refresh.
 */
package com.lordenia.bluelion.reading.activity.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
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

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class RSSFeedListActivityTest {

	private ReadingServer server;

	/** 22 items in the society feed, one a day: the newest 20 come first, then 2 older ones. */
	@Before
	public void startService() throws Exception {
		// Item i gets day 30 - i in its created_at, so item 1 is the newest and item 22 the
		// oldest, and %02d pads single digits so that item 22 gets 08; a comma goes before every
		// item but the first, which keeps the array valid JSON.
		StringBuilder items = new StringBuilder();
		for (int i = 1; i <= 22; i++) {
			items.append(i > 1 ? "," : "").append("{\"id\": ").append(i).append(", \"feed_code\": \"society\", \"title\": \"新闻").append(i)
					.append("\", \"summary\": \"<p>摘要</p>\", \"created_at\": \"2013-04-").append(String.format("%02d", 30 - i)).append("T08:00:00\"}");
		}
		// The data lives in a temporary file that is deleted when the JVM exits, and the server is
		// started on it at port 80.
		File data = File.createTempFile("rss", ".json");
		data.deleteOnExit();
		Files.write(data.toPath(), ("{\"feeds\": [{\"code\": \"society\", \"name\": \"社会\"}], \"rss_articles\": [" + items + "]}")
				.getBytes(StandardCharsets.UTF_8));
		server = ReadingServer.start(data.getPath(), 80);
	}

	@After
	public void stopService() {
		server.stop();
	}

	private static RSSFeedListActivity open(Serializable newsList) {
		Intent intent = new Intent().putExtra("code", "society").putExtra("name", "社会").putExtra("newsList", newsList);
		return Robolectric.buildActivity(RSSFeedListActivity.class, intent).setup().get();
	}

	@Test
	public void reloadOlderItemsStoredForOfflineAndATapOpensTheItem() throws Exception {
		// a first page handed over as the home screen does (a short one, so that the reload shows)
		RSSFeedListActivity activity = open((Serializable) BluelionReadingImpl.getBluelionReadingInstance().getRSSNews("society", new Paging(1, 5)));
		// The first page of 5 items was fetched directly and handed over in the intent, the way
		// the home screen hands it over.
		final PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		final ListView list = pull.getRefreshableView();
		// The list holds two rows besides the items, so 5 items count as 7.
		assertEquals(5 + 2, list.getCount());
		// The pull with true reloads the first full page of 20; the pull with false then adds the
		// remaining 2, for 22 items.
		assertTrue(Service.pull(pull, true));
		Service.waitFor(() -> !pull.isRefreshing());
		assertEquals(20 + 2, list.getCount());
		assertTrue(Service.pull(pull, false));
		Service.waitFor(() -> !pull.isRefreshing());
		assertEquals(22 + 2, list.getCount());

		// offline, a new list shows what was stored
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the app see no connection; opened without a list, the
		// screen loads the 22 rows stored during the online paging.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity = open(null);
		final ListView stored = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		Service.waitFor(() -> stored.getCount() == 22 + 2);

		// Idling lays out the rows; getChildAt is offset by the first visible position because
		// only visible rows are children, and row position 1 holds the first item.
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
		View row = stored.getChildAt(1 - stored.getFirstVisiblePosition());
		stored.performItemClick(row, 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RSSNewsDetailActivity.class.getName(), next.getComponent().getClassName());
		// The tapped item goes to the detail screen as a map; position 1 is 新闻1, the newest item.
		assertEquals("新闻1", ((Map<?, ?>) next.getSerializableExtra("news")).get("title"));
		// the tapped row greys a moment later
		ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
		// After two more seconds of looper time the tapped title is drawn in gray_color.
		assertEquals(activity.getResources().getColor(R.color.gray_color), ((TextView) row.findViewById(R.id.title)).getCurrentTextColor());

		// offline pulls end their refresh: up with the toast that the network is needed, down on the stored rows
		final PullToRefreshListView offline = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		final String required = activity.getString(R.string.network_required);
		// Toasts are cleared so the network_required text checked below can only come from this
		// pull.
		ShadowToast.reset();
		Service.pull(offline, false);
		Service.waitFor(() -> required.equals(ShadowToast.getTextOfLatestToast()) && !offline.isRefreshing());
		// The row object at position 1 is kept; after the other pull it must be a different
		// object, showing the list was filled again from storage while the count stays 24.
		final Object shown = stored.getItemAtPosition(1);
		Service.pull(offline, true);
		Service.waitFor(() -> stored.getItemAtPosition(1) != shown && !offline.isRefreshing());
		assertEquals(22 + 2, stored.getCount());
	}
}
