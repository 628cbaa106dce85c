/*
 * Shows one RSS news item in a WebView, driven by the map passed in the intent under "news", which
 * the activity keeps in a static field. Content comes from that map when it already holds
 * "content". Otherwise it is fetched from the API when a network is up, or read from local SQLite
 * when it is not. Both fetch paths write "content" and "images" back into the same map, and the
 * remote path then persists them. The map's "comments_count" entry feeds the comment bar and is
 * updated from the results of the comment screens.
 */
package com.lordenia.bluelion.reading.activity.rss;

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
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Constants;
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

public class RSSNewsDetailActivity extends BaseArticleActivity {

    /**
     * Static, so every instance of this activity shares it; each onCreate replaces it with the
     * intent's map, and the nested tasks mutate that same object.
     */
    private static Map<String, Object> mRssNews;

    /**
     * number of comments.
     */
    private long mCommentsCount = 0;
    /**
     * Starts at 1 and is set to 0 in onPause, so onResume plays the enter animation only on the
     * first resume after creation, not when returning from another screen.
     */
    private int state = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_BluelionReading);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_feed_article_view);

        mWebView = (WebView) findViewById(R.id.webview);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        configActionBar();
        // Must be assigned before init(), which reads "id", "comments_count" and "content" from
        // it.
        mRssNews = (Map<String, Object>) getIntent().getSerializableExtra("news");
        init();
    }

    private void init() {
        // fetchImages reads "images" from the map each time it is called, so it sees whatever list
        // the local or remote task has stored by then.
        mWebClient = new ArticleWebClient(this, null) {

            @Override
            protected ArrayList<BluelionPair<String, String>> fetchImages() {
                return (ArrayList<BluelionPair<String, String>>) mRssNews.get("images");
            }
        };

        setupWebView(mWebView);
        mCommentBar = findViewById(R.id.article_view_footer);
        // The count goes through toString() first, so an Integer, Long or numeric String entry all
        // parse; a non-numeric value throws NumberFormatException.
        setCommnetCount(this, Long.valueOf(mRssNews.get("comments_count").toString()));
        // Cached HTML wins; otherwise the remote fetch is preferred and the local database is only
        // the offline fallback.
        if (mRssNews != null && mRssNews.get("content") != null) {
            // Same base URL and encoding as RetrieveNewsContentLocalTask, so cached and locally
            // loaded HTML render alike.
            mWebView
                    .loadDataWithBaseURL("mobile.reader.example", mRssNews.get("content").toString(),
                            "text/html", "UTF-8", null);
        } else if (hasNetwork()) {
            new RetriveNewsContentRemoteTask(mWebView, mRssNews, "templates/news.html", this)
                    .execute();
        } else {
            new RetrieveNewsContentLocalTask(this, mWebView, mRssNews).execute();
        }
        recordEvent();
    }

    private void recordEvent() {
        if (Config.getInstance().getUser() != null) {
            // set rss news as read
            new SetReadFlg(Long.valueOf(mRssNews.get("id").toString())).execute(true);
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("rss_news_id", mRssNews.get("id"));
            data.put("timestamp", new Date());
            UserActionTracker.onEvent("rss_news_read.custom", data);
        }
    }

    /**
     * Opens the add-comment screen for a result, so a posted comment comes back through
     * onActivityResult; without a network it only shows a toast.
     */
    public void onCommentClicked(View view) {
        if (hasNetwork()) {
            Map<String, Object> rssNews = mRssNews;
            Intent i = new Intent(getBaseContext(), AddCommentActivity.class);
            i.putExtra("articleId", Long.valueOf(rssNews.get("id").toString()));
            i.putExtra("type", ArticleType.RSS_NEWS.ordinal());
            startActivityForResult(i, Constants.REQ_ADD_COMMENT_FROM_RSS_NEWS);
            Util.playActivityAnimation(this, R.anim.in_from_bottom, R.anim.out_scale_small);
        } else {
            Toast.makeText(this, R.string.network_required, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void showCommentsList() {
        Map<String, Object> rss = mRssNews;
        Intent i = new Intent(getBaseContext(), CommentsListActivity.class);
        // The id is parsed from its string form, as elsewhere in this class.
        i.putExtra("articleId", Long.valueOf(rss.get("id").toString()));
        // CommentsListActivity reads an int.
        i.putExtra("commentCount", Integer.valueOf(rss.get("comments_count").toString()));
        i.putExtra("type", ArticleType.RSS_NEWS.ordinal());
        startActivityForResult(i, Constants.REQ_GOTO_COMMENT_LIST_FROM_RSS_NEWS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Map<String, Object> news = mRssNews;
        switch (requestCode) {
            // Result of the add-comment screen; any result other than cancelled counts as one new
            // comment, e.g. a stored 4 becomes 5 and is written back as an Integer.
            case 3005:
                // the add-comment screen left without posting has added nothing
                if (resultCode == RESULT_CANCELED) {
                    break;
                }
                int count = Integer.valueOf(news.get("comments_count").toString());
                news.put("comments_count", ++count);
                setCommnetCount(this, count);
                break;
            case 3006:
                // The comments list returns the current count as its result code, e.g. a result of
                // 7 sets both the map entry and the bar to 7.
                news.put("comments_count", resultCode);
                setCommnetCount(this, resultCode);
        }

    }

    /*
     * (non-Javadoc)
     * @see
     * com.lordenia.bluelion.reader.BaseArticleActivity#onCreateOptionsMenu(com.actionbarsherlock.view
     * .Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getSupportMenuInflater().inflate(R.menu.news_view_action, menu);
        // A spam report is for news items only.
        menu.removeItem(R.id.report);
        return true;
    }

    /**
     * Left empty, so the favourite action does nothing on this screen.
     */
    @Override
    public void onFavouriteButtonClicked(MenuItem item) {
    }

    @Override
    public void onShareButtonClicked(MenuItem item) {
        share((String) mRssNews.get("title"), (String) mRssNews.get("summary"));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (state != 0) {
            Util.playActivityAnimation(this, R.anim.in_from_right, R.anim.out_scale_small);
        }
        state = 1;

        MobclickAgent.onResume(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        state = 0;
        MobclickAgent.onPause(this);
    }

    /**
     * Offline path: loads images and HTML for the item's id from SQLite and shows them.
     */
    private static class RetrieveNewsContentLocalTask extends AsyncTask<Void, Void, String> {

        private WebView webView;
        private Map<String, Object> news;
        private long newsId;
        private Activity activity;

        public RetrieveNewsContentLocalTask(Activity activity, WebView webView,
                Map<String, Object> news) {
            this.webView = webView;
            this.news = news;
            // The id is parsed once here so the background method need not read the map for it.
            this.newsId = Long.valueOf(news.get("id").toString());
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            toggleProgress(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            SQLitePersistenceServiceImpl persitenceService = SQLitePersistenceServiceImpl
                    .getInstance();
            String html = null;
            // A PersistenceException leaves html null, which onPostExecute reports as no content;
            // images may already have been stored in the map by then.
            try {
                news.put("images", persitenceService.getArticleImages(ArticleType.RSS_NEWS, newsId));
                html = persitenceService.getRSSNewsContent(newsId);
            } catch (PersistenceException e) {
            }
            return html;
        }

        @Override
        protected void onPostExecute(String result) {

            // Null, empty or whitespace-only content shows the no-content toast instead of loading
            // the page.
            if (result == null || result.trim().length() == 0) {
                Toast.makeText(activity, R.string.article_no_content, Toast.LENGTH_SHORT).show();
            } else {
                // Caching the HTML in the map lets a later init() on the same map load it
                // directly.
                news.put("content", result);
                webView.loadDataWithBaseURL("mobile.reader.example", result,
                        "text/html", "UTF-8", null);
            }
            toggleProgress(false);
        }

    }

    /**
     * Online path: supplies the RSS-specific hooks of AbstractRetriveContentRemoteTask for this
     * item's id and source name.
     */
    private static class RetriveNewsContentRemoteTask extends AbstractRetriveContentRemoteTask {

        private Map<String, Object> news;

        public RetriveNewsContentRemoteTask(WebView webView, Map<String, Object> news,
                String templateLocation, Activity activity) {
            super(activity, ArticleType.RSS_NEWS, Long.valueOf(news.get("id").toString()));
            this.webView = webView;
            this.news = news;
            // webView and feedName are assigned before init(templateLocation) is called.
            this.feedName = news.get("source").toString();
            init(templateLocation);
        }

        @Override
        protected void onPreExecute() {
            toggleProgress(true);
        }

        @Override
        protected String getRemoteJson() throws BluelionApiException,
                BluelionAuthenticationException {
            return api.getRSSNewsRawContent(Long.valueOf(news.get("id").toString()));
        }

        @Override
        protected void preProcess(JSONObject json) throws JSONException {

        }

        @Override
        protected String getArticleContent(String json) {
            // The raw API string is cached in the map and returned unchanged as the article
            // content.
            news.put("content", json);
            return json;
        }

        @Override
        protected boolean videoExists() {
            return false;
        }

        /**
         * Hides the progress bar, stores the images collected by the base task, then saves the map
         * and images to SQLite in the background.
         */
        @Override
        protected void postProcess() {
            toggleProgress(false);
            news.put("images", articleImages);
            new PersistArticleContentTask().execute(news);
        }

    }

    /**
     * Writes the map's content and its "images" list to the database; a PersistenceException is
     * only logged.
     */
    private static class PersistArticleContentTask
            extends AsyncTask<Map<String, Object>, Void, Void> {

        @Override
        protected Void doInBackground(Map<String, Object>... params) {
            try {
                SQLitePersistenceServiceImpl.getInstance().updateRSSNews(params[0],
                        (ArrayList<BluelionPair<String, String>>) params[0].get("images"));
            } catch (PersistenceException e) {
                Log.e(TAG, "Fail to retrieve article", e);
            }
            return null;
        }
    }

    /**
     * Inner, not static: it is created from the activity instance in recordEvent.
     */
    private class SetReadFlg extends AsyncTask<Boolean, Void, Void> {
        private long id;

        public SetReadFlg(long id) {
            this.id = id;
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            Boolean readFlg = params[0];
            SQLitePersistenceServiceImpl.getInstance().setRSSNewsReadFlg(this.id, readFlg);
            return null;
        }
    }

}
