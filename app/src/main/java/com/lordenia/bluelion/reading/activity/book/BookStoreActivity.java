package com.lordenia.bluelion.reading.activity.book;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.download.BookDownloaderService;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reading.SettingsActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookStoreActivity extends SherlockActivity {

	private FrameLayout mContainer;
	private ProgressBar mProgressBar;
	/**
	 * Mirrors the WebViews added to mContainer in push order; the last entry is the page on top.
	 */
	private List<WebView> mWebViews = new ArrayList<WebView>();
	private static final String TAG = "BookStoreActivity";
	private static final String ERROR_PAGE = "file:///android_asset/about/wrong.html";
	private static final String STORE_HOME_URL = "http://mobile.bookstore.example/api/v2/bookstore";

	private static String URL_PREFIX = "bluelion://";

	private static Pattern bookPattern = Pattern.compile("bluelion://books/(\\d+)\\?(.*)");
	private static Pattern articlePattern = Pattern.compile("bluelion://articles/(\\d+)");
	/**
	 * Matches the http URL of a store book page, and group 1 is the numeric id after books/.
	 */
	private static Pattern bookUrlPattern = Pattern.compile("http\\://[^/]*/api/v2/[mini_topics/]*[^/]*[/]?books/(\\d+)");

	/**
	 * Counts Back presses made with no page left to pop; any other key resets it to 0.
	 */
	private int backKeyCount;
	private SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		//配置actionbar 显示加载动画
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.book_store_new);

		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mContainer = (FrameLayout) findViewById(R.id.layout);

		init();
	}

	private void init() {
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mContainer = (FrameLayout) findViewById(R.id.layout);
		
		// -1 means no book was passed, so the store home opens; otherwise that book's store page
		// opens.
		long bookId = getIntent().getLongExtra("bookId", -1);
		if(bookId == -1){
			pushWebView(STORE_HOME_URL);
		}else{
			String bookUrl = "http://mobile.bookstore.example/api/v2/books/" + bookId;
			pushWebView(bookUrl);
		}
	}

	/**
	 * Headers are sent only to the store host. The tag keeps the requested URL even when the error
	 * page is shown, so reloadWebView retries the real page.
	 */
	private void loadURL(WebView webView, String url) {

		if (hasNetwork()) {
			if (isStoreUrl(url)) {
				webView.loadUrl(url, getHeadersMap());
			} else {
				webView.loadUrl(url);
			}
		} else {

			// 当网络不是可用状态状态
			webView.loadUrl(ERROR_PAGE);
		}
		webView.setTag(url);
	}

	private boolean isStoreUrl(String url) {
		String host = Uri.parse(url).getHost();
		// Compares hosts case-insensitively; a URL without a host never counts as a store URL.
		return host != null && host.equalsIgnoreCase(Uri.parse(STORE_HOME_URL).getHost());
	}

	private void pushWebView(String url) {

		// Skips the push when the top WebView already holds this URL and the container has more
		// than one child.
		if (mWebViews.size() >= 1 && url.equals(mWebViews.get(mWebViews.size() - 1).getTag())
				&& mContainer.getChildCount() > 1) {
			return;
		}

		final WebView webView = new WebView(this);
		webView.setTag(url);
		mContainer.addView(webView);
		mWebViews.add(webView);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);// webView与滚动条的样式，显示在右侧
		webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true); // 设置支持js
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口

		webView.getSettings().setUserAgentString("Android");

		webView.getSettings().setPluginsEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		}

		// The client is set before the first load so that load's callbacks reach it.
		setupWebView(webView);
		loadURL(webView, url);
		
		// js 接口: from Android 4.2 on, a page reaches only the @JavascriptInterface methods
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			JsResload jsres = new JsResload();
			webView.addJavascriptInterface(jsres, "BluelionJSFrame");
		}

		// Only a page stacked over another slides in; the first page appears without animation.
		if (mWebViews.size() > 1) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.in_from_right);
			webView.startAnimation(anim);
		}

	}

	protected boolean hasNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnectedOrConnecting();
	}

	public void loadHomePage() {

		// Empties the stack from the top down before the home page is pushed, so the duplicate
		// check in pushWebView cannot skip it.
		for (int i = mWebViews.size() - 1; i >= 0; i--) {
			WebView v = mWebViews.remove(i);
			mContainer.removeView(v);
		}
		pushWebView(STORE_HOME_URL);
	}

	// 重新刷新页面
	public void reloadWebView() {

		// Reloads only the top page from its tag; without a network it shows a toast and the error
		// page and leaves the tag unchanged.
		if (mWebViews.size() > 0) {
			WebView webView = mWebViews.get(mWebViews.size() - 1);
			if (hasNetwork()) {
				String url = webView.getTag().toString();
				if (isStoreUrl(url)) {
					webView.loadUrl(url, getHeadersMap());
				} else {
					webView.loadUrl(url);
				}
			} else {
				Toast.makeText(this, getString(R.string.network_notgelivable_refresh), Toast.LENGTH_SHORT).show();
				webView.loadUrl(ERROR_PAGE);
			}
		}
	}

	private void setupWebView(WebView webView) {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				try {
					if (url.startsWith(URL_PREFIX)) {
						String s = new String(url.getBytes("utf-8"));
						s = URLDecoder.decode(s, "utf-8");
						// the values are decoded one by one: a decoded value may hold "&" or "="
						Matcher matcher = bookPattern.matcher(url);
						Matcher articleMatcher = articlePattern.matcher(s);
						if (matcher.find()) {
							// 如果有匹配串的就进行下载操作
							final String bookId = matcher.group(1);

							String param = matcher.group(2);
							// The pairs are read by position, not by name: arr[0] is the cover and
							// arr[1] the title, so the query must hold at least two pairs. For
							// example "cover=&title=Abc" gives a null coverUrl and the title
							// "Abc".
							String[] arr = param.split("&");

							String coverUrl = null;
							if (!TextUtils.isEmpty(arr[0].substring(arr[0].indexOf("=") + 1))) {
								coverUrl = URLDecoder.decode(arr[0].substring(arr[0].indexOf("=") + 1), "utf-8");
							}
							final String title = URLDecoder.decode(arr[1].substring(arr[1].indexOf("=") + 1), "utf-8");
							// For a book not yet stored, existence is checked again on the next
							// message-loop turn and after 5000 ms so the page can be told once the
							// row exists. For a stored book, the reader opens with a Book built
							// from the link.
							if (!ps.checkBookExists(Long.valueOf(bookId))) {

								// 第一次首先去查询是否有,再去刷新网页
								webView.post(new Runnable() {
									@Override
									public void run() {

										if (ps.checkBookExists(Long.valueOf(bookId))) {
											webView.loadUrl("javascript:idDownloaded('y');");
										}
									}
								});
								Intent intent = new Intent(BookStoreActivity.this.getBaseContext(), BookDownloaderService.class);
								intent.putExtra("bookId", Long.valueOf(bookId));
								intent.putExtra(BookDownloaderService.TITLE_KEY, title);
								intent.putExtra(BookDownloaderService.SHOW_NOTIFICATIONS_KEY, BookDownloaderService.Notifications.DOWNLOADING_STARTED);

								BookStoreActivity.this.startService(intent);
								// 跳转到书架界面添加书籍
								Intent itemIntent = new Intent(BookStoreActivity.this.getBaseContext(), BookShelfActivity.class);
								itemIntent.putExtra("coverUrl", coverUrl);
								itemIntent.putExtra("title", title);
								itemIntent.putExtra("bookId", bookId);
								BookStoreActivity.this.startActivity(itemIntent);
								
								
								// 下载完成在接收到下载完成的后发一次js 刷新另外一次
								webView.postDelayed(new Runnable() {
									@Override
									public void run() {

										if (ps.checkBookExists(Long.valueOf(bookId))) {
											webView.loadUrl("javascript:idDownloaded('y');");
										}
									}
								}, 5000);
							} else {
								Intent intent = new Intent(BookStoreActivity.this.getBaseContext(), BookReadActivity.class);
								Book book = new Book();
								book.id = Long.valueOf(bookId);
								book.coverUrl = coverUrl;
								book.title = title;

								intent.putExtra("book", book);
								BookStoreActivity.this.startActivity(intent);
							}
							// Returning true consumes the link so the WebView never tries to load
							// the custom scheme.
							return true;
						} else if (articleMatcher.find()) {
							// 文章

						}
					} else {
						// A URL equal to this view's own tag loads in place. Any other URL is
						// pushed as a new WebView, and the current view's load is cancelled.
						if (url.equals(view.getTag())) {
							return false;
						} else {
							pushWebView(url);
							return true;
						}
					}
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "failed to parse book info", e);
				}

				// Article links and decoding failures fall through to false, which lets the
				// WebView handle the URL itself.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				mProgressBar.bringToFront();
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				// When a finished page is a book page whose book is already stored, the page is
				// told it has been downloaded.
				Matcher m = bookUrlPattern.matcher(url);
				if (m.find()) {
					// 已下载的书籍通知网页
					String bookId = m.group(1);
					boolean exists = ps.checkBookExists(Long.valueOf(bookId));
					if (exists) {
						view.loadUrl("javascript:idDownloaded('y');");
					}
				}
				mProgressBar.bringToFront();
				mProgressBar.setVisibility(View.GONE);
			}

		});
	}

	private Map<String, String> getHeadersMap() {
		Map<String, String> map = new HashMap<String, String>();
		// 当为token不为空的时候
		if (Config.getInstance().getAccessToken() != null) {
			map.put("ACCESSTOKEN", Config.getInstance().getAccessToken());
		}
		map.put("APPCODE", Config.getInstance().getAppCode());
		map.put("FROM", "android");
		return map;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean isHandled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With more than one page stacked, Back pops the top WebView with a slide-out
			// animation instead of leaving.
			if (mWebViews.size() > 1 && mContainer.getChildCount() > 2) {
				WebView webView = mWebViews.remove(mWebViews.size() - 1);
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.out_to_right);
				webView.startAnimation(anim);
				mContainer.removeView(webView);
			} else {

				backKeyCount++;
				// The first unpopped Back only shows a warning toast, and the second goes to the
				// default handling. The count is reset only by a different key.
				if (backKeyCount < 2) {

					Toast.makeText(getApplicationContext(), R.string.alert_really_quit, Toast.LENGTH_SHORT).show();
				} else {
					isHandled = super.onKeyDown(keyCode, event);
				}
			}
		} else {
			// 当不是返回键要置为0
			backKeyCount = 0;
			isHandled = super.onKeyDown(keyCode, event);
		}

		return isHandled;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(getString(R.string.settings)).setIcon(getResources().getDrawable(R.drawable.menu_navi_setting));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// The settings item is added without an id, so it is matched by its title.
		if (item.getTitle().equals(getString(R.string.settings))) {
		
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// js调用的接口
	private final class JsResload {
		/**
		 * Exposed to pages as BluelionJSFrame on API 17 and up, where only this annotated method
		 * is reachable from script.
		 */
		@JavascriptInterface
		public void reload() {
			// Called on the WebView's own thread: the reload and its toast belong on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BookStoreActivity.this.reloadWebView();
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		//友盟统计
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		//友盟统计
		MobclickAgent.onPause(this);
	}
	
}
