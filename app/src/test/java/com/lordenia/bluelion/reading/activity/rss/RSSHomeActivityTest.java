/*
 * Robolectric tests of the RSS home screen, where a fragment shows a grid of six tiles, one per
 * feed. Each tile loads its feed's first items, shows the first image or else the feed's cover,
 * and opens that feed's list when tapped. The stub server is started and logged into before each
 * test; after each, pending tasks are drained before the server stops. The offline test first
 * fills the local store from the server, then cuts the network so the fragment falls back to what
 * is stored.
 */
package com.lordenia.bluelion.reading.activity.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.GridView;
import android.widget.ImageView;

import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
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

import java.util.List;
import java.util.Map;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class RSSHomeActivityTest {

	private ReadingServer server;

	@Before
	public void startService() throws Exception {
		server = Service.start();
		Service.login();
	}

	@After
	public void stopService() throws Exception {
		// a tile bound again starts its feed's task anew: none may end after the service stops
		Service.drainTasks();
		server.stop();
	}

	/**
	 * Tiles are read by child index, which matches the adapter position while all six tiles are
	 * laid out.
	 */
	private static ImageView tileImage(GridView grid, int position) {
		return (ImageView) grid.getChildAt(position).findViewById(R.id.feed_image);
	}

	@Test
	public void sixFeedTilesWithTheirFirstImagesOpenTheirHeadlines() throws Exception {
		RSSHomeActivity activity = Robolectric.buildActivity(RSSHomeActivity.class).setup().get();
		// The fragment sits in android.R.id.content, and its newsList map, keyed by feed code, is
		// read directly by the tests.
		final RSSHomeFragment home = (RSSHomeFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		final GridView grid = (GridView) activity.findViewById(R.id.gridview);
		assertEquals(activity.getString(R.string.rssnews), activity.getSupportActionBar().getTitle());
		assertEquals(6, grid.getAdapter().getCount());
		// all six feeds loaded (no progress left); society's first item has an image; finance's has
		// none, so its tile keeps the cover
		Service.waitFor(() -> {
			// The grid counts as ready only when all six children exist and every tile's progress
			// view is GONE.
			for (int i = 0; i < 6; i++) {
				if (grid.getChildCount() != 6 || grid.getChildAt(i).findViewById(R.id.progress).getVisibility() != View.GONE) {
					return false;
				}
			}
			return true;
		});
		// A BitmapDrawable on tile 0 means society's first image was loaded; tile 3 is finance,
		// which has items but keeps rss_finance_cover as its drawable.
		assertTrue(tileImage(grid, 0).getDrawable() instanceof BitmapDrawable);
		assertTrue(home.newsList.containsKey("finance"));
		assertEquals(R.drawable.rss_finance_cover, shadowOf(tileImage(grid, 3).getDrawable()).getCreatedFromResId());

		// a tap shrinks the tile, then its headlines open
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// two frames of the shrink: its first and one past its end
		Animation shrink = grid.getChildAt(0).getAnimation();
		// No real frames run under the test, so the animation is driven by hand; the list screen
		// starts only once the shrink has ended, which the second call brings about.
		shrink.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		shrink.getTransformation(AnimationUtils.currentAnimationTimeMillis() + shrink.getDuration() + 1, new Transformation());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RSSFeedListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("society", next.getStringExtra("code"));
		// The intent carries society's items as newsList, and the server holds 2 of them.
		assertEquals(2, ((List<?>) next.getSerializableExtra("newsList")).size());
	}

	@Test
	public void offlineTheStoredItemsAreShown() throws Exception {
		// Society's items are fetched online and stored before the network is cut.
		SQLitePersistenceServiceImpl.getInstance().insertRSSNews(BluelionReadingImpl.getBluelionReadingInstance().getRSSNews("society", new Paging()));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		RSSHomeActivity activity = Robolectric.buildActivity(RSSHomeActivity.class).setup().get();
		final RSSHomeFragment home = (RSSHomeFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The network_required toast shows during setup because no network is present.
		assertEquals(activity.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());
		Service.waitFor(() -> home.newsList.containsKey("society"));
		List<Map<String, Object>> stored = home.newsList.get("society");
		assertEquals(2, stored.size());
		// The stored rows come back with id 21 first, and the map holds only society, since no
		// other feed was stored.
		assertEquals(21L, stored.get(0).get("id"));
		assertEquals(1, home.newsList.size());
	}
}
