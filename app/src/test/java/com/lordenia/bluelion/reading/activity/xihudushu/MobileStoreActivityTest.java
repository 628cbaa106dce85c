/*
 * Checks the mobile store tab of TabbedMainActivity in two states. Online, it loads the store page
 * and hands download links to an ACTION_VIEW intent. Offline, it loads a bundled error page whose
 * reload button retries the store. storeTab opens the tab through TabbedMainTest and returns its
 * WebView, which both tests inspect through Robolectric's WebView shadow.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lordenia.bluelion.reading.TabbedMainActivity;
import com.lordenia.bluelion.reading.TabbedMainTest;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;


@RunWith(RobolectricTestRunner.class)
public class MobileStoreActivityTest {

	/**
	 * The page the tab is expected to load while a network is active.
	 */
	private static final String STORE = "http://wap.cmread.com/r/p/xhbook.jsp?vt=3&cm=YOUR_CHANNEL_ID";
	/**
	 * The bundled asset expected in place of STORE when no network is active.
	 */
	private static final String OFFLINE = "file:///android_asset/about/wrong.html";

	private static WebView storeTab() {
		TabbedMainActivity main = Robolectric.setupActivity(TabbedMainActivity.class);
		return (WebView) TabbedMainTest.startTab(main, "mobile_books_store").findViewById(R.id.store_web);
	}

	@Test
	public void storePageWithDownloadsHandedToTheBrowser() {
		WebView web = storeTab();
		assertEquals(STORE, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning false lets the WebView load an ordinary store page itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://wap.cmread.com/r/p/book.jsp?bid=1"));
		String download = "http://wap.cmread.com/iread/download;jsessionid=A1B2?bid=1&version=2";
		// The client claims a download link and starts an ACTION_VIEW intent for the same URL from
		// the application context.
		assertTrue(client.shouldOverrideUrlLoading(web, download));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(download, browser.getDataString());
		// keys other than back keep their own meaning (volume, menu)
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// The WebView's context is the tab's MobileStoreActivity. Returning false leaves the
		// volume key to the system.
		assertFalse(((MobileStoreActivity) web.getContext()).onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volume));
	}

	/** As the WebView calls a page's script interface: only annotated methods, on its own bridge thread. */
	@Test
	public void offlinePageReloadsTheStoreThroughItsButton() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// Removing the active network before the tab opens makes it load OFFLINE.
		shadowOf(cm).setActiveNetworkInfo(null);
		WebView web = storeTab();
		ShadowWebView shadow = shadowOf(web);
		assertEquals(OFFLINE, shadow.getLastLoadedUrl());

		// wrong.html's button calls BluelionJSFrame.reload()
		Service.pressReload(shadow);
		// While still offline, reload only shows a toast and the offline page stays. Once the
		// network is restored, reload loads STORE.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_notgelivable_refresh), ShadowToast.getTextOfLatestToast());
		assertEquals(OFFLINE, shadow.getLastLoadedUrl());
		shadowOf(cm).setActiveNetworkInfo(network);
		Service.pressReload(shadow);
		assertEquals(STORE, shadow.getLastLoadedUrl());
	}
}
