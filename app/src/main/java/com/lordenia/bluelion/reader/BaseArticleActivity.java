/*
 * Base screen for showing one article in a WebView. onCreate sets up shared config, connectivity
 * and a gesture detector. setupWebView wires the page, touch gestures and text size. A subclass of
 * AbstractRetriveContentRemoteTask fetches the article JSON off the main thread, renders it
 * through a Mustache template and loads the HTML. Gestures and menu items route into showMenu,
 * hideMenu, the comments list, text settings, sharing and favourites, and subclasses supply the
 * last three. Several fields are static and shared by every instance, so mConnMgr, config and
 * mWebClient must be assigned before the static helpers that read them run, and mProgress must be
 * set before any task starts.
 */
package com.lordenia.bluelion.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.util.ParseUtil;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.util.TextSettings;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.activity.article.WebViewImageActivity;
import com.lordenia.bluelion.reading.activity.news.NewsDetailActivity;
import com.lordenia.bluelion.reading.activity.xihudushu.ReportActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the comments screen, the share and favourite actions, and the web client
 * stored in mWebClient.
 */
public abstract class BaseArticleActivity extends SherlockFragmentActivity implements ReaderHubAdapter{

	protected static final String TAG = "BaseArticleActivity";
	protected ImageDownloader downloader = null;
	private PopupWindow textSettingPopup = null;
	protected  WebView mWebView ;
	protected static ProgressBar mProgress;
	protected static Config config;
	protected  static BluelionReading api ;
	private static ConnectivityManager mConnMgr;
	protected int screenWidth;
	protected int screenHeight;
	protected Animation mFadeOutToBottem;
	protected Animation mFadeInFromBottom;
	/**
	 * Replaced with a new instance every time the text button is pressed; an earlier instance is
	 * never reused.
	 */
	protected static TextSettings textSettings = null;
	protected View mCommentBar;
	/**
	 * Shared by every article screen. setupWebView installs whatever client is stored here at that
	 * moment, so a subclass must assign it before calling setupWebView.
	 */
	protected static ArticleWebClient mWebClient = null;	
	/**
	 * Created in onCreate. The web view's touch listener returns false while this is null, leaving
	 * the touch to the WebView.
	 */
	protected GestureDetector mGestureDetector;
	
	public BaseArticleActivity(){
	    	this.api = BluelionReadingImpl.getBluelionReadingInstance();
	}

	/**
	 * Delegates to the no-argument constructor; both arguments are ignored.
	 */
	public BaseArticleActivity(Context context, AttributeSet attrSet){
		this();
	}
	 
	/**
	 * Decides which links the article page may open itself. Subclasses supply the image list that
	 * is handed to the image viewer.
	 */
	public static abstract class ArticleWebClient extends WebViewClient {
		Activity activity;
		Handler handler;
		
		/**
		 * Returns src/desc pairs for the article images. The list travels as an Intent extra,
		 * which is why both members of each pair are Serializable.
		 */
		protected abstract ArrayList<BluelionPair<String, String>> fetchImages();
		    
		public ArticleWebClient(Activity activity, Handler handler){
			this.activity = activity;
			this.handler=handler;
		}
		
		/**
		 * The checks run in order, so a URL that matches the image host check goes to the image
		 * viewer even if it also contains "/api/v2/". Only "/api/v2/" URLs return false, which
		 * lets the WebView load them inside the page. Every other link is handed to another
		 * activity and the WebView loads nothing.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("TRACE", url);

			// Image links open WebViewImageActivity with the tapped URL and all the article
			// images, so the viewer can page between them.
			if (url.contains("upaiyun.com")) {
				Intent intent = new Intent(activity, WebViewImageActivity.class);
				intent.putExtra("imageUrl", url);
				intent.putExtra("imgs", fetchImages());
				activity.startActivity(intent);
			}else if (url.contains("youku") || url.contains("m3u8")) {
				final Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				intent.putExtra("url", url);
				activity.startActivity(intent);
			} else if (url.contains("/api/v2/")) {
				return false;
			} else {
				// Any other link opens outside the app through ACTION_VIEW.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			
			return true;
		}
		
		/**
		 * Sends message what=100 to the handler when the page finishes; nothing is sent when no
		 * handler was given.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if(handler != null)
				handler.sendEmptyMessage(100);
		}
		
	}
	
	/**
	 * Two-value holder that is itself Serializable. The bounds on F and S keep every pair, and an
	 * ArrayList of pairs, serializable for Intent extras.
	 */
	public static class BluelionPair<F extends Serializable, S extends Serializable> implements Serializable{
		
