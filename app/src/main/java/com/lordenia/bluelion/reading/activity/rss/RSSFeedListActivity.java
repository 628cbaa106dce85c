/*
 * Shows one feed's news items, each a map of fields, in a pull-to-refresh list. On creation it
 * uses a list handed in through the intent and saves it to SQLite in the background; if no list is
 * handed in, loadNews fetches from the server when online or reads SQLite when offline. Pulling
 * down reloads and replaces the list. Pulling up asks the server for items relative to the last
 * dated item and appends any not yet shown. Every load path ends in onLoadRSSNews, which merges
 * into mNewsList, creates or notifies the single adapter, and saves the newly added rows.
 */
package com.lordenia.bluelion.reading.activity.rss;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.BaseRefreshListActivity;
import com.lordenia.bluelion.reader.adapter.RSSNewsListAdapter;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the headlines of RSS news. If the network is available, the
 * headline list is retrieved from remote server. If the network is
 * disabled, the headline list is retrieved from local SQLite database.
 *
 */
public class RSSFeedListActivity extends BaseRefreshListActivity {

	private static final String TAG = "RSSFeedListActivity";

	/**
	 * The adapter is built over this same list object, so once the adapter exists the list must be
	 * changed in place with clear and addAll rather than replaced.
	 */
	private List<Map<String,Object>> mNewsList = new ArrayList<Map<String,Object>>();

	private String feedCode;

	/**
	 * The adapter for news list
	 */
	private RSSNewsListAdapter mRSSNewsListAdapter = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(R.style.Theme_BluelionReading);
		super.onCreate(savedInstanceState);

