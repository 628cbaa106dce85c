package com.lordenia.bluelion.reading.activity.categories;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Constants;
import com.lordenia.bluelion.reader.util.UmengUtil;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.activity.comments.AddCommentActivity;
import com.lordenia.bluelion.reading.activity.comments.CommentsListActivity;
import com.lordenia.bluelion.reading.util.UserActionTracker;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity showing a single category article.
 */
public class CategoryArticleActivity extends BaseArticleActivity {

	/**
	 * Tag for logging.
	 */
	private static final String TAG = "Bluelion.Article";

	/**
	 * Fav button.
	 */
	private static MenuItem mFavButton;

	/**
	 * The category article view to be displayed.
	 */
	private CategoryArticle mArticle;

	/**
	 * Define if article is faved or not.
	 */
	boolean fav = false;

	/**
	 * Store the last activity state.
	 */
	private int state = 1; // 0 for paused, 1 for onResume.

	/**
	 * Persistence service.
	 */
	private static SQLitePersistenceServiceImpl ps;

	@Override
			protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, or the views are built
		// with the previous theme.
		setTheme(R.style.Theme_BluelionReading);
		super.onCreate(savedInstanceState);
		configActionBar();
		setContentView(R.layout.category_article_view);
		mWebView = (WebView) findViewById(R.id.webview);
		// The static ps is assigned here. PersistArticleContentTask and RecordReadingTask read it,
		// so it must be set before either task runs.
		ps = SQLitePersistenceServiceImpl.getInstance();
		mProgress = (ProgressBar) findViewById(R.id.progress);
		// The launching intent must carry a CategoryArticle under "article". Without any extras,
		// getExtras() returns null and this line fails.
		mArticle = (CategoryArticle) getIntent().getExtras().getSerializable("article");
		init();
	}

	private void init() {
		mWebClient = new ArticleWebClient(this, null) {
			@Override
			protected ArrayList<BluelionPair<String, String>> fetchImages() {
				// This returns whatever images the article holds when the web client asks. They
				// are filled in by the remote postProcess or by the local load.
				return mArticle.images;
			}
		};
		// Binding web client to web view.
		setupWebView(mWebView);

		mCommentBar = findViewById(R.id.article_view_footer);
		findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onCommentBtnClicked(v);
			}
		});

		setCommnetCount(this, mArticle.commentCount);
		// Decide weather local contents or remote contents will be loaded.
		if (hasNetwork()) {
			new RertrieveArticleRemotely(mWebView, mArticle, "templates/news.html", this).execute(new Long[]{});
		} else {
			new RetrieveArticleContentLocalTask(this, mWebView, mArticle).execute();
		}
		recordEvent(mArticle);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.category_article_action, menu);
		mFavButton = menu.findItem(R.id.menu_item_fav);
		// The menu may come after the remote load: the icon follows the favourite state read there.
		if (mArticle.favourite) {
			mFavButton.setIcon(R.drawable.button_fav_pressed);
		}
		return true;
	}

	private void recordEvent(CategoryArticle article) {
		// Analytics, the read record and the local read flag are produced only for a logged-in
		// user.
		if( Config.getInstance().getUser().loginName != null) {
			Map<String, String> detail = new HashMap<String, String>();
			detail.put("reader_name", Config.getInstance().getUser().loginName);
			detail.put("article_title", article.title);
			UmengUtil.recordCategoryArticleRead(this, detail);
			new RecordReadingTask().execute(article.id);
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("article_id", article.id);
			data.put("timestamp", new Date());
			UserActionTracker.onEvent("article_read.custom", data);
			new SetReadFlg(article).execute(true);
		}
	}

	/**
	 * Add article to user's favourite list.
	 *
	 * @param item The menu item in menu bar.
	 */
	@Override
	public void onFavouriteButtonClicked(MenuItem item) {
		if (hasNetwork()) {
			new AddRemoveToFavouriteTask(item, mArticle).execute(!mArticle.favourite);
		} else {
			Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onShareButtonClicked(MenuItem item) {
		share(mArticle.title, mArticle.summary);
	}

	public void onCommentClicked(View view) {
		// Start activity for editing a new comment.
		if (hasNetwork()) {
			CategoryArticle article = mArticle;
			Intent intent = new Intent(getBaseContext(), AddCommentActivity.class);
			intent.putExtra("articleId", article.id);
			// The article type is sent as its enum ordinal, so the receiving activity must map it
			// back using the same ordering.
			intent.putExtra("type", ArticleType.ARTICLE.ordinal());
			startActivityForResult(intent, Constants.REQ_ADD_COMMENT_FROM_CATEGORY_ARTICLE);
			Util.playActivityAnimation(this, R.anim.in_from_bottom, R.anim.out_scale_small);
		} else {
			Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Start activity for presenting a list of comments for current article.
	 */
	@Override
	protected void showCommentsList() {
		CategoryArticle article = mArticle;
		Intent intent = new Intent(getBaseContext(), CommentsListActivity.class);
		intent.putExtra("articleId", article.id);
		intent.putExtra("commentCount", article.commentCount);
		intent.putExtra("type", ArticleType.ARTICLE.ordinal());
		startActivityForResult(intent, Constants.REQ_GOTO_COMMENT_LIST_FROM_CATEGORY_ARTICLE);
	}

	/**
	 * Handle activity result for add comment and view comments list.
	 *
	 * @param requestCode Request code. 3001 is for adding comment, 3003 is for browsing
	 *                    comment list.
	 * @param resultCode  Result code. For the comment list it carries the comment count.
	 * @param data        Result data as an Intent.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3001:
				// The count is increased by one for a comment posted, not when the screen was left.
				if (resultCode == RESULT_CANCELED) {
					break;
				}
				mArticle.commentCount++;
				setCommnetCount(this, mArticle.commentCount);
				break;
			case 3003:
				// The comment list returns its current comment count as the result code, so this
				// replaces the count rather than adjusting it.
				mArticle.commentCount = resultCode;
				setCommnetCount(this, mArticle.commentCount);
				break;
			default:
				break;
		}
	}

	/**
	 * Add article to/remove article from favourite list.
	 */
	private class AddRemoveToFavouriteTask extends AsyncTask<Boolean, Void, Boolean> {

		// Menu item.
		private MenuItem menuItem;

		// Error code for api error.
		private int errorCode;

		// Error message for api error.
		String errorMsg = null;

		// Save the data prior to using them in UI thread.
		private CategoryArticle article;
		private boolean adding;

		public AddRemoveToFavouriteTask(MenuItem v, CategoryArticle article) {
			menuItem = v;
			// The task always works on the activity's current article, so the favourite flag it
			// flips is the one the next click reads.
			this.article = mArticle;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// True for add, false for remove.
			adding = params[0];
			try {
				if (adding) {
					api.addArticleToFavourite(article.id);
				} else {
					api.removeArticleFromFavourite(article.id);
				}
				return true;
			} catch (BluelionApiException e) {
				Log.e(TAG, e.getErrorMsg(), e);
				errorMsg = e.getErrorMsg();
			} catch (BluelionAuthenticationException ex) {
				this.errorCode = 401;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				article.favourite = !article.favourite;
				Toast.makeText(CategoryArticleActivity.this,
						adding ? R.string.success_add_to_fav : R.string.success_remove_from_fav, Toast.LENGTH_SHORT)
						.show();
				if (article.favourite) {
					menuItem.setIcon(R.drawable.button_fav_pressed);
				} else {
					menuItem.setIcon(R.drawable.button_fav_default);
				}
			} else {
				if (errorMsg != null) {
					Toast.makeText(CategoryArticleActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(CategoryArticleActivity.this, R.string.fail_to_remove_add_fav,
							Toast.LENGTH_SHORT).show();
				}
			}
			// This runs on success and failure alike. errorCode stays 0 unless an authentication
			// failure set it to 401.
			Util.handleApiErrorCode(CategoryArticleActivity.this, errorCode);
		}

	}

	/**
	 * This task doesn't change the {@link BaseArticleActivity#toggleProgress(boolean)} state.
	 */
	private class SetReadFlg extends AsyncTask<Boolean, Void, Void> {

		/**
		 * The flag is written for the activity's current article. The constructor argument is not
		 * read.
		 */
		private CategoryArticle article = mArticle;

		public SetReadFlg(CategoryArticle mArticle) {
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			Boolean readFlg = params[0];
			SQLitePersistenceServiceImpl.getInstance().setArticleReadFlg(article.id, readFlg);
			return null;
		}
	}

	private class RecordReadingTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... params) {
			Long articleId = params[0];
			try {
				// Network availability is checked again here in the background. The read is sent
				// to the server when online and stored locally for later when offline.
				if (hasNetwork()) {
					api.recordArticleRead(BaseArticleActivity.ArticleType.ARTICLE, articleId, new Date());
				} else {
					ps.recordArticleReading(BaseArticleActivity.ArticleType.ARTICLE, articleId);
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to record", e);
			}
			return null;
		}
	}

	/**
	 * Load article content through remote service.
	 */
	private static class RertrieveArticleRemotely extends AbstractRetriveContentRemoteTask {

		public RertrieveArticleRemotely(WebView webView,
										CategoryArticle article, String templateLocation, Activity ctx) {
			super(ctx, ArticleType.ARTICLE, article.id);
			this.webView = webView;
			this.article = article;
			init(templateLocation);
		}

		// Save the data prior to using them in UI thread.
		private CategoryArticle article;

		@Override
		protected void onPreExecute() {
			toggleProgress(true);
		}

		@Override
		protected String getRemoteJson() throws BluelionApiException,
				BluelionAuthenticationException {
			return api.getArticleContent(article.id);
		}

		@Override
		protected String getArticleContent(String json) {
			// The fetched response is kept as the article's content unchanged.
			article.encoded = json;
			return article.encoded;
		}

		@Override
		protected boolean videoExists() {
			return false;
		}

		@Override
		protected void postProcess() {
			if (mFavButton == null) {
				// No menu yet: onCreateOptionsMenu sets the icon when it comes.
			} else if (article.favourite) {
				mFavButton.setIcon(R.drawable.button_fav_pressed);
			} else {
				mFavButton.setIcon(R.drawable.button_fav_default);
			}

			article.images = articleImages;
			new PersistArticleContentTask().execute(article);
		}

		@Override
		protected void preProcess(JSONObject result) throws JSONException {
			// getBoolean and getInt throw JSONException when "favorite" or "comments_count" is
			// missing.
			Boolean fav = result.getBoolean("favorite");
			article.commentCount = result.getInt("comments_count");
			article.favourite = fav;
		}
	}

	/**
	 * Load article content from local persistence.
	 */
	private static class RetrieveArticleContentLocalTask extends AsyncTask<Void, Void, String> {

		// Save the data prior to using them in UI thread.
		private WebView webView;
		private CategoryArticle article;
		private Activity activity;

		public RetrieveArticleContentLocalTask(Activity activity, final WebView webView, final CategoryArticle article) {
			this.webView = webView;
			this.article = article;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			toggleProgress(true);
		}

		@Override
		protected String doInBackground(final Void... params) {
			SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();
			String content = null;
			try {
				article.images = ps.getArticleImages(ArticleType.ARTICLE, article.id);
				content = ps.getArticleContent(article.id);
			} catch (PersistenceException e) {}
			return content;
		}

		@Override
		protected void onPostExecute(final String result) {
			// A null, empty or whitespace-only result shows a toast instead of loading the page.
			// The progress indicator is hidden in both cases.
			if (result == null || result.trim().length() == 0) {
				Toast.makeText(activity, R.string.article_no_content, Toast.LENGTH_SHORT).show();
			} else {
				article.encoded = result;
				webView.loadDataWithBaseURL("mobile.reader.example", article.encoded, "text/html", "UTF-8", null);
			}
			toggleProgress(false);
		}
	}

	/**
	 * Persistence article to local SQLite db.
	 */
	private static class PersistArticleContentTask extends AsyncTask<CategoryArticle, Void, Void> {

		@Override
		protected Void doInBackground(final CategoryArticle... articles) {
			try {
				ps.updateArticle(articles[0], articles[0].images);
			} catch (PersistenceException e) {
				Log.e(TAG, "Fail to retrieve article", e);
			}
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// state is 0 only after onPause. The entry animation plays on the first resume, since
		// state starts at 1, but not when returning from a pause.
		if (this.state != 0) {
			Util.playActivityAnimation(this, R.anim.in_from_right, R.anim.out_scale_small);
		}
		this.state = 1;

		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.state = 0;

		MobclickAgent.onPause(this);
	}
}