		private static final long serialVersionUID = 8776072736948582802L;

		private F first; // first member of pair
		private S second; // second member of pair
		 
		public BluelionPair(){
			
		}
		
	    public BluelionPair(F first, S second) {
	        this.first = first;
	        this.second =second;
	    }
	  
	    public F getFirst() {
	        return first;
	    }
	 
	    public void setFirst(F first) {
	        this.first = first;
	    }
	 
	    public S getSecond() {
	        return second;
	    }
	 
	    public void setSecond(S second) {
	        this.second = second;
	    }
	}
	
	protected abstract void showCommentsList();
	
	/**
	 * Hides both the up arrow and the home icon, so the android.R.id.home case is only reachable
	 * if a subclass re-enables them.
	 */
	protected void configActionBar(){
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);		
	}
	
	/**
	 * Reads the static mConnMgr, so it can only be called after some instance's onCreate has run.
	 * A network that is still connecting counts as available.
	 */
	protected static boolean hasNetwork() {
		return mConnMgr.getActiveNetworkInfo() != null
                && mConnMgr.getActiveNetworkInfo().isConnectedOrConnecting();
    }
	
	/**
	 * Window features must be requested before the content view is set, so this must run before
	 * setContentView. Passing false changes nothing.
	 */
	protected void toggleFullScreenWindow(boolean fullScreen){
		if(fullScreen){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.downloader = new ImageDownloader(this);
        this.config = Config.getInstance();
        this.mConnMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        configAnimation();
        // Vertical drags toggle the menu. A rightward horizontal fling closes the article, and a
        // leftward one opens the comments.
        mGestureDetector  = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

        	public boolean onSingleTapUp(MotionEvent e) {
        		showMenu();
        		return super.onSingleTapUp(e);
        	};
        	
        	// e1 is the down event and e2 the current one. With e1 at y=500 and e2 at y=650 the
        	// difference is -150, which is at most -120, so a downward drag of 120px or more shows
        	// the menu. An upward drag of 120px or more hides it, and shorter drags do nothing.
        	// onScroll fires repeatedly during one drag, which showMenu and hideMenu tolerate by
        	// checking isShowing first.
        	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        		if(e1.getRawY() - e2.getRawY() <= -120){
        			showMenu();	
        		}else if(e1.getRawY() - e2.getRawY() >= 120){
        			hideMenu();
        		}
        	
        		return super.onScroll(e1, e2, distanceX, distanceY);
        	};
        	
        	// A fling from x=100 to x=250 gives -150. With less than 100px of vertical drift, that
        	// finishes the activity with the slide-out animation. The mirror-image leftward fling
        	// opens the comments. Returning false leaves the event unconsumed.
        	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
        		if(e1.getRawX() - e2.getRawX() <= -100  && Math.abs(e1.getRawY() - e2.getRawY()) < 100){
        			finish();
        			Util.playActivityAnimation(BaseArticleActivity.this,R.anim.in_scale_large,R.anim.out_to_right);
        		}else if(e1.getRawX() - e2.getRawX() >= 100 && Math.abs(e1.getRawY() - e2.getRawY()) < 100){
        			onCommentBtnClicked(mWebView);
        		}
        		return false;
        };
		});
    }
	
    /**
     * Comments need the network. Without it only a toast is shown and the transition animation is
     * skipped.
     */
    public void onCommentBtnClicked(View view){
    	if(hasNetwork()){
    		showCommentsList();
    		Util.playActivityAnimation(this,R.anim.in_from_right,R.anim.out_scale_small);
    	}else{
    		Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
    	}
    }
    
    private void configAnimation(){
    	mFadeOutToBottem = AnimationUtils.loadAnimation(this,R.anim.push_up_out);
    	mFadeInFromBottom = AnimationUtils.loadAnimation(this,R.anim.push_up_in);
    }
 
    /**
     * Only acts while the action bar is hidden, so repeated calls do nothing extra. The comment
     * bar, when present, is shown together with the action bar.
     */
    protected void showMenu(){
    	if(!getSupportActionBar().isShowing()){
    		if(mCommentBar != null){
    			mCommentBar.setVisibility(View.VISIBLE);
    			getSupportActionBar().show();
    		}else{
    			getSupportActionBar().show();
    		}
    	}
    }
    
    /**
     * Mirror of showMenu: only acts while the action bar is showing, and the comment bar gets the
     * fade-out animation as it is hidden.
     */
    protected void hideMenu(){
    	if(getSupportActionBar().isShowing()){
    		if(mCommentBar != null){
    			mCommentBar.setVisibility(View.GONE);
    			mCommentBar.setAnimation(mFadeOutToBottem);
    			getSupportActionBar().hide();
    		}else{
    			getSupportActionBar().hide();
    		}
    	}
    }
    
    /**
     * Updates both the native comment button and the page. For a count of 5, the button shows "5"
     * followed by the comments string and the page runs setCommentCount(5). The button must exist
     * in the given activity's layout.
     */
    protected void setCommnetCount(Activity activity,long commentsCount){
    	TextView btn = (TextView) activity.findViewById(R.id.btn_comment);
    	btn.setText(""+commentsCount+activity.getText(R.string.comments));
    	if(mWebView != null)
    		mWebView.loadUrl("javascript:setCommentCount("+commentsCount+");");
    }
 
    /**
     * JavaScript is enabled so the page's own scripts and the setCommentCount call can run.
     * Plugins are turned on, and setPluginState is only called on API level 8 and up.
     */
    @SuppressLint("SetJavaScriptEnabled") 
    @TargetApi(Build.VERSION_CODES.FROYO)
	protected void setupWebView(WebView webView) {
    	webView.setWebChromeClient(new WebChromeClient());
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	webView.getSettings().setPluginsEnabled(true);
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    	webView.getSettings().setUserAgentString("Android");
    	// Installs the shared static client, which must already be assigned.
    	webView.setWebViewClient(mWebClient);

    	setWebViewTextSize(Config.getInstance().getArticleTextSize(),webView);
    	
    	// Every touch goes to the gesture detector first, and the detector's result decides
    	// whether the WebView still receives it.
    	webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
            public boolean onTouch(View v, MotionEvent event) {
                    return mGestureDetector != null ? mGestureDetector.onTouchEvent(event) : false;
            }
		});

    }


    /**
     * Index 0 maps to SMALLER and 1 to NORMAL. Any other value, including 2 or a negative one,
     * maps to LARGER.
     */
    protected static void setWebViewTextSize(int currentTextSizeIndex,WebView webView){
    	if(currentTextSizeIndex == 0){
    		webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
    	}else if(currentTextSizeIndex ==1){
    		webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
    	}else{
    		webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
    	}
    }

    /**
     * Fetches one article in the background and renders it into webView. A subclass calls init
     * with a template asset and assigns webView before execute. onPreExecute shows the progress
     * bar, doInBackground produces the HTML or null, and onPostExecute loads the page, reports
     * errors and hides the progress bar.
     */
    public abstract static class AbstractRetriveContentRemoteTask extends AsyncTask<Long, Void, String> {

        protected Template template;
        protected Long id;
        /**
         * Stays 0 unless authentication fails, in which case it holds 401 for
         * Util.handleApiErrorCode.
         */
        protected int errorCode;
        protected WebView webView;
        protected Activity ctx;
        protected ArticleType articleType;
        protected String errorMsg;
        /**
         * Filled by buildImageList with every image as a src/desc pair. It is left untouched when
         * the article has no images.
         */
        protected ArrayList<BluelionPair<String, String>> articleImages;
        /**
         * Never assigned in this class. Subclasses set it, and it becomes source_name in the
         * template data.
         */
        protected String feedName;
      
        public AbstractRetriveContentRemoteTask(Activity activity, ArticleType articleType, Long id) {
            this.ctx = activity;
            this.articleType = articleType;
            this.id = id;
        }
        
        /**
         * Runs JSON parsing, then preProcess, then templating, so preProcess can alter the JSON
         * before the template data is read from it. Any caught failure returns null, which
         * onPostExecute treats as a failed fetch. errorMsg is only overwritten when the API
         * exception carries a message.
         */
        @Override
        protected String doInBackground(Long... params) {
           
            try {
            	JSONObject json =  new JSONObject(getRemoteJson());
                preProcess(json);
                Object data = buildTemplateData(json);
                return template.execute(data);
            } catch(BluelionApiException e){      	
            
				if (e.getErrorMsg()!=null) {
					this.errorMsg = e.getErrorMsg();	
				}
				Log.e(TAG, "failed to retrieve news content", e);
            } catch (BluelionAuthenticationException e) {
            	this.errorCode = HttpStatus.SC_UNAUTHORIZED;
            	Log.e(TAG, "Fail to open " + params[0], e);
            }catch(JSONException e){
            	Log.e(TAG, "failed to retrieve news content", e);
            }
            return null;
        }

        protected abstract String getRemoteJson()throws BluelionApiException, BluelionAuthenticationException;
        protected abstract void preProcess(JSONObject json)throws JSONException; 
        protected abstract boolean videoExists();     
        
        /**
         * Reads the template asset into memory and compiles it with HTML escaping off, so values
         * written by the template appear raw. Fields that must stay plain text are escaped in
         * buildTemplateData instead. On IOException only a log line is written and template keeps
         * its previous value.
         */
        protected void init(String location) {
            try {
            	
                AssetManager assets = ctx.getResources().getAssets();
                InputStream stream = assets.open(location);
                byte[] buf = new byte[stream.available()];
                stream.read(buf);
                stream.close();
                this.template = Mustache.compiler().escapeHTML(false).compile(new String(buf));
            } catch (IOException e) {
                Log.e(TAG, "cannot build template: " + e.getMessage());
            }
        }
		
        /**
         * A null result still goes through getArticleContent and is loaded after the toast, so the
         * subclass decides what page to show on failure. The base URL switches when videoExists()
         * is true. errorCode is passed on even when it is 0.
         */
        @Override
        protected void onPostExecute(String content) {
        	
        	//If the detail fetch fail,display error toast.
           if(content == null){
        	   Toast.makeText(ctx, R.string.error_retrieve_article_content_fail, Toast.LENGTH_SHORT).show();
           }
           if(videoExists()){
         	  webView.loadDataWithBaseURL("m.youku.com", getArticleContent(content), "text/html", "UTF-8", null);	
           }else{
         	  webView.loadDataWithBaseURL("mobile.lanshizi.com", getArticleContent(content), "text/html", "UTF-8", null);
           }
           postProcess();
           
           Util.handleApiErrorCode(ctx,this.errorCode);
           toggleProgress(false);
        }

        abstract protected String getArticleContent(String result);
        
        abstract protected void postProcess();
        
        @Override
    	protected void onPreExecute() {
    		toggleProgress(true);
    	}
        
        /**
         * The anonymous object's field names are the names the Mustache template looks up. Title,
         * author names, source name, comment count and book title are HTML-escaped, while content
         * is inserted raw. A missing author_names or book_title becomes an empty string, a missing
         * comment count becomes "0", and isNews is true for both NEWS and TWEET.
         */
        protected Object buildTemplateData(JSONObject json) {
        		final JSONObject jsonObject  = json;
                return new Object() {
                    String title = encodeText(ParseUtil.getRawString("title",jsonObject));
                    String content = ParseUtil.getRawString("content",jsonObject);
                    String meta = Util.getSmartDate(ParseUtil.getDate("published_date",jsonObject,"yyyy-MM-dd'T'HH:mm:ss"));
                    String video = buildVideoHTML(jsonObject);
                    List<Object> images = buildImageList(jsonObject);
                    Boolean multipleImages = hasMultipleImages(jsonObject);
                    Boolean isNews = articleType == ArticleType.NEWS || ArticleType.TWEET == articleType;
                    Boolean isArticle = articleType == ArticleType.ARTICLE;
                    Boolean isRssFeed = articleType == ArticleType.RSS_NEWS;
                    String author_names =  ParseUtil.getRawString("author_names", jsonObject) == null ? "" : encodeText(ParseUtil.getRawString("author_names", jsonObject));
                    String source_name = encodeText(feedName);
                    String comments_count = encodeText(getCommentCount(jsonObject));
                    String book_title = ParseUtil.getRawString("book_title",jsonObject) ==  null ? "" : String.format(ctx.getString(R.string.from_book),encodeText(ParseUtil.getRawString("book_title",jsonObject)));
                };
        }

        /**
         * A null input passes through as null rather than becoming an empty string.
         */
        private static String encodeText(String text) {
            return text == null ? null : TextUtils.htmlEncode(text);
        }


		private String getCommentCount(JSONObject json) {
			String count = ParseUtil.getRawString("comments_count",json);
			if(count == null)
				count = "0";
			return count;
		}
        
        /**
         * Returns at most one entry for the template: the first image, with its src, height and
         * width as strings. articleImages gets every image, with a missing desc replaced by "".
         * With three images, the list has size 1 and articleImages has size 3. A missing key in
         * the first image logs the error and yields an empty list without touching articleImages.
         */
        protected  List<Object> buildImageList(JSONObject json){
        	 List<Object> imageList = new ArrayList<Object>();
	         try {
	        	 if (json.has("imgs")) {
	        		 JSONArray json_array = json.getJSONArray("imgs");
				    	if(json_array.length() > 0){
	       					final JSONObject jsonObject = (JSONObject) json_array.get(0);
	       					imageList.add(new Object() {
		       					String src = jsonObject.getString("src");
		       					String height = String.valueOf(jsonObject.getInt("height"));
		       					String width = String.valueOf(jsonObject.getInt("width"));
		       				});
	       					
	       					int length = json_array.length();
	       					this.articleImages = new ArrayList<BluelionPair<String,String>>();
	       					for(int i = 0 ;i < length;i++){
	       						JSONObject img =  json_array.getJSONObject(i);
	       						String src = ParseUtil.getRawString("src",img);
	       						String desc = ParseUtil.getRawString("desc",img) ==  null ? "" : ParseUtil.getRawString("desc",img);
	    		        		this.articleImages.add(new BluelionPair<String, String>(src,desc));
	       					}
				    	}
	        	 }
	         } catch (JSONException e) {
					Log.e(TAG, "fail to parse the images", e);
	         }
				
			return imageList;
        }
        
        /**
         * True only when "imgs" has two or more entries. A parse error is logged and reported as
         * false.
         */
        public boolean hasMultipleImages(JSONObject json){
        	try {
	        	 if (json.has("imgs")) {
	        		 JSONArray json_array = json.getJSONArray("imgs");
				    	if(json_array.length() > 1){
				    		return true;
				    	}
	        	 }
	        } catch (JSONException e) {
					Log.e(TAG, "fail to parse the images", e);
	        }
	        
         return false;
        }
        
        /**
         * Returns an empty player container when videoExists() is true and null otherwise, so the
         * template can test the field.
         */
        private String buildVideoHTML(JSONObject json){
        	String video = null;
			if(videoExists()){
	         	  video = "<div style='margin: 0 auto;width:240px;height:160px;'><div id='player'></div></div>";	
	         }
			return video;
        }
    }

    public enum ArticleType {
        NEWS,
        ARTICLE,
        RSS_NEWS,
        TWEET
    }

    /**
     * Reads the static mProgress, which must be set before any task's onPreExecute or
     * onPostExecute runs.
     */
    protected static void toggleProgress(boolean showProgress) {
        if (showProgress) {
            BaseArticleActivity.mProgress.setVisibility(View.VISIBLE);
        } else {
        	BaseArticleActivity.mProgress.setVisibility(View.GONE);
        }
    }
    
    /*
     * Enable text settings
     */
    public void onTextButtonClicked(MenuItem item) {
        // The callback reapplies whatever size index config holds at the moment TextSettings calls
        // it.
        textSettings = new TextSettings(this, mWebView, new TextSettings.SetTextSizeCallback() {
            @Override
            public void setTextSize() {
                setWebViewTextSize(config.getArticleTextSize(), mWebView);
            }
        }, true);
        textSettings.show();
    }
    
    private void dismissPopupWindows() {
        if (textSettingPopup != null && textSettingPopup.isShowing()) {
            textSettingPopup.dismiss();
        }
    }

    
    public abstract void onShareButtonClicked(MenuItem item);

    /** Shares an article as text: its title as the subject, its summary between share_prefix and share_from. */
    protected void share(String title, String summary) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_prefix) + summary + getString(R.string.share_from));
        startActivity(share);
    }
    
    public abstract void onFavouriteButtonClicked(MenuItem item);
    
    /**
     * The report case casts this activity to NewsDetailActivity and passes its news id to
     * ReportActivity. It then registers and opens the web view's context menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
    	 switch (item.getItemId()) {
    	 case android.R.id.home:
             finish();
             Util.playActivityAnimation(BaseArticleActivity.this,R.anim.in_scale_large,R.anim.out_to_right);
             return true;
         case R.id.menu_item_share:
        	 onShareButtonClicked(item);
        	 return true;
         case R.id.menu_item_fav:
        	 onFavouriteButtonClicked(item);
        	 return true;
         case R.id.menu_item_txt_setting:
        	 onTextButtonClicked(item);
        	 return true;
         case R.id.report:
 			final Intent intent = new Intent(BaseArticleActivity.this, ReportActivity.class);
 			intent.putExtra("newsItemId", ((NewsDetailActivity) BaseArticleActivity.this)
 					.getmNews().id);
 			startActivity(intent);
 			registerForContextMenu(mWebView);
 			openContextMenu(mWebView);
 			return true;
         default:
             return super.onOptionsItemSelected(item);
	} 
    }
    
    /**
     * Dismisses an open text-setting popup when the configuration changes, such as on rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        dismissPopupWindows();
    }
    
    /**
     * The exit animation is applied after super handles the back press, matching the swipe and
     * home paths.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	Util.playActivityAnimation(this, R.anim.in_scale_large, R.anim.out_to_right);
    }
	
}
