/*
 * Starts one ReadingServer for the whole class with 22 generated articles, then drives
 * SearchingArticleActivity the way system search does. It resolves an ACTION_SEARCH intent, builds
 * the activity, and waits until the first page has loaded and no refresh is running. It then pulls
 * once to load more and once to refresh, and taps the first result. Along the way it checks the
 * list counts and the article handed to CategoryArticleActivity.
 */
package com.lordenia.bluelion.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reading.activity.categories.CategoryArticleActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class SearchingArticleActivityTest {

	private static ReadingServer server;

	/** 22 matching articles, one a day: a first page of 20 and a second of 2. */
	@BeforeClass
	public static void startService() throws Exception {
		StringBuilder articles = new StringBuilder();
		for (int i = 1; i <= 22; i++) {
			// Article i is published on 2013-04-(30 − i), so id 1 falls on the 29th and id 22 on
			// the 8th, with %02d giving "08". Lower ids are newer.
			articles.append(i > 1 ? "," : "").append("{\"id\": ").append(i).append(", \"title\": \"读书笔记").append(i)
					.append("\", \"summary\": \"摘要\", \"published_at\": \"2013-04-").append(String.format("%02d", 30 - i)).append("T08:00:00\"}");
		}
		// The temporary data file is removed when the JVM exits.
		File data = File.createTempFile("search", ".json");
		data.deleteOnExit();
		Files.write(data.toPath(), ("{\"articles\": [" + articles + "]}").getBytes(StandardCharsets.UTF_8));
		server = ReadingServer.start(data.getPath(), 80);
	}

	@AfterClass
	public static void stopService() {
		server.stop();
	}

	@Test
	public void searchPagesByPullAndOpensTheTappedArticle() throws Exception {
		// the intent that Android's search sends to the app's searchable activity
		Intent intent = new Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra(SearchManager.QUERY, "读书").putExtra(SearchManager.USER_QUERY, "读书");
		// The manifest decides which activity takes ACTION_SEARCH in this package, and it must be
		// SearchingArticleActivity.
		ActivityInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
		assertEquals(SearchingArticleActivity.class.getName(), found.name);
		// The resolved component is set on the intent so the built activity receives exactly what
		// search would deliver.
		intent.setClassName(found.packageName, found.name);
		SearchingArticleActivity activity = Robolectric.buildActivity(SearchingArticleActivity.class, intent).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list);
		final ListView list = pull.getRefreshableView();
		// Both conditions are needed: the adapter must be set, and the first load's refresh must
		// be over.
		Service.waitFor(() -> list.getAdapter() != null && !pull.isRefreshing());
		// the list has the pull header and footer rows around the results
		assertEquals(20 + 2, list.getCount());

		// The pull with false brings in the remaining 2 articles, so the count goes from 20 + 2 to
		// 22 + 2.
		assertTrue(Service.pull(pull, false));
		Service.waitFor(() -> !pull.isRefreshing());
		assertEquals(22 + 2, list.getCount());

		// The pull with true reloads, and the count staying at 24 shows the results are replaced
		// rather than appended.
		assertTrue(Service.pull(pull, true));
		Service.waitFor(() -> !pull.isRefreshing());
		assertEquals(22 + 2, list.getCount());

		// Position 1 is the first result because position 0 is the header row, so the tapped
		// article is the newest one, id 1.
		list.performItemClick(null, 1, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(CategoryArticleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, ((CategoryArticle) next.getSerializableExtra("article")).id);
	}
}
