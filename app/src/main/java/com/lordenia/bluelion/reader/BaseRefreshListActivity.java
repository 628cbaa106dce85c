/*
 * Runs list loads as AsyncTasks tied to a pull-to-refresh list. Each task starts the refresh
 * spinner, fetches off the UI thread, hands the result to the subclass, and then stops the spinner
 * unless the activity was destroyed in the meantime. A failure leaves a null result, and an
 * authentication failure also leaves error code 401 for the shared error handler. The pull
 * listener shows and stores a last-refresh time for each list, under the key the subclass
 * supplies.
 */
package com.lordenia.bluelion.reader;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.State;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.Date;

/**
 * base list activity with pull to refresh. The subclass sets its content view and finds
 * mPullRefreshListView (the layout's ListView is the refreshable view, whose id is android's
 * list id, as ListActivity requires); this class keeps the last refresh time and runs the data
 * tasks.
 */
public abstract class BaseRefreshListActivity extends BaseListActivity {

	public static final String TAG = "BaseRefreshListActivity";

	/**
	 * Set by the subclass after its content view; every use here checks for null, so without it
	 * tasks still run but show no spinner.
	 */
	protected PullToRefreshListView mPullRefreshListView;

	/**
	 * set in onDestroy; a task finishing later leaves the refresh view alone.
	 */
	private boolean isDestroyed = false;

	@Override
	protected void onDestroy() {
		isDestroyed = true;
		super.onDestroy();
	}

	/**
	 * Example: pageNo 3 becomes 2, while pageNo 1 (or 0) is left unchanged.
	 */
	protected void decrementPaging(Paging p) {
		try {
			// Keeps pageNo at 1 or above, undoing an increment after an empty page.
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
		// Call this after mPullRefreshListView is set; when it is null no listener is installed
		// and no refresh time is ever stored.
		if (mPullRefreshListView != null) {
			mPullRefreshListView.setOnPullEventListener(new OnPullEventListener<ListView>() {

				@Override
				public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
					// Only a pull from the top shows the last refresh time; a pull from the end
					// clears the label.
					if (direction == Mode.PULL_FROM_START) {
						Date lastUpdateTime = Config.getInstance().getLastUpdate(getRefreshTimeKey());
						mPullRefreshListView.setLastUpdatedLabel(Util.getSmartDate(lastUpdateTime) + getString(R.string.last_refresh_time));

						// RESET ends the pull; the new time is stored after the label showed the
						// previous one.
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

	/**
	 * Subclasses supply the three hooks. The order is doBefore, then the spinner, then
	 * retrieveData off the UI thread, then doFinally, then stopping the spinner and reporting
	 * errors.
	 */
	public abstract class BaseDataRetrieveTask<T, M, R> extends AsyncTask<T, M, R> {

		/**
		 * Stays 0 unless retrieveData threw BluelionAuthenticationException; the value goes to
		 * Util.handleApiErrorCode after every run.
		 */
		protected int errorCode;
		/**
		 * Set to the server's message text when a BluelionApiException carried one, and set before
		 * doFinally runs, so doFinally can read it.
		 */
		protected String errorMsg;

		public BaseDataRetrieveTask() {
		}

		protected abstract R retrieveData(T... params) throws BluelionApiException, BluelionAuthenticationException;

		protected abstract void doBefore();

		protected abstract void doFinally(R r);

		@Override
		protected final void onPreExecute() {
			// Runs on the UI thread before doInBackground, so doBefore can prepare views before
			// the spinner starts.
			super.onPreExecute();
			doBefore();
			if (mPullRefreshListView != null) {
				// A user pull already shows the refresh state; only a programmatic start needs
				// setRefreshing.
				if (!mPullRefreshListView.isRefreshing()) {
					mPullRefreshListView.setRefreshing();
				}
			}
		}

		@Override
		protected final R doInBackground(T... params) {
			R result = null;
			try {
				// On any failure the result stays null; an authentication failure sets errorCode
				// to 401 for handleApiErrorCode.
				result = retrieveData(params);
			} catch (BluelionApiException e) {
				Log.e(TAG, "Fail to retrieve data", e);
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
			super.onPostExecute(r);
			// doFinally gets the result even when it is null after a failure, and it runs before
			// the spinner stops.
			doFinally(r);
			// After onDestroy the refresh view is no longer touched; doFinally and the error
			// handling still run.
			if (!isDestroyed) {
				if (mPullRefreshListView != null && mPullRefreshListView.isRefreshing()) {
					mPullRefreshListView.onRefreshComplete();
				}
			}
			Util.handleApiErrorCode(BaseRefreshListActivity.this, errorCode);
		}

	}

}
