/*
 * Robolectric checks of TabbedMainActivity's four tabs: each spec's indicator text, icon and
 * content activity, then the options menu and action bar title that follow the current tab.
 * Robolectric's TabHost only records specs, so startTab builds the tab's activity from the spec's
 * intent, selects the tab and registers that activity as the ActivityGroup's current one. menu
 * then asks the main activity to fill a fresh RoboMenu, so it must be called after startTab to
 * reflect that tab. started reads, and consumes, the last recorded activity start.
 */
package com.lordenia.bluelion.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lordenia.bluelion.reading.activity.book.BookShelfActivity;
import com.lordenia.bluelion.reading.activity.book.BookStoreActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.ActivitiesActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.InteractionActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.InteractionPostActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.MobileStoreActivity;
import com.lordenia.bluelion.reading.xihudushu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class TabbedMainTest {

	/** The tab's screen as the TabHost would start it; Robolectric's TabHost only records specs. */
	public static Activity startTab(TabbedMainActivity main, String tag) {
		// The spec stores its content as an intent whose component names the activity class to
		// load by name.
		Intent intent = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		Activity tab;
		try {
			// setup runs create, start and resume, so the tab's views exist when it is returned.
			tab = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// Both the selected tag and the group's current activity are set, so code in the main
		// activity reading either one sees the new tab.
		main.getTabHost().setCurrentTabByTag(tag);
		((ShadowActivityGroup) Shadow.extract(main)).setCurrentActivity(tab);
		return tab;
	}

	public static RoboMenu menu(TabbedMainActivity main) {
		// A new menu on each call keeps items from the previous tab out; onCreateOptionsMenu's
		// return value is ignored.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		return menu;
	}

	private static String started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so each assertion checks only the
		// start caused by the step just before it.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void fourTabsWithIndicatorsAndTheirMenus() {
		TabbedMainActivity main = Robolectric.setupActivity(TabbedMainActivity.class);
		ShadowTabHost tabs = shadowOf(main.getTabHost());
		String[] tags = { "books_store", "mobile_books_store", "interaction", "activities" };
		int[] labels = { R.string.mybookstore_name, R.string.mobile_bookstore_name, R.string.interaction_name, R.string.activity_name };
		Class<?>[] screens = { BookStoreActivity.class, MobileStoreActivity.class, InteractionActivity.class, ActivitiesActivity.class };
		// The three arrays are parallel: index i pairs a tag with its label string and its content
		// activity.
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = tabs.getSpecByTag(tags[i]);
			android.view.View indicator = shadowOf(spec).getIndicatorAsView();
			assertEquals(main.getString(labels[i]), ((TextView) indicator.findViewById(R.id.tab_text)).getText().toString());
			assertNotNull(((ImageView) indicator.findViewById(R.id.tab_image)).getDrawable());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}

		// book store tab, shown first: settings, book shelf, home page
		assertEquals("books_store", main.getTabHost().getCurrentTabTag());
		BookStoreActivity store = (BookStoreActivity) startTab(main, "books_store");
		RoboMenu menu = menu(main);
		assertEquals(3, menu.size());
		main.onOptionsItemSelected(menu.findItem(R.id.userSetting));
		assertEquals(SettingsActivity.class.getName(), started(main));
		main.onOptionsItemSelected(menu.findItem(R.id.menu_item_book_shelf));
		assertEquals(BookShelfActivity.class.getName(), started(main));
		FrameLayout pages = (FrameLayout) store.findViewById(R.id.layout);
		// The last child of the page frame is the page on top; a link loaded from it pushes a new
		// page, leaving three children.
		WebView home = (WebView) pages.getChildAt(pages.getChildCount() - 1);
		// The WebViewClient is called directly, as a tapped link would call it.
		shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "http://mobile.bookstore.example/api/v2/books/101");
		assertEquals(3, pages.getChildCount());
		main.onOptionsItemSelected(menu.findItem(R.id.menu_item_home_page));
		// Home page pops back to two children, and the page at index 1 must carry the bookstore
		// URL as its tag.
		assertEquals(2, pages.getChildCount());
		assertEquals("http://mobile.bookstore.example/api/v2/bookstore", pages.getChildAt(1).getTag());

		// interaction tab: new post, settings
		startTab(main, "interaction");
		menu = menu(main);
		assertEquals(main.getString(R.string.interaction_name), main.getSupportActionBar().getTitle());
		assertEquals(2, menu.size());
		main.onOptionsItemSelected(menu.findItem(R.id.item_tweet_add));
		assertEquals(InteractionPostActivity.class.getName(), started(main));

		// mobile store tab: back, forward, refresh act on the store's page
		MobileStoreActivity mobile = (MobileStoreActivity) startTab(main, "mobile_books_store");
		WebView web = (WebView) mobile.findViewById(R.id.store_web);
		// Robolectric's WebView keeps no history by itself, so the loaded page and a second one
		// are pushed to give back and forward something to act on.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://wap.cmread.com/r/p/book.jsp?bid=1");
		menu = menu(main);
		assertEquals(3, menu.size());
		main.onOptionsItemSelected(menu.findItem(R.id.backword));
		// The shadow only counts calls, so each step checks that its item reached the store's
		// WebView exactly once.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		main.onOptionsItemSelected(menu.findItem(R.id.forward));
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		main.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// activities tab: no items
		startTab(main, "activities");
		// A new menu is built after the switch to check that the activities tab contributes no
		// items.
		assertEquals(0, menu(main).size());
		assertEquals(main.getString(R.string.activity_name), main.getSupportActionBar().getTitle());
	}
}
