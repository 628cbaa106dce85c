/*
 * Shows a pull-to-refresh list of news with a swipeable featured-news header, filled first from
 * the local SQLite cache and then from the remote API. onCreate asks the subclass for its module
 * code, builds the header, wires the list and then calls loadNews. Two retrieval tasks fill the
 * shared mNewsList and mTopNews, which back the list adapter and the header pager. Both tasks also
 * hand what they fetch to a background task that stores it. Subclasses supply the tag, the context
 * activity and the module code, and setModuleCode must run before any loading because every query
 * reads mCurrentModuleCode.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.BaseRefreshListActivity;
import com.lordenia.bluelion.reader.adapter.NewsListAdapter;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.BluelionReadingApplication;
import com.lordenia.bluelion.reading.activity.news.NewsDetailActivity;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The module code "all" selects the unfiltered queries for cached, featured and fetched-by-module
 * news; any other value filters by that module.
 */
public abstract class XihudushuBaseActivity extends BaseRefreshListActivity {

	/**
	 * holds the news list
	 */
	private List<News> mNewsList = new ArrayList<News>();
	
	/**
	 * holds the feature news list
	 */
	private List<News> mTopNews = new ArrayList<News>();

	/**
	 * the adapter for mNewsList
	 */
	private NewsListAdapter mNewsListAdapter = null;

	/****** views for the feature layout ******/
	private View mTopNewsView;
	/**
	 * Found inside mTopNewsView, which becomes a header row of the list, so they exist only after
	 * setupTopNewsView has run.
	 */
	private TextView mTopNewsTitleView;
	private LinearLayout mTopNewsFlags;
	private ViewPager mTopNewsViewPager;
	/****** views for the feature layout ******/

	/****** to record for double back key ******/
	private int backKeyCount;

	/**
	 * Used for the network checks before every remote load and for the page width that sizes the
	 * header title.
	 */
	private BluelionReadingApplication mApp;

	/**
	 * work as the tag for logs and etc.
	 */
	protected String tag = null;

	/** provide the tag for current activity. **/
	protected abstract String getTag();

	/** provide the context activity **/
	protected abstract Activity getActivity();

	/** set the module code for current module **/
	protected abstract void setModuleCode();

	/********************
	 * fields
	 ********************/

	/**
	 * the module code of the container for current page, e.g. "all"
	 */
	protected String mCurrentModuleCode;

	private ImageDownloader mImageDownloader;
	
	/**
	 * flag to indicate if the current Activity has been destroyed.
	 */
	private boolean isDestroyed = false;

	/********************
	 * Methods
	 ********************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mApp = (BluelionReadingApplication) getApplication();

		// Must come before loadNews, which reads mCurrentModuleCode both for the local queries and
		// for the remote requests.
		setModuleCode();

		mImageDownloader = new ImageDownloader(this);

		setContentView(R.layout.news_list_view);
		
		// The header must be inflated before setUpListView adds it to the list, and setUpListView
		// must assign mPullRefreshListView before loadNews sets an adapter on it.
		setupTopNewsView();

		setUpListView();

		loadNews();
	}

	/**
	 * Initialize the views for top news
	 */
	private void setupTopNewsView() {
		// Inflated without a parent, so its layout params are set by hand just below.
		mTopNewsView = getLayoutInflater().inflate(R.layout.news_header_view, null);
		
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		// The header takes a third of the screen height; for example, 1920 px gives a header 640
		// px tall.
		mTopNewsView.setLayoutParams(new android.widget.ListView.LayoutParams(
				android.widget.ListView.LayoutParams.FILL_PARENT, height / 3));

		mTopNewsFlags = (LinearLayout) mTopNewsView.findViewById(R.id.top_news_flag);
		mTopNewsTitleView = (TextView) mTopNewsView.findViewById(R.id.feature_news_title);
		ViewGroup.LayoutParams lp = mTopNewsTitleView.getLayoutParams();
		// The title is given the page width minus the pixel value Util.dp2pixel returns for 80 dp.
		lp.width = mApp.getPageWidth() - Util.dp2pixel(this, 80);
		mTopNewsTitleView.setLayoutParams(lp);
		mTopNewsViewPager = (ViewPager) mTopNewsView.findViewById(R.id.top_news);
	}

