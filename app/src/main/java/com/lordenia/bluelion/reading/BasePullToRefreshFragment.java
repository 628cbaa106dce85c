/*
 * Adds a pull-to-refresh list and a paging cursor to the base fragment for loading pages of
 * articles. initRefreshTime attaches a pull listener that shows and records the last refresh time
 * under a key the subclass chooses. BaseDataRetrieveTask wraps AsyncTask so a subclass only
 * fetches in retrieveData and consumes the result in doFinally. The task starts the refresh
 * animation before running, turns API and authentication failures into errorMsg and errorCode in
 * the background, and afterwards stops the animation and passes errorCode to
 * Util.handleApiErrorCode. The subclass must assign mPullRefreshListView before calling
 * initRefreshTime, or no listener is attached.
 */
package com.lordenia.bluelion.reading;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * simple base fragment which has pull to refresh
 * 
 */
@SuppressLint("SimpleDateFormat")
public abstract class BasePullToRefreshFragment extends BaseFragment {

	public static final String TAG = "BasePullToRefreshFragment";

	protected static final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd");

	protected PullToRefreshListView mPullRefreshListView;
	protected Paging mPaging;

	protected boolean isDestroyed = false;

	public BasePullToRefreshFragment() {
		// mApi is set here at construction as well, so it is available even before onCreate runs.
		mApi = BluelionReadingImpl.getBluelionReadingInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each onCreate starts with a new Paging object that subclasses read and advance for their
		// page requests.
		mPaging = new Paging();
	}

	protected void setLastUpdateTime(String label, View view) {
	}

	public int getLoadingOlderMessagesTextRes() {
		return R.string.loading_older_articles;
	}

	public int getLoadOlderMessagesTextRes() {
		return R.string.load_older_articles;
	}

	/**
	 * Steps back one page but never below page 1: pageNo 3 becomes 2, while pageNo 1 stays 1.
	 */
	protected void decrementPaging(Paging p) {
		try {
			if (p.pageNo > 1) {
				p.pageNo--;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * initialize the last refresh time
	 */
	protected void initRefreshTime() {
		if (mPullRefreshListView != null) {
			mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

				@Override
				public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
					// Only a pull from the top shows a time, with the stored time for
					// getRefreshTimeKey formatted and prefixed to the label text. When the pull
					// returns to RESET the current time is stored, so the next pull shows the time
					// of this one.
					if (direction == Mode.PULL_FROM_START) {
						Date lastUpdateTime = Config.getInstance().getLastUpdate(getRefreshTimeKey());
						mPullRefreshListView.setLastUpdatedLabel(Util.getSmartDate(lastUpdateTime) + getString(R.string.last_refresh_time));

						if (state == State.RESET) {
							Config.getInstance().setLastUpdate(getRefreshTimeKey(), new Date());
						}
					} else {
						mPullRefreshListView.setLastUpdatedLabel("");
					}

				}
			});
		}
	}

	/**
	 * key under which the last refresh time is stored
	 */
	protected abstract String getRefreshTimeKey();

	public abstract class BaseDataRetrieveTask<T, M, R> extends AsyncTask<T, M, R> {

		/**
		 * Set to 401 on an authentication failure, otherwise left at 0, and passed to
		 * Util.handleApiErrorCode in either case.
		 */
		protected int errorCode;
		protected String errorMsg;

		public BaseDataRetrieveTask() {
		}

		protected abstract R retrieveData(T... params) throws BluelionApiException, BluelionAuthenticationException;

		protected abstract void doBefore();

		protected abstract void doFinally(R r);

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			doBefore();
			// Starts the animation for loads not begun by a pull, such as a first load, and leaves
			// it alone when a pull has already started it.
			if (mPullRefreshListView != null) {
				if (!mPullRefreshListView.isRefreshing()) {
					mPullRefreshListView.setRefreshing();
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected final R doInBackground(T... params) {
			R result = null;
			try {
				// Both exception types are caught here, so on failure result stays null and
				// doFinally receives null.
				result = retrieveData(params);
			} catch (BluelionApiException e) {
				Log.e(TAG, "Fail to retrieve articles", e);
				if (e.getErrorMsg() != null) {
					errorMsg = e.getErrorMsg();
				}
			} catch (BluelionAuthenticationException e) {
				errorCode = 401;
			}
			return result;

		}

		@Override
		protected final void onPostExecute(R r) {
			// doFinally runs first. The animation is then stopped only if the fragment is not
			// destroyed, and errorCode is reported last, even when the result is null.
			super.onPostExecute(r);
			doFinally(r);
			if (!isDestroyed) {
				if (mPullRefreshListView != null && mPullRefreshListView.isRefreshing()) {
					mPullRefreshListView.onRefreshComplete();
				}
			}
			Util.handleApiErrorCode(mContext, errorCode);
		}

	}

}
