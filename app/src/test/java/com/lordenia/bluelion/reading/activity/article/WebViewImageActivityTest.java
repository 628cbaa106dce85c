/*
 * Robolectric checks of WebViewImageActivity against a local ReadingServer that is started and
 * logged into before each test and stopped after it. The first test finds an article through
 * BluelionReadingImpl's search and opens it in CategoryArticleActivity. It then taps the article's
 * image link, and in the image activity it checks captions, a pinch zoom, a swipe to the second
 * image and saving it through the content resolver. The second test opens the activity on single
 * image URLs that fail in different ways and waits for each to end in a toast or a drawable. The
 * last URL must load with no toast, and no partial file may remain. The private helpers build
 * synthetic touch sequences and read the pager's image views and image scale.
 */
package com.lordenia.bluelion.reading.activity.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.activity.categories.CategoryArticleActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewImageActivityTest {

	/**
	 * Set before and cleared after every test, so each test runs against its own server.
	 */
	private ReadingServer server;

	@Before
	public void startService() throws Exception {
		server = Service.start();
		Service.login();
	}

	@After
	public void stopService() {
		server.stop();
	}

	@Test
	public void imageLinkOpensTheImagesToSwipeZoomAndSave() throws Exception {
		// Takes the first search result; the server must return at least one article or get(0)
		// throws.
		CategoryArticle article = BluelionReadingImpl.getBluelionReadingInstance().searchArticles("企业", new Paging()).get(0);
		CategoryArticleActivity reader = Robolectric.buildActivity(CategoryArticleActivity.class, new Intent().putExtra("article", article)).setup().get();
		final WebView web = (WebView) reader.findViewById(R.id.webview);
		// The article loads asynchronously; the tap is only simulated once its body has been
		// handed to the WebView.
		Service.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// a tap on the article's image link
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://news-images-prod.b0.upaiyun.com/news/1.png"));
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(WebViewImageActivity.class.getName(), intent.getComponent().getClassName());

		WebViewImageActivity activity = Robolectric.buildActivity(WebViewImageActivity.class, intent).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.imagePager);
		TextView caption = (TextView) activity.findViewById(R.id.imgDesc);
		assertEquals("插图", caption.getText().toString());
		assertEquals(View.VISIBLE, caption.getVisibility());
		// Both pages must be attached and decoded; ViewPager keeps the neighbouring page attached
		// by default, so two children exist before any swipe.
		Service.waitFor(() -> pager.getChildCount() == 2 && image(pager, 0).getDrawable() != null && image(pager, 1).getDrawable() != null);

		// a pinch that spreads the fingers far zooms to the activity's maximum, three times the fitted size
		ImageView image = image(pager, 0);
		// MSCALE_X of the image matrix is the horizontal scale; read after layout, it is the
		// fitted scale.
		float fitted = scale(image);
		pinch(image);
		// The fingers spread from 200 to 900 px, a factor of 4.5, which is more than the maximum,
		// so the scale stops at three times fitted; 0.01 allows for float rounding.
		assertEquals(3 * fitted, scale(image), 0.01);

		// a swipe to the left shows the second image and its caption
		swipe(pager);
		// The page settles through scrolling run on the looper, so the current item is polled
		// rather than read at once.
		Service.waitFor(() -> pager.getCurrentItem() == 1);
		assertEquals("封面", caption.getText().toString());

		// save it to the gallery (the media provider's file for the first insert is caught here)
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), saved);
		RoboMenu menu = new RoboMenu(activity);
		// The options panel feature fills the menu as the framework would; item 0 is clicked as
		// the save action.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		((RoboMenuItem) menu.getItem(0)).click();
		assertEquals(activity.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
		ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
		// The name checked belongs to the image shown when saving, the second one, not the tapped
		// 1.png.
		assertEquals("101.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
		// A non-empty stream shows the image bytes were written to the URI the insert returned.
		assertTrue(saved.size() > 0);
	}

	@Test
	public void imagesTheHostLacksOrCutsShortLeaveLaterImagesLoading() throws Exception {
		String host = "http://news-images-prod.b0.upaiyun.com/news/";
		// The try block closes the socket at the end; its port makes up the third URL.
		try (ServerSocket cut = Service.cutShort()) {
			String[] urls = { host + "none1.png", host + "none2.png", "http://localhost:" + cut.getLocalPort() + "/cut.png", host + "1.png" };
			for (String url : urls) {
				// Cleared per URL so each wait ends on that URL's own toast, not on an earlier
				// one.
				ShadowToast.reset();
				WebViewImageActivity activity = Robolectric.buildActivity(WebViewImageActivity.class, new Intent().putExtra("imageUrl", url)).setup().get();
				final ViewPager pager = (ViewPager) activity.findViewById(R.id.imagePager);
				// Each load ends either in a toast or in the first page's drawable, whichever
				// comes first.
				Service.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || (pager.getChildCount() > 0 && image(pager, 0).getDrawable() != null));
			}
			// Only the last URL's outcome remains here: the reachable image must load with no
			// toast, so the earlier failures did not stop later loads.
			assertEquals(null, ShadowToast.getTextOfLatestToast());
		}
		// A download cut short must leave no file behind under its name.
		assertFalse(new File(Util.newsPicDir(RuntimeEnvironment.getApplication()) + "cut.png").exists());
	}

	/** The image view of a page (the fragment's view, in the frame the fragment manager puts it in). */
	private static ImageView image(ViewPager pager, int page) {
		return (ImageView) ((ViewGroup) pager.getChildAt(page)).getChildAt(0);
	}

	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// Index MSCALE_X of the nine matrix values is the x scale factor.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers on the view's centre line, spread from 200 to 900 pixels apart. */
	private static void pinch(View view) {
		// Centre of the view; the two fingers sit symmetrically either side of x on one horizontal
		// line.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		// Pointer index 1 shifted into the action's index bits marks the second finger's down and
		// up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Each row is action, pointer count and finger distance in px: one finger down, the second
		// joining at 200, spreading through 260 and 500 to 900, then release in reverse order.
		int[][] steps = { { MotionEvent.ACTION_DOWN, 1, 200 }, { MotionEvent.ACTION_POINTER_DOWN | second, 2, 200 }, { MotionEvent.ACTION_MOVE, 2, 260 },
				{ MotionEvent.ACTION_MOVE, 2, 500 }, { MotionEvent.ACTION_MOVE, 2, 900 }, { MotionEvent.ACTION_POINTER_UP | second, 2, 900 },
				{ MotionEvent.ACTION_UP, 1, 900 } };
		for (int i = 0; i < steps.length; i++) {
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			// Each finger sits half the distance from centre, so at 900 px they are 450 px either
			// side of x.
			coords[0].x = x - steps[i][2] / 2f;
			coords[1].x = x + steps[i][2] / 2f;
			coords[0].y = coords[1].y = y;
			// One down time with events 20 ms apart makes the seven steps a single gesture.
			MotionEvent event = MotionEvent.obtain(down, down + i * 20, steps[i][0], steps[i][1], props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
			view.dispatchTouchEvent(event);
			// Recycling returns the event to MotionEvent's pool once the view has handled it.
			event.recycle();
		}
	}

	private static void swipe(View view) {
		float y = view.getHeight() / 2f;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// Fractions of the width: from 0.8 to 0.2 is a leftward drag over 60% of the pager, enough
		// to turn to the next page.
		float[] xs = { 0.8f, 0.75f, 0.5f, 0.2f, 0.2f };
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			// Steps are 10 ms apart, making a quick drag.
			MotionEvent event = MotionEvent.obtain(down, down + i * 10, actions[i], view.getWidth() * xs[i], y, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}
}