	/**
	 * sets up the ListView
	 */
	private void setUpListView() {
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// BOTH lets a pull down fetch the newest items and a pull up fetch older ones.
		mPullRefreshListView.setMode(Mode.BOTH);

		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (mApp.hasNetwork()) {
					loadRemoteNews(null, true);
				}
				else {
					Toast.makeText(getActivity(), R.string.network_required, Toast.LENGTH_SHORT).show();
					// Without a network no task starts, so the refresh indicator is closed here at
					// once.
					mPullRefreshListView.onRefreshComplete();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (mApp.hasNetwork()) {
					loadOldMessages();
				}
				else {
					Toast.makeText(getActivity(), R.string.network_required, Toast.LENGTH_SHORT).show();
					mPullRefreshListView.onRefreshComplete();
				}
			}
		});

		initRefreshTime();

		mPullRefreshListView.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				try {
					Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
					// Positions count two leading header rows, one of which is mTopNewsView, so
					// position 2 maps to mNewsList.get(0); a tap on a header gives a negative
					// index, which throws and is only logged below.
					intent.putExtra("news", mNewsList.get(index - 2));
					startActivity(intent);
					
					setRead(view);
				}
				catch (Throwable tr) {
					Log.e(getTag(), "fail to find the article", tr);
				}
			}
		});

		// add header view
		mPullRefreshListView.getRefreshableView().addHeaderView(mTopNewsView);
	}
	
	private void setRead(final View view) {
		// The Handler is created on the UI thread, so the runnable later runs there and may touch
		// the row views; the grey colour is applied 2000 ms after the tap.
		final Handler handler = new Handler();

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int read_color = getResources().getColor(R.color.gray_color);
				
				TextView titleView = (TextView) view.findViewById(R.id.title);
				titleView.setTextColor(read_color);
				
				TextView summaryView = (TextView) view.findViewById(R.id.summary);
				summaryView.setTextColor(read_color);
				
				TextView dateView = (TextView) view.findViewById(R.id.date);
				dateView.setTextColor(read_color);
				
				TextView categoryNameView = (TextView) view.findViewById(R.id.category_name);
				categoryNameView.setTextColor(read_color);
				
				TextView commentCountView = (TextView) view.findViewById(R.id.comments_count);
				commentCountView.setTextColor(read_color);
			}
		}, 2000);
	}
	
	/**
	 * Stores a fetched list off the main thread; a PersistenceException is only logged, and the
	 * in-memory list is already updated regardless.
	 */
	private class PersistNewsTask extends AsyncTask<List<News>, Void, Void> {
		@Override
		protected Void doInBackground(List<News>... news) {
			try {
				List<News> newsList = news[0];
				SQLitePersistenceServiceImpl.getInstance().insertNews(newsList);
			}
			catch (PersistenceException pe) {
				Log.e(getTag(), "Error occurs during save news.", pe);
			}
			return null;
		}
	}

	/**
	 * Asks the API for news of mCurrentModuleCode relative to date, and merges any non-empty list
	 * into mNewsList.
	 */
	private class RetrieveRemoteNewsTask extends BaseDataRetrieveTask<Object, Void, List<News>> {
		Date date = null;
		boolean isAfter;

		public RetrieveRemoteNewsTask(Date date, boolean isAfter) {
			super();
			this.date = date;
			this.isAfter = isAfter;
		}

		protected void doBefore() {
		}

		protected void doFinally(List<News> newsList) {
			// Once onDestroy has set the flag, a late result is dropped so no views of a finished
			// activity are touched.
			if (!isDestroyed) {
				if (newsList != null && newsList.size() > 0) {
					// if load after, we clean the local one.
					if (isAfter) {
						mNewsList.clear();
					}

					new PersistNewsTask().execute(newsList);

					mNewsList.addAll(newsList);

					if (mNewsListAdapter == null) {
						mNewsListAdapter = new NewsListAdapter(getActivity(), mNewsList);
						mPullRefreshListView.getRefreshableView().setAdapter(mNewsListAdapter);
					}
					else {
						mNewsListAdapter.notifyDataSetChanged();
					}
				}

				// configure progress bar
				findViewById(R.id.progress_bar).setVisibility(View.GONE);
			}
		}

		protected List<News> retrieveData(Object[] params) throws BluelionApiException, BluelionAuthenticationException {
			return BluelionReadingImpl.getBluelionReadingInstance().getNewsByModule(mCurrentModuleCode, date, isAfter);
		}
	}

	private class RetrieveFeaturedNewsTask extends BaseDataRetrieveTask<Void, Void, List<News>> {
		private RetrieveFeaturedNewsTask() {
			super();
		}

		protected void doBefore() {
		}

		protected void doFinally(List<News> result) {
			// An empty or null result keeps the featured items already shown, such as those read
			// from the cache.
			if (result != null && result.size() > 0 && getActivity() != null) {
				mTopNews.clear();
				mTopNews.addAll(result);
				
				setUpFeaturedNews();
				
				new PersistNewsTask().execute(result);
			}
		}

		protected List<News> retrieveData(Void... params) throws BluelionApiException, BluelionAuthenticationException {
			// Mirrors loadNewsLocally: "all" uses the unfiltered featured query.
			return ("all".equals(mCurrentModuleCode)) ? BluelionReadingImpl.getBluelionReadingInstance().getFeaturedNews()
					: BluelionReadingImpl.getBluelionReadingInstance().getFeaturedNews(mCurrentModuleCode);
		}
	}

	/**
	 * Scans from the end for the last item that has a date; with 20 items where the last two lack
	 * one, index 17's date is used. If no item has a date, the request is made with a null date.
	 */
	public void loadOldMessages() {
		Date date = null;
		// the lastest item may be without time.
		for (int i = mNewsList.size() - 1; i >= 0; i--) {
			if (null != mNewsList.get(i).date) {
				date = mNewsList.get(i).date;
				break;
			}
		}
		loadRemoteNews(date, false);
	}

	protected void loadNews() {
		try {
			// Cached data is shown first; if reading it fails the error is logged and the remote
			// load still runs, but no adapter is set until a remote result arrives.
			loadNewsLocally();
		}
		catch (PersistenceException pe) {
			Log.e(getTag(), "failed to load news locally ", pe);
		}

		if (mApp.hasNetwork()) {
			loadRemoteNews(null, true);
		}
		else {
			Toast.makeText(getApplicationContext(), R.string.message_network_notgeilivable, Toast.LENGTH_SHORT).show();
			// configure progress bar
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}
	}

	/**
	 * Appends rather than replaces; it is called only from loadNews, when both lists are still
	 * empty.
	 */
	private void loadNewsLocally() throws PersistenceException {
		if ("all".equals(mCurrentModuleCode)) {
			mNewsList.addAll(SQLitePersistenceServiceImpl.getInstance().getNews());
			mTopNews.addAll(SQLitePersistenceServiceImpl.getInstance().getFeaturedNews());
		}
		else {
			mNewsList.addAll(SQLitePersistenceServiceImpl.getInstance().getNewsByModule(mCurrentModuleCode));
			mTopNews.addAll(SQLitePersistenceServiceImpl.getInstance().getFeaturedNews(mCurrentModuleCode));
		}

		onLoadLocalNews();
	}

	private void onLoadLocalNews() {

		setUpFeaturedNews();

		// The adapter is created lazily by whichever of the local load or the remote task gets
		// there first; afterwards only a change notification is needed because it wraps mNewsList
		// itself.
		if (mNewsListAdapter == null) {
			mNewsListAdapter = new NewsListAdapter(getActivity(), mNewsList);
			mPullRefreshListView.getRefreshableView().setAdapter(mNewsListAdapter);
		}
		else {
			mNewsListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only a newer-items fetch also refreshes the featured news; without a network nothing starts.
	 */
	public void loadRemoteNews(Date date, boolean isAfter) {
		if (mApp.hasNetwork()) {
			if (isAfter) {
				new RetrieveFeaturedNewsTask().execute();
			}
			new RetrieveRemoteNewsTask(date, isAfter).execute();
		}
	}

	/**
	 * set up the FeaturedNews layout, including the layout, Click and Swipe.
	 */
	public void setUpFeaturedNews() {
		if (getActivity() == null) {
			return;
		}
		// A single tap opens the featured article on the current page; a mostly vertical scroll
		// lets the list take the touches back. For example, distanceY 12 and distanceX 3 give 9 >
		// 0, so the scroll is consumed.
		final GestureDetector detector = new GestureDetector(new SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				
				Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
				intent.putExtra("news", mTopNews.get(mTopNewsViewPager.getCurrentItem()));
				startActivity(intent);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				boolean consumed = false;
				if (Math.abs(distanceY) - Math.abs(distanceX) > 0) {
					mTopNewsViewPager.requestDisallowInterceptTouchEvent(false);
					consumed = true;
				}
				return consumed;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});

		// The dots are rebuilt by onPageSelected.
		mTopNewsFlags.removeAllViews();
		// A new adapter is set on each call, so the pager reflects the current contents of
		// mTopNews.
		mTopNewsViewPager.setAdapter(new TopNewsAdapter());
		TopNewsOnPageSelectedListener listener = new TopNewsOnPageSelectedListener();
		mTopNewsViewPager.setOnPageChangeListener(listener);
		mTopNewsViewPager.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector sees each event first; what it leaves unconsumed goes to the pager
				// itself, so horizontal swipes still change pages.
				boolean consume = detector.onTouchEvent(event);
				if (!consume) {
					consume = mTopNewsViewPager.onTouchEvent(event);
				}
				return consume;
			}
		});

		// Selects page 0 by hand so the title and dots are drawn; the size check avoids calling
		// get(0) on an empty list.
		if (mTopNews.size() > 0) {
			listener.onPageSelected(0);
		}
	}

	private class TopNewsAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mTopNews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own view, as returned from instantiateItem.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without a parent and added to the container by hand, and removed again in
			// destroyItem.
			View view = getLayoutInflater().inflate(R.layout.news_header_item, null);
			ImageView imgView = (ImageView) view.findViewById(R.id.image);
			News news = mTopNews.get(position);
			if (news.thumbnailBig != null) {
				imgView.setTag(news.thumbnailBig);
				// The image is stored under the news picture directory, using the file name Util
				// derives from the URL.
				mImageDownloader.download(news.thumbnailBig, Util.newsPicDir(getActivity()) + Util.getPicFileName(news.thumbnailBig),
						imgView, R.drawable.news_image_default);
			}
			else {
				imgView.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.news_image_default));
			}

			container.addView(view);
			return view;
		}
	}

	private class TopNewsOnPageSelectedListener implements OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// On the first page the parent may intercept touches again.
			if (position == 0) {
				mTopNewsViewPager.requestDisallowInterceptTouchEvent(false);
			}

			// The click handler reads the current item when clicked, not the position it was set
			// up for.
			mTopNewsViewPager.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int lastPosition = mTopNewsViewPager.getCurrentItem();
					Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
					intent.putExtra("news", mTopNews.get(lastPosition));
					startActivity(intent);
				}
			});

			mTopNewsTitleView.setText(mTopNews.get(position).title);
			mTopNewsFlags.removeAllViews();
			// One dot per featured item, white for the selected one; with 4 items and position 2
			// this gives grey, grey, white, grey.
			for (int i = 0; i < mTopNews.size(); i++) {
				ImageView dotImageView = new ImageView(getActivity());
				LayoutParams layoutParams = new LayoutParams(Util.dp2pixel(getActivity(), 12), Util.dp2pixel(getActivity(), 12));
				dotImageView.setLayoutParams(layoutParams);

				// set image
				if (i == position) {
					dotImageView.setImageDrawable(getResources().getDrawable(R.drawable.round_white));
				}
				else {
					dotImageView.setImageDrawable(getResources().getDrawable(R.drawable.round_gray));
				}

				dotImageView.setPadding(5, 5, 5, 5);
				mTopNewsFlags.addView(dotImageView);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// At rest on the first page nothing changes; any other scroll stops the list from
			// taking over a horizontal swipe.
			if (position == 0 && positionOffsetPixels == 0) {
				return;
			}
			mTopNewsViewPager.requestDisallowInterceptTouchEvent(true);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	@Override
	public void onDestroy() {
		// Set before the super call; the news task checks it before touching views.
		isDestroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back go to super.
		boolean consumed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press only shows a toast and the second goes to super; any other key
			// resets the count, so back, another key, back shows the toast twice.
			++backKeyCount;
			if (backKeyCount < 2) {
				Toast.makeText(getApplicationContext(), R.string.alert_really_quit, Toast.LENGTH_SHORT).show();
			}
			else {
				consumed = super.onKeyDown(keyCode, event);
			}
		}
		else {
			backKeyCount = 0;
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}
}