		// The title comes from the "name" extra, which RSSHomeFragment fills with the feed's
		// label.
		getSupportActionBar().setTitle(getIntent().getStringExtra("name"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(null);

		setContentView(R.layout.rss_feed_list_view);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH turns on pull-down and pull-up; setUpListView maps them to loadNews and
		// autoLoading.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		setUpListView();

		feedCode = getIntent().getStringExtra("code");
		Serializable news = getIntent().getSerializableExtra("newsList");
		// The toast appears only when no list was handed in and the device is offline; loadNews
		// then falls back to SQLite.
		if(news == null) {
			if (!hasNetwork()) {
				Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
			}
		}

		// api must be set before loadNews starts a RetrieveRSSNewsTask, because retrieveData calls
		// it.
		api = BluelionReadingImpl.getBluelionReadingInstance();
		paging = new Paging();
		if (news != null) {
			// On first creation the adapter is still null, so the handed-in list becomes the
			// adapter's backing list directly.
			mNewsList = (ArrayList<Map<String, Object>>) news;
			if (mRSSNewsListAdapter == null) {
				mRSSNewsListAdapter = new RSSNewsListAdapter(mNewsList, this);
				listView.setAdapter(mRSSNewsListAdapter);
			}
			else {
				mRSSNewsListAdapter.notifyDataSetChanged();
			}
			new PersistNewsTask().execute(mNewsList);
		} else {
			loadNews();
		}

		initRefreshTime();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}
	
	/**
	 * Set the list view
	 */
	private void setUpListView() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		// Set a listener to be invoked when the list should be refreshed
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadNews();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				/** Load news from the remote server */
				autoLoading();
			}
		});

		listView = mPullRefreshListView.getRefreshableView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					Intent intent = new Intent(getBaseContext(), RSSNewsDetailActivity.class);
					// The clicked position is offset by one, so list position 1 maps to mNewsList
					// index 0. Any failure here, such as an index out of range, is only logged by
					// the catch below.
					intent.putExtra("news", (HashMap<String, Object>) mNewsList.get(position - 1));
					setRead(view);
					startActivity(intent);
				} catch (Throwable e) {
					Log.e(TAG, "fail to find the article", e);
				}
			}
		});
	}

	/**
	 * When the auto loading events occur.
	 */
	private void autoLoading() {
		if (hasNetwork()) {
			/**Load news from remote server*/
			loadRemoteNews(false);
		}
		else {
			Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
			mPullRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Mark the news title as read
	 */
	private void setRead(final View view) {
		// new Handler() here binds to the UI thread, because the click listener runs there; the
		// item's text turns gray 2000 ms after the click.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int gray = getResources().getColor(R.color.gray_color);
				((TextView) view.findViewById(R.id.title)).setTextColor(gray);
				((TextView) view.findViewById(R.id.summary)).setTextColor(gray);
				((TextView) view.findViewById(R.id.date)).setTextColor(gray);
				((TextView) view.findViewById(R.id.source)).setTextColor(gray);
				((TextView) view.findViewById(R.id.source)).setTextColor(gray);
			}
		}, 2000);
	}

	/**
	 * Load news from remote server or local SQLite database
	 */
	public void loadNews() {
		if (hasNetwork()) {
			new RetrieveRSSNewsTask().execute();
		}
		else {
			try {
				// The offline path replaces the list with the stored rows (clear = true) and does
				// not save them again. No async task runs here, so the pull indicator is stopped
				// right away.
				onLoadRSSNews(SQLitePersistenceServiceImpl.getInstance().getRSSNewsByFeed(feedCode), false, true);
			}
			catch (PersistenceException e) {
				Log.e(TAG, "failed to load news locally", e);
			}
			mPullRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Load remote newsList from remote server
	 *
	 * @param after
	 */
	public void loadRemoteNews(boolean after) {

		// Scans from the end for the last item that has a created_at value. For example, if index
		// 2 lacks one and index 1 has one, index 1's date is used. If no item has a date, null is
		// sent to the server.
		Date date = null;
		for (int i = mNewsList.size() - 1; i >= 0; i--) {
			if (mNewsList.get(i).get("created_at") != null) {
				date = (Date)mNewsList.get(i).get("created_at");
				break;
			}
		}
		new RetrieveRSSNewsTask(date, after).execute();
	}

	/**
	 * Put the newsList, maybe from server or from SQLite database, into the array.
	 *
	 * @param newsList
	 * @param saveIntoSQLite
	 * @param clear
	 */
	private void onLoadRSSNews(List<Map<String,Object>> newsList, boolean saveIntoSQLite, boolean clear) {

		// tmpList collects only the rows actually added, so only those are saved to SQLite.
		List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();

		if (clear) {
			mNewsList.clear();
			tmpList.addAll(newsList);
		} else {
			// Remove the duplicated newsList
			for (Map<String,Object> news : newsList) {
				// contains relies on Map.equals, so a row counts as a duplicate only if every key
				// and value matches. For example, fetching 10 rows when 3 are already shown adds
				// 7.
				if (!mNewsList.contains(news))
					tmpList.add(news);
			}
		}
		mNewsList.addAll(tmpList);

		if (mRSSNewsListAdapter == null) {
			mRSSNewsListAdapter = new RSSNewsListAdapter(mNewsList, this);
			listView.setAdapter(mRSSNewsListAdapter);
		} else
			mRSSNewsListAdapter.notifyDataSetChanged();

		if (saveIntoSQLite)
			new PersistNewsTask().execute(tmpList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When an activity started from here returns Util.EXIT_CODE, this screen closes as well.
		if (resultCode == Util.EXIT_CODE) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected String getRefreshTimeKey() {
		// This key matches the one RSSHomeFragment writes through Config.setLastUpdate after a
		// remote fetch, so both share one last-refresh time per feed.
		return "RssRefresh" + feedCode;
	}

	/**
	 * Persist newsList into SQLite database
	 *
	 */
	private class PersistNewsTask extends AsyncTask<List<Map<String,Object>>, Void, Void>{

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(List<Map<String,Object>>... params) {
			try {
				// params[0] is the single list passed to execute; save errors are only logged.
				SQLitePersistenceServiceImpl.getInstance().insertRSSNews(params[0]);
			} catch (PersistenceException e) {
				Log.e(TAG, "Error occurs during save news.", e);
			}
			return null;
		}
	}

	/**
	 * Load news of the feed from the remote server
	 *
	 */
	private class RetrieveRSSNewsTask extends BaseDataRetrieveTask<Object, Void, List<Map<String, Object>>> {
		Date date = null;
		boolean isAfter = false, shouldClear = false;

		/**
		 * The no-argument form means a full reload that replaces the current list.
		 */
		public RetrieveRSSNewsTask() {
			shouldClear = true;
		}

		public RetrieveRSSNewsTask(Date date, boolean isAfter) {
			this.date = date;
			this.isAfter = isAfter;
			shouldClear = false;
		}

		@Override
		protected void doBefore() {
		}

		@Override
		protected List<Map<String, Object>> retrieveData(Object[] param) throws BluelionApiException, BluelionAuthenticationException {
			// A full reload ignores the date and asks for the feed with a null date and isAfter
			// false.
			return shouldClear ?
					api.getRSSNews(feedCode, null, false) :
					api.getRSSNews(feedCode, date, isAfter);
		}

		@Override
		protected void doFinally(List<Map<String, Object>> result) {
			// A null or empty result leaves the shown list untouched, even on a full reload. A
			// non-empty result is merged and saved to SQLite.
			if (result != null && result.size() > 0) {
				onLoadRSSNews(result, true, shouldClear);
			}
		}
	}
}
