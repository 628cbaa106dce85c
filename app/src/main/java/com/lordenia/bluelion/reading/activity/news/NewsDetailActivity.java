/*
 * Shows one news item, tweet or activity page, passed as the "news" extra, in a WebView, and picks
 * where its HTML comes from: inline content, a remote fetch rendered through a template, a form
 * page, or the local database when offline. Background tasks fill news.content and news.images,
 * and remote results are saved back to the database. Message 100 on the static handler loads the
 * video player. When a user is logged in, opening an item marks it read and sends analytics;
 * results from the comment screens update the shown comment count.
 */
package com.lordenia.bluelion.reading.activity.news;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.BaseArticleActivity;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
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
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsDetailActivity extends BaseArticleActivity {
	private static final String TAG = "NewsDetailActivity";

	/**
	 * Static and replaced on every onCreate; a message with what == 100 loads the video player.
	 * The web client is given this handler.
	 */
	private static Handler handler = null;

	/**
	 * Template with {device}, {video_id}, {width} and {height} placeholders, which loadVideoPlayer
	 * fills before running it as a javascript: URL.
	 */
	private final String VIDEO_PLAYER_SCRIPT = "javascript:youku.loadPlayer('{device}','{video_id}', 'player','',{width},{height},'YOUKU_CLIENT_ID');void(0);";

	private News mNews;
	
	/**
	 * Read from the "tweet" and "recall" extras; isReCall forces a remote refetch of a tweet that
	 * already carries content.
	 */
	private boolean isTweet = false;
	private boolean isReCall = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_BluelionReading);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_article_view);

		mWebView = (WebView) findViewById(R.id.webview);

		configActionBar();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

		mProgress = (ProgressBar) findViewById(R.id.progress);
		mCommentBar = findViewById(R.id.article_view_footer);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 100) {
					loadVideoPlayer();
				}
			}
		};

		// getExtras() must be non-null because the News object arrives there; "tweet" and "recall"
		// default to false.
		mNews = (News) getIntent().getExtras().get("news");
		isTweet = getIntent().getBooleanExtra("tweet", false);
		isReCall = getIntent().getBooleanExtra("recall", false);

		init();
	}

	private void init() {
		
		mWebClient = new NewsWebClient(this, handler);
		setupWebView(mWebView);

		setCommnetCount(this, mNews.commentCount);

		// Example: a tweet with content, no videoId and recall true is fetched again remotely; the
		// same tweet with recall false shows its inline content. Any item with a videoId or
		// without content goes to the network, or to the database when offline.
		if (mNews != null && mNews.videoId == null && mNews.content != null) {
			// 没有视频， 正文有内容
			if (isReCall && "tweet".equals(mNews.type)) {//如果是重新呼叫，就需要再次调接口
				new RetriveNewsContentRemoteTask(mWebView, mNews, "templates/news.html", this)
				.execute();
			} else {
				mWebView.loadDataWithBaseURL("mobile.reader.example", mNews.content,
						"text/html", "UTF-8", null);
			}
		} else {
			// 有可能有视频
			if (hasNetwork()) {
				// Only the type strings "news" and "tweet" use the template fetch; any other type
				// is treated as an activity page.
				if ("news".equals(mNews.type) || "tweet".equals(mNews.type)) {
					// 是新闻或帖子：获取远程内容
					new RetriveNewsContentRemoteTask(mWebView, mNews,
							"templates/news.html", this).execute();
				} else {
					// 是活动：获取活动页面
					new RetrieveVotesActivitiesRemoteTask(mWebView, mNews, this)
							.execute();
				}
			} else {
				// 取本地数据库
				new RetrieveNewsContentLocalTask(this, mWebView, mNews).execute();
			}
		}
		// Runs on every branch right after the load is started, not after it completes.
		recordEvent(mNews);
	}

	/**
	 * Static, so it holds no implicit activity reference; the activity and WebView are passed in
	 * explicitly.
	 */
	private static class RetrieveNewsContentLocalTask extends
			AsyncTask<Void, Void, String> {

		private WebView webView;
		private News news;
		private Activity activity;

		public RetrieveNewsContentLocalTask(Activity activity,
				WebView webView, News news) {
			this.webView = webView;
			this.news = news;
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			toggleProgress(true);
		}

		/**
		 * Reads the images first, then the content; a PersistenceException at either step leaves
		 * content null, which onPostExecute reports as no content.
		 */
		@Override
		protected String doInBackground(Void... params) {
			SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl
					.getInstance();
			String content = null;
			try {
				news.images = ps.getArticleImages(ArticleType.NEWS, news.id);
				
				// 获取正文的主要内容
				content = ps.getNewsContent(news.id);
			} catch (PersistenceException e) {
				// 出现异常，返回null
			}
			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			toggleProgress(false);

			// Blank or whitespace-only content counts as missing, and news.content is then left as
			// it was.
			if (result == null || result.trim().length() == 0) {
				// 如果content为空，就通过Toast提示并return
				Toast.makeText(activity, R.string.article_no_content,
						Toast.LENGTH_SHORT).show();
				return;
			}
			news.content = result;
			webView.loadDataWithBaseURL("mobile.reader.example", news.content,
					"text/html", "UTF-8", null);
		}
	}

	/**
	 * 加载页面中的视频播放器
	 */
	private void loadVideoPlayer() {
		// With a null or blank videoId only the progress bar is hidden; when offline a toast is
		// shown instead of loading the player.
		if (mNews.videoId != null && mNews.videoId.trim().length() > 0) {
			if (!hasNetwork()) {
				Toast.makeText(this, R.string.network_required,
						Toast.LENGTH_SHORT).show();
			} else {
				String script = VIDEO_PLAYER_SCRIPT
						.replaceAll("\\{video_id\\}",
								Matcher.quoteReplacement(escapeJsString(mNews.videoId)))
						.replaceAll("\\{width\\}", "240")
						.replaceAll("\\{height\\}", "180");
				// Honeycomb and later get the m3u8 device value and older releases the flash one;
				// the player size is fixed at 240 by 180.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					script = script.replaceAll("\\{device\\}", "android_m3u8");
				} else {
					script = script.replaceAll("\\{device\\}", "flash");
				}
				mWebView.loadUrl(script);
			}
		}
		toggleProgress(false);
	}

	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '-' || c == '_'
					|| c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	/**
	 * 点击计数
	 * 
	 * @param news
	 */
	private void recordEvent(News news) {
		// Nothing is recorded without a stored user, since the login name is part of the analytics
		// payload.
		if (Config.getInstance().getUser() != null) {
			// Marks the item read in the database off the UI thread.
			new SetReadFlg(news).execute(true);// 记录已读
			
			Map<String, String> param = new HashMap<String, String>();
			param.put("reader_name", Config.getInstance().getUser().loginName);
			param.put("news_title", news.title);
			UmengUtil.recordNewsRead(NewsDetailActivity.this, param);
			
			// 记录当前新闻的ID和阅读时间
			Map<String, Object> custom = new HashMap<String, Object>();
			custom.put("news_id", news.id);
			custom.put("timestamp", new Date());
			UserActionTracker.onEvent("news_read.custom", custom);
		}
	}

	/**
	 * Opening the comment editor needs network; otherwise only a toast is shown.
	 */
	public void onCommentClicked(View view) {
		if (hasNetwork()) {
			News article = mNews;
			Intent intent = new Intent(getBaseContext(), AddCommentActivity.class);
			intent.putExtra("articleId", article.id); // 文章id
			intent.putExtra("type", getArticleTypeIndex()); // 文章类型
			startActivityForResult(intent, Constants.REQ_ADD_COMMENT_FROM_ENTERPRISE_NEWS);
		} else {
			Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Unlike the comment editor, the list opens without a network check and receives the current
	 * count.
	 */
	@Override
	protected void showCommentsList() {
		News article = mNews;
		Intent intent = new Intent(getBaseContext(),
				CommentsListActivity.class);
		intent.putExtra("articleId", article.id); // 文章id
		intent.putExtra("commentCount", mNews.commentCount);// 评论数
		intent.putExtra("type", getArticleTypeIndex()); // 文章类型
		startActivityForResult(intent,
				Constants.REQ_GOTO_COMMENT_LIST_FROM_ENTERPRISE_NEWS);
	}

	/**
	 * Decides by the type string, so only "tweet" maps to TWEET; getArticleType below decides by
	 * whether the object is a NewsForPost.
	 */
	private int getArticleTypeIndex() {
		return "tweet".equals(mNews.type) ? ArticleType.TWEET
				.ordinal() : ArticleType.NEWS.ordinal();
	}

	private static BaseArticleActivity.ArticleType getArticleType(News news) {
		return news instanceof NewsForPost ? BaseArticleActivity.ArticleType.TWEET
				: BaseArticleActivity.ArticleType.NEWS;
	}

	public void onShareButtonClicked(MenuItem item) {
		share(mNews.title, mNews.summary);
	}

	public void onFavouriteButtonClicked(MenuItem item) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSherlock().getMenuInflater().inflate(R.menu.news_view_action, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Starts at 1 and is set to 0 in onPause. onResume animates only when it is not 0, so the
	 * first display slides in and a return after a pause does not.
	 */
	private int state = 1;

	@Override
	public void onResume() {
		super.onResume();
		if (state != 0) {
			Util.playActivityAnimation(this, R.anim.in_from_right,
					R.anim.out_scale_small);
		}
		state = 1;
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();

		state = 0;

		// Below Honeycomb the WebView timers are paused here; pauseTimers applies to every WebView
		// in the process.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mWebView.pauseTimers();
		}
		MobclickAgent.onPause(this);
	}

	/**
	 * Gives the shared web client mNews.images, which the local and remote tasks fill in after
	 * loading.
	 */
	private class NewsWebClient extends ArticleWebClient {

		public NewsWebClient(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		protected ArrayList<BluelionPair<String, String>> fetchImages() {
			return mNews.images;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than cancel for request 3002 adds one comment.
		switch (requestCode) {
		case 3002:
			// the add-comment screen left without posting has added nothing
			if (resultCode == RESULT_CANCELED) {
				break;
			}
			mNews.commentCount++;// 添加评论数
			setCommnetCount(this, mNews.commentCount);
			break;
		case 3004:
			// For request 3004 the result code itself becomes the comment count, so a result of 5
			// shows 5.
			mNews.commentCount = resultCode;
			setCommnetCount(this, mNews.commentCount);
			break;
		}
	}

	/**
	 * Writes the fetched content and images back so the offline path can show them later; failures
	 * are only logged.
	 */
	private static class PersistNewsContentTask extends
			AsyncTask<News, Void, Void> {
		@Override
		protected Void doInBackground(News... params) {
			try {
				News news = params[0];
				SQLitePersistenceServiceImpl.getInstance().updateNews(news,
						news.images);
			} catch (PersistenceException e) {
				Log.e(TAG, "Fail to retrieve article", e);
			}
			return null;
		}
	}

	private static class RetriveNewsContentRemoteTask extends
			AbstractRetriveContentRemoteTask {

		private News news;

		public RetriveNewsContentRemoteTask(WebView webview, News news,
				String templateLocation, Activity ctx) {
			super(ctx, getArticleType(news), news.id);
			this.news = news;
			this.webView = webview;
			init(templateLocation);
		}

		/**
		 * Picks the endpoint by type: "tweet" uses the post-content call, "news" the news-content
		 * call, and anything else the form-content call.
		 */
		@Override
		protected String getRemoteJson() throws BluelionApiException,
				BluelionAuthenticationException {
			return "tweet".equals(news.type) ? BaseArticleActivity.api
					.getNewsPostContent(Long.valueOf(news.id))
					: ("news".equals(news.type) ? BaseArticleActivity.api
							.getNewsContent(Long.valueOf(news.id))
							: BaseArticleActivity.api
									.getNewsFormContent(Long.valueOf(news.id)));
		}

		/**
		 * Stores the content on the shared News object as well as returning it.
		 */
		@Override
		protected String getArticleContent(String content) {
			news.content = content;
			return news.content;
		}

		@Override
		protected void preProcess(JSONObject result) throws JSONException {
			// 评论，点赞，参与数暂不处理
		}

		/**
		 * Copies articleImages onto the News and starts a background save of it.
		 */
		@Override
		protected void postProcess() {
			news.images = articleImages;
			new PersistNewsContentTask().execute(news);
		}

		@Override
		protected boolean videoExists() {
			return news.videoId != null;
		}
	}

	private static class RetrieveVotesActivitiesRemoteTask extends
			AsyncTask<Void, Void, String> {

		WebView webView;
		News news;
		int errorCode;
		Activity activity;

		public RetrieveVotesActivitiesRemoteTask(WebView webView, News news, Activity activity) {
			this.webView = webView;
			this.news = news;
			this.activity = activity;
		}

		/**
		 * An authentication failure sets errorCode to 401; an API failure is only logged and
		 * leaves errorCode at 0. Both return null, which onPostExecute passes to
		 * Util.handleApiErrorCode.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				result = BaseArticleActivity.api.getNewsFormContent(news.id);
			} catch (BluelionApiException e) {
				Log.e(TAG, "failed to load news content.", e);
			} catch (BluelionAuthenticationException e) {
				errorCode = 401;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The form HTML is loaded with the API base URL so relative links in it resolve
			// against that URL.
			if (result != null) {
				webView.loadDataWithBaseURL(
						"http://mobile.reader.example/api/v2", result, "text/html", "UTF-8",
						null);
			} else {
				Util.handleApiErrorCode(activity,
						errorCode);
			}
			toggleProgress(false);
		}

		@Override
		protected void onPreExecute() {
			toggleProgress(true);
		}
	}

	public News getmNews() {
		return mNews;
	}

	/**
	 * Inner, non-static task created from recordEvent; the flag value is the first argument passed
	 * to execute.
	 */
	private class SetReadFlg extends AsyncTask<Boolean, Void, Void> {

		private News news;

		public SetReadFlg(News news) {
			this.news = news;
		}

		@Override
		protected Void doInBackground(Boolean... params) {
			Boolean readFlg = params[0];
			SQLitePersistenceServiceImpl.getInstance()
					.setNewsReadFlg(news.id, readFlg);
			return null;
		}
	}
}
