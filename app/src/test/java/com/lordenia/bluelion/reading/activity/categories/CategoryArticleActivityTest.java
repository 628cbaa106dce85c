/*
 * Opens the category article screen for the first article the server returns for a search, then
 * checks its page, the read it reports, the favourite, share and text size menu items, and what
 * happens offline. A server is started and the user logged in before each test, and the server is
 * stopped after it. The offline case checks that the read is kept locally and not sent.
 */
package com.lordenia.bluelion.reading.activity.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryArticleActivityTest {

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

	private CategoryArticleActivity open() throws Exception {
		// The article comes from a real searchArticles call, so its id and title are the server's;
		// the offline test expects that id to be 11.
		CategoryArticle article = BluelionReadingImpl.getBluelionReadingInstance().searchArticles("企业", new Paging()).get(0);
		Intent intent = new Intent().putExtra("article", article);
		return Robolectric.buildActivity(CategoryArticleActivity.class, intent).setup().get();
	}

	@Test
	public void readFavouriteShareAndTextSize() throws Exception {
		CategoryArticleActivity activity = open();
		final ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
		// The page arrives through loadDataWithBaseURL, so the test waits for that call and then
		// reads the HTML it was given.
		Service.waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		String page = web.getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<h1>企业为何需要讲故事</h1>"));
		// Opening the article also reports one read to the server, of type article.
		Service.waitFor(() -> server.getReads().size() == 1);
		assertEquals("article", server.getReads().get(0).get("type"));

		// the options menu as the window makes it
		RoboMenu menu = new RoboMenu(activity);
		// The menu is filled through onCreatePanelMenu as the window would fill it, so the item
		// ids used below exist before onMenuItemSelected is called.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_fav));
		// Favourite toggles: the first selection turns the icon to the pressed drawable and the
		// second turns it back, and each change is waited for rather than checked at once.
		Service.waitFor(() -> shadowOf(menu.findItem(R.id.menu_item_fav).getIcon()).getCreatedFromResId() == R.drawable.button_fav_pressed);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_fav));
		Service.waitFor(() -> shadowOf(menu.findItem(R.id.menu_item_fav).getIcon()).getCreatedFromResId() == R.drawable.button_fav_default);

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_share));
		// Share starts an ACTION_SEND with the article title as its subject.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("企业为何需要讲故事", share.getStringExtra(Intent.EXTRA_SUBJECT));

		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_item_txt_setting));
		// The text size item opens a popup, and tapping its large option sets the WebView's text
		// size to LARGER.
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.large_text_size_option).performClick();
		assertEquals(WebSettings.TextSize.LARGER, ((WebView) activity.findViewById(R.id.webview)).getSettings().getTextSize());
	}

	@Test
	public void offlineTheReadIsStored() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network sends the screen down its offline path before it is opened.
		shadowOf(cm).setActiveNetworkInfo(null);
		open();
		// no list stores articles, so there is no content to show offline
		Service.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// With no content to show, the toast is the article_no_content string.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.article_no_content), ShadowToast.getTextOfLatestToast());
		final SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();
		// The read is kept in the local reading record with the article id and
		// ArticleType.ARTICLE's ordinal, and the server gets none.
		Service.waitFor(() -> ps.getArticleReadingRecord().size() == 1);
		assertEquals(11L, ps.getArticleReadingRecord().get(0).get("article_id"));
		assertEquals(BaseArticleActivity.ArticleType.ARTICLE.ordinal(), ps.getArticleReadingRecord().get(0).get("type"));
		assertEquals(0, server.getReads().size());
	}
}
