/*
 * Embeds a mobile store site in a WebView with JavaScript and plugins enabled. The store URL is
 * loaded when a network is up, otherwise a bundled asset page. Download links matching one URL
 * pattern are handed to an external app through ACTION_VIEW. On API 17 and later a JavaScript
 * bridge named "BluelionJSFrame" lets the page request a reload, which re-checks the network on
 * the UI thread. The back key first walks the WebView history and only then needs two presses to
 * leave.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordenia.bluelion.reading.xihudushu.R;

/**
 * xihudushu Mobile Store embedded web view.
 */
public class MobileStoreActivity extends SherlockFragmentActivity {

    private static final String TAG = "BookStoreActivity";

    private static final String MOBILE_URL = "http://wap.cmread.com/r/p/xhbook.jsp?vt=3&cm=YOUR_CHANNEL_ID";

    /**
     * Bundled asset page shown whenever no network is available.
     */
    private static final String DEFAULT_PAGE = "file:///android_asset/about/wrong.html";

    /**
     * Counts back presses made while the WebView has no history; any other key resets it to 0.
     */
    private int backKeyCount;

    private WebView mWebView = null;

    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_store);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mWebView = (WebView) findViewById(R.id.store_web);

        setupWebView();

        if (hasNetwork()) {
            mWebView.loadUrl(MOBILE_URL);
        } else {
            mWebView.loadUrl(DEFAULT_PAGE);
        }

        // from Android 4.2 on, a page reaches only the @JavascriptInterface methods
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            JsResload jsResload = new JsResload();
            mWebView.addJavascriptInterface(jsResload, "BluelionJSFrame");
        }
    }

    private void setupWebView() {
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setPluginsEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Every request sends the fixed user agent "Android" instead of the WebView default.
        mWebView.getSettings().setUserAgentString("Android");

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean retVal;
                // hand book downloads over to an external app
                if (url.matches("http://wap.cmread.com/iread/download;jsessionid=.*?version=.+")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    retVal = true;
                } else {
                    // Every other URL gets the default WebViewClient behaviour, and the WebView
                    // loads it in place.
                    retVal = super.shouldOverrideUrlLoading(view, url);
                }
                return retVal;
            }
        });
    }

    protected boolean hasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);

        // No active network info counts as offline; otherwise connecting counts as online.
        return connectivityManager.getActiveNetworkInfo() == null ? false : connectivityManager
                .getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Same choice as onCreate, but the offline case also shows a toast.
     */
    private void reloadWebView() {
        if (hasNetwork()) {
            mWebView.loadUrl(MOBILE_URL);
        } else {
            Toast.makeText(this, getString(R.string.network_notgelivable_refresh),
                    Toast.LENGTH_SHORT).show();
            mWebView.loadUrl(DEFAULT_PAGE);
        }
    }

    /**
     * Any id other than backword or forward reloads the current page.
     */
    public void optionMenuClicked(int clickBtnId) {
        switch (clickBtnId) {
            case R.id.backword:
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
                break;
            case R.id.forward:
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                }
                break;
            default:
                mWebView.reload();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;

        // Example: with no history, the first back press raises the count to 1 and only shows the
        // quit toast. The second raises it to 2 and passes to the default handling. Presses that
        // go back in history leave the count alone.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                backKeyCount++;
                if (backKeyCount < 2) {
                    Toast.makeText(getApplicationContext(), R.string.alert_really_quit,
                            Toast.LENGTH_SHORT).show();
                    returnValue = true;
                } else {
                    returnValue = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            backKeyCount = 0;
            returnValue = super.onKeyDown(keyCode, event);
        }
        return returnValue;
    }

    /**
     * 提供js调用的接口类.
     */
    private final class JsResload {

        /**
         * reload the webpage by javascript.
         */
        @JavascriptInterface
        public void reload() {
            Log.d(TAG, "call reload from javascript!");
            // JavascriptInterface methods run off the UI thread, and WebView calls must be made on
            // it, so the reload is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadWebView();
                }
            });
        }

    }

}
