/*
 * Shows the app's four main screens as tabs in one TabHost, and each tab runs its own activity
 * from an Intent. onCreate builds the tabs and then reads the launching intent's extras to pick a
 * tab or to open a detail or comments screen on top. It also replaces the repeating alarm that
 * starts ReadingHistoryService. The tab-change listener stores the shown tab's tag in selectedTab
 * and invalidates the menu, so onCreateOptionsMenu rebuilds the action items and the title for
 * that tab. Menu clicks either start other activities or pass the click on to the current tab's
 * activity.
 */
package com.lordenia.bluelion.reading;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.SherlockTabActivity;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reader.widget.TabIndicator;
import com.lordenia.bluelion.reading.activity.book.BookShelfActivity;
import com.lordenia.bluelion.reading.activity.book.BookStoreActivity;
import com.lordenia.bluelion.reading.activity.categories.CategoryArticleActivity;
import com.lordenia.bluelion.reading.activity.comments.CommentsListActivity;
import com.lordenia.bluelion.reading.activity.news.NewsDetailActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.ActivitiesActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.InteractionActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.InteractionPostActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.MobileStoreActivity;
import com.lordenia.bluelion.reading.service.ReadingHistoryService;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

public class TabbedMainActivity extends SherlockTabActivity {

	/**
	 * Tab tags are shared by setUpTabs, by the tab switches in onCreate and by
	 * onCreateOptionsMenu, so a renamed tag must match in all three.
	 */
	private static final String BOOKS_STORE = "books_store";
	private static final String MOBILE_BOOKSTORE = "mobile_books_store";
	private static final String INTERACTION = "interaction";
	private static final String ACTIVITIES = "activities";

	/**
	 * Filled once by initMobileStoreActivity and then reused for every later back, forward and
	 * refresh click.
	 */
	private MobileStoreActivity mbActivity = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set the theme before setting content view.
		setTheme(R.style.Theme_BluelionReading);
		
		setContentView(R.layout.main);

