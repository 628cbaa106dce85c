/*
 * Shows paged search results for the query passed in the user_query extra. onCreate sets up the
 * pull-to-refresh list and starts the first search, or closes the screen when there is no network.
 * A pull from the top resets to page 1 and a pull from the bottom advances the page. Each
 * SearchArticleTask fetches the current page through mApi.searchArticles and merges new articles
 * into mArticles, which stays sorted and backs the adapter. Tapping a row opens that article in
 * CategoryArticleActivity, started for a result.
 */
package com.lordenia.bluelion.reading;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.BaseRefreshListActivity;
import com.lordenia.bluelion.reader.adapter.ArticleListAdapter;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reading.activity.categories.CategoryArticleActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchingArticleActivity extends BaseRefreshListActivity {
	private static final String TAG = "Bluelion_Reading";

	public static final int VIEW_ARTICLE_REQUEST = 1;

	private BluelionReading mApi;

	private List<CategoryArticle> mArticles = new ArrayList<CategoryArticle>();

	/**
	 * user query
	 */
	private CharSequence mQuery;

	private boolean mIsPulling = false;

	private ArticleListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate so it applies to the views created afterwards.
		setTheme(R.style.Theme_BluelionReading);
		super.onCreate(savedInstanceState);

		// The query is used both in the title and in every search request.
		mQuery = getIntent().getCharSequenceExtra("user_query");
		mApi = BluelionReadingImpl.getBluelionReadingInstance();

		setContentView(R.layout.searching);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		paging = new Paging();
		setUpListView();

		// With no network the screen shows a toast and finishes, but the action bar setup below
		// still runs before the activity closes.
		if (hasNetwork()) {
			new SearchArticleTask().execute();
		} else {
			Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
			finish();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The empty string prefix makes the label and the query concatenate as text, giving the
		// localized label followed directly by the query.
		getSupportActionBar().setTitle("" + getText(R.string.search_result) + mQuery);

		// initialize the last refresh time;
		initRefreshTime();

	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setUpListView() {

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				if (hasNetwork()) {
					mIsPulling = true;
					// A pull from the end loads the next page.
					if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
						onLoadOlderMessages();
						return;
					}
					paging.pageNo = 1;
					displayArticles();
				} else {
					Toast.makeText(SearchingArticleActivity.this, R.string.network_required, Toast.LENGTH_SHORT).show();
					// close the pull to refresh animation
					mPullRefreshListView.onRefreshComplete();
				}

			}
		});

		listView = mPullRefreshListView.getRefreshableView();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {
					Intent intent = new Intent(SearchingArticleActivity.this, CategoryArticleActivity.class);
					// Positions are shifted by one, so row 1 maps to mArticles index 0. Tapping
					// position 0 gives index -1, and the resulting exception is caught and logged.
					intent.putExtra("article", mArticles.get(position - 1));
					intent.putExtra("position", position - 1);

					startActivityForResult(intent, VIEW_ARTICLE_REQUEST);

				} catch (Throwable t) {
					Log.e(TAG, "fail to find the article", t);
				}
			}

		});
	}

	/**
	 * load older messages
	 */
	public void onLoadOlderMessages() {

		// The page advances before the fetch, and doFinally passes paging to decrementPaging when
		// that page comes back empty.
		paging.pageNo++;
		displayArticles();
	}

	/**
	 * search articles for the current page
	 */
	public void displayArticles() {
		new SearchArticleTask().execute();
	}

	/**
	 * Takes a View so it can serve as a click handler; it does nothing when offline.
	 */
	public void reload(View view) {
		if (hasNetwork()) {
			new SearchArticleTask().execute();
		}
	}

	private class SearchArticleTask extends BaseDataRetrieveTask<String, Void, List<CategoryArticle>> {

		private SearchArticleTask() {
			super();
		}

		@Override
		protected void doBefore() {
		}

		@Override
		protected void doFinally(List<CategoryArticle> articles) {
			// A null or empty result only calls decrementPaging and leaves the shown list
			// unchanged.
			if (articles == null || articles.size() <= 0) {

				decrementPaging(paging);

			} else {
				// Duplicates are filtered with contains, which relies on CategoryArticle.equals.
				// For example, a page with A and B when A is already shown adds only B.
				// Collections.sort then reorders the whole list by CategoryArticle's natural
				// order.
				List<CategoryArticle> tmp = new ArrayList<CategoryArticle>();
				for (CategoryArticle article : articles) {
					if (!mArticles.contains(article)) {
						tmp.add(article);
					}
				}
				mArticles.addAll(tmp);
				// Sort
				Collections.sort(mArticles);
				// The adapter is created on the first non-empty result; after that it is only
				// notified that mArticles has changed.
				if (mAdapter == null) {
					mAdapter = new ArticleListAdapter(SearchingArticleActivity.this, mArticles, null);
					listView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected List<CategoryArticle> retrieveData(String... params) throws BluelionApiException, BluelionAuthenticationException {
			// Runs on the background thread and reads the shared paging object, so the page number
			// must be set before execute is called.
			return mApi.searchArticles(mQuery.toString(), paging);

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below so the analytics library sees each visible
		// session of this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected String getRefreshTimeKey() {
		// Key under which this screen's last refresh time is stored.
		return "SearchingRefresh";
	}

}