		// setUpdateOnlyWifi(false) lets the update check run on any network, not only on Wi-Fi.
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);

		Bundle extras = getIntent().getExtras();
		// Only the presence of notify_key matters; any non-null value selects the book store tab.
		String notifyKey = (extras == null) ? null : extras
				.getString("notify_key");

		// set up tabs before calling getTabHost()
		setUpTabs();

		// The branches are checked in order: notify_key wins over type, and an unknown type or
		// missing extras falls through to the book store tab.
		if (notifyKey != null) {
			getTabHost().setCurrentTabByTag(BOOKS_STORE);
		} else if (extras != null
				&& "news".equals(extras.getString("type"))) {
			// news_id is parsed with Long.valueOf, so a missing or non-numeric value throws
			// NumberFormatException.
			startEnterpriseNewsActivity(extras.getString("news_id"));
		} else if (extras != null
				&& "article".equals(extras.getString("type"))) {
			// article_id must be stored as a long; Bundle.getLong returns 0 when the key is
			// absent.
			long id = extras.getLong("article_id");
			startArticleActivity(id);
		} else if (extras != null
				&& ("news_reply".equals(extras.getString("type"))
						|| "article_reply".equals(extras.getString("type"))
						|| "rss_reply".equals(extras.getString("type")) || "tweet_reply"
							.equals(extras.getString("type")))) {
			Intent intent = new Intent(this,
					CommentsListActivity.class);
			// The reply id comes as a string and is parsed here; a missing or non-numeric id
			// throws NumberFormatException.
			intent.putExtra("articleId", Long.valueOf(extras.getString("id")));
			String type = extras.getString("type");
			// The comments screen receives the enum ordinal as an int, so reordering
			// BaseArticleActivity.ArticleType would change which type it reads.
			if ("news_reply".equals(type)) {
				intent.putExtra(
						"type",
						BaseArticleActivity.ArticleType.NEWS.ordinal());
			} else if ("article_reply".equals(type)) {
				intent.putExtra("type",
						BaseArticleActivity.ArticleType.ARTICLE.ordinal());
			} else if ("rss_reply".equals(type)) {
				intent.putExtra(
						"type",
						BaseArticleActivity.ArticleType.RSS_NEWS
								.ordinal());
			} else if ("tweet_reply".equals(type)) {
				intent.putExtra("type",
						BaseArticleActivity.ArticleType.TWEET.ordinal());
			}
			// The comment count is not known from the notification, so it is
			// set to one.
			intent.putExtra("commentCount", 1);
			startActivity(intent);
		} else {
			getTabHost().setCurrentTabByTag(BOOKS_STORE);
		}
		// Sets the book store title on every path; onCreateOptionsMenu overwrites it to match
		// selectedTab.
		configActionBar(R.string.mybookstore_name);
		scheduleReadingHistoryService();
	}
	
	private void configActionBar(int titleId) {
		getSupportActionBar().setTitle(titleId);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	/**
	 * Only the id of the CategoryArticle is filled in; all other fields stay at their defaults.
	 */
	private void startArticleActivity(long articleId) {
		Intent articleIntent = new Intent(getBaseContext(),
				CategoryArticleActivity.class);
		CategoryArticle article = new CategoryArticle();
		article.id = articleId;
		articleIntent.putExtra("article", article);
		startActivity(articleIntent);
	}

	private void startEnterpriseNewsActivity(String newsId) {
		// Switches to the activities tab first, so closing the news detail returns to that tab.
		getTabHost().setCurrentTabByTag(ACTIVITIES);
		Intent newsIntent = new Intent(getBaseContext(),
				NewsDetailActivity.class);
		News aNews = new News();
		aNews.id = Long.valueOf(newsId);
		aNews.type = "news";
		newsIntent.putExtra("news", aNews);
		startActivity(newsIntent);

	}

	/**
	 * Runs on every onCreate. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request
	 * code 0 for this service, and am.cancel removes its alarm, so only one repeating alarm stays
	 * set.
	 */
	private void scheduleReadingHistoryService() {
		AlarmManager am = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		Intent readingHistoryServiceIntent = new Intent(
				this.getApplicationContext(), ReadingHistoryService.class);
		PendingIntent readingHistoryServicePendingIntent = PendingIntent
				.getService(this.getApplicationContext(), 0,
						readingHistoryServiceIntent,
						PendingIntent.FLAG_CANCEL_CURRENT);
		// ELAPSED_REALTIME counts time since boot and does not wake the device; the first start is
		// one second from now.
		am.cancel(readingHistoryServicePendingIntent);
		// repeat every 15 minutes
		am.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				readingHistoryServicePendingIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics agent can track the time this
		// screen is shown.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Tabs are added with index 0 book store, 1 mobile store, 2 interaction and 3 activities; the
	 * index passed to setCurrentTab at the end depends on this order.
	 */
	private void setUpTabs() {
		final TabHost tabHost = getTabHost();
		tabHost.getTabWidget().setDividerDrawable(R.drawable.tabbar_divider);

		LayoutInflater inflater = LayoutInflater.from(this);

		// BookStore Tab
		Intent myBookStore = new Intent(this, BookStoreActivity.class);
		// The same indicator variable is reused for each tab; each addTab call takes the current
		// view.
		TabIndicator indicator = createTabIndicator(inflater, tabHost,
					R.drawable.books_store, R.string.mybookstore_name);
		tabHost.addTab(tabHost.newTabSpec(BOOKS_STORE).setIndicator(indicator)
				.setContent(myBookStore));

		//MobileBookStore Tab
		Intent mobileBookStoreIntent = new Intent(this, MobileStoreActivity.class);
		indicator = createTabIndicator(inflater, tabHost,
				R.drawable.mobile_books_store, R.string.mobile_bookstore_name);
		tabHost.addTab(tabHost.newTabSpec(MOBILE_BOOKSTORE)
				.setIndicator(indicator).setContent(mobileBookStoreIntent));
		
		// Interaction Tab
		Intent interactionActivity = new Intent(this, InteractionActivity.class);
		indicator = createTabIndicator(inflater, tabHost, R.drawable.interaction, 
				R.string.interaction_name);
		tabHost.addTab(tabHost.newTabSpec(INTERACTION).setIndicator(indicator)
				.setContent(interactionActivity));
		
		// Activity List Tab
		Intent activityListIntent = new Intent(this, ActivitiesActivity.class);
		indicator = createTabIndicator(inflater, tabHost, R.drawable.activities, 
				R.string.activity_name);
		tabHost.addTab(tabHost.newTabSpec(ACTIVITIES).setIndicator(indicator)
				.setContent(activityListIntent));

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@SuppressLint("NewApi")
			public void onTabChanged(String tabId) {
				selectedTab = tabId;
				// Makes the menu get built again, so onCreateOptionsMenu runs with the new
				// selectedTab.
				invalidateOptionsMenu();
			}
		});
		// The listener is registered first, so selectedTab follows the tab shown, also on the
		// paths of onCreate that switch no tab afterwards.
		tabHost.setCurrentTab(1);
	}

	/**
	 * Inflates without attaching to the TabWidget (false), because setIndicator hands the view to
	 * the TabHost. The cast needs the root of icon_tab_indicator to be a TabIndicator.
	 */
	protected static TabIndicator createTabIndicator(LayoutInflater inflater,
			TabHost tabHost, int drawableResId, int tabTextLabelResId) {
		TabWidget tabWidget = tabHost.getTabWidget();
		TabIndicator tabIndicator = (TabIndicator) inflater.inflate(
				R.layout.icon_tab_indicator, tabWidget, false);
		tabIndicator.setTabResources(drawableResId, tabTextLabelResId);
		return tabIndicator;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any child that returns Util.EXIT_CODE closes this activity; requestCode and data are
		// ignored.
		if (resultCode==Util.EXIT_CODE) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.userSetting:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
			
		case R.id.backword:
			initMobileStoreActivity();
			mbActivity.optionMenuClicked(R.id.backword);
			return true;
		
		case R.id.menu_item_home_page:
			((BookStoreActivity) getCurrentActivity()).loadHomePage();
			return true;
			
			
		case R.id.menu_item_book_shelf:
			Intent intent = new Intent(TabbedMainActivity.this, BookShelfActivity.class);
			startActivity(intent);
			return true;
			
		case R.id.forward:
			initMobileStoreActivity();
			mbActivity.optionMenuClicked(R.id.forward);
			return true;
		
		case R.id.item_tweet_add:
			startActivity(new Intent(this, InteractionPostActivity.class));
			return true;
		
		case R.id.refresh:
			initMobileStoreActivity();
			mbActivity.optionMenuClicked(R.id.refresh);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The first call takes the current tab's activity and casts it, so the mobile store tab must
	 * be current then; later calls keep that reference and look no further.
	 */
	private void initMobileStoreActivity() {
		if (mbActivity == null) {
			mbActivity = (MobileStoreActivity) getCurrentActivity();
		}
	}

	/**
	 * Null until the listener first fires; while it is null, onCreateOptionsMenu adds no items.
	 */
	private String selectedTab = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the currently selected menu XML resource.
		super.onCreateOptionsMenu(menu);
		
		// equalsIgnoreCase returns false for a null selectedTab, so no branch runs before the
		// first tab change.
		if (INTERACTION.equalsIgnoreCase(selectedTab)) {
			getSherlock().getMenuInflater().inflate(R.menu.news_post_list, menu);
			configActionBar(R.string.interaction_name);
		}

		if (BOOKS_STORE.equalsIgnoreCase(selectedTab)) {
			getSherlock().getMenuInflater().inflate(R.menu.book_store_action, menu);
			configActionBar(R.string.mybookstore_name);
		}
		
		if (MOBILE_BOOKSTORE.equalsIgnoreCase(selectedTab)) {
			MenuInflater inflator = getSherlock().getMenuInflater();
			// Three separate menu resources are inflated into the same menu in this order.
			inflator.inflate(R.menu.backword, menu);
			inflator.inflate(R.menu.forward, menu);
			inflator.inflate(R.menu.refresh, menu);
			configActionBar(R.string.mobile_bookstore_name);
		}

		// The activities tab adds no menu items; it only sets its title.
		if (ACTIVITIES.equalsIgnoreCase(selectedTab)) {
			configActionBar(R.string.activity_name);
		}

		// Returns true so the menu is shown even when no items were added.
		return true;
	}
}
