package com.lordenia.bluelion.reading.activity.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.download.BookDownloaderService;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.ReadingServer;

/** Book store (the first tab) and the download its book links start. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreTest {

	/**
	 * Static because it is started before the first test and stopped after the last one, so every
	 * test in the class shares this one server.
	 */
	private static ReadingServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Service.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void storeLoadsWithHeadersAndItsLinksDownloadOrOpenABook() throws Exception {
		// The header check below compares against whatever access token Config holds after this
		// login.
		Service.login();
		BookStoreActivity store = Robolectric.setupActivity(BookStoreActivity.class);
		ShadowWebView web = shadowOf(webView(store));
		// With a network present the store's API address is loaded; the offline case further down
		// gets the bundled error page instead.
		assertEquals("http://mobile.bookstore.example/api/v2/bookstore", web.getLastLoadedUrl());
		// The shadow records the extra headers given with the last loadUrl call: the access token,
		// the app code from resources and the platform name must all be there.
		Map<String, String> headers = web.getLastAdditionalHttpHeaders();
		assertEquals(Config.getInstance().getAccessToken(), headers.get("ACCESSTOKEN"));
		assertEquals(store.getString(R.string.app_code), headers.get("APPCODE"));
		assertEquals("android", headers.get("FROM"));

		// a book not held: download it and go to the shelf
		Intent download = clickBookLink(store);
		// A book not yet on the shelf starts BookDownloaderService with the id and title taken
		// from the link, then the shelf with the cover address.
		assertEquals(BookDownloaderService.class.getName(), download.getComponent().getClassName());
		assertEquals(101L, download.getLongExtra("bookId", 0));
		assertEquals("西湖书简", download.getStringExtra(BookDownloaderService.TITLE_KEY));
		Intent shelf = shadowOf(store).getNextStartedActivity();
		assertEquals(BookShelfActivity.class.getName(), shelf.getComponent().getClassName());
		assertEquals("http://images.example/covers/101.png", shelf.getStringExtra("coverUrl"));

		// the shelf keeps it; the same link now opens the reader
		Robolectric.buildActivity(BookShelfActivity.class, shelf).setup();
		// Building the shelf from that intent is what records the book in SQLite, and the next tap
		// on the same link only goes to the reader once checkBookExists(101) is true.
		Service.waitFor(() -> SQLitePersistenceServiceImpl.getInstance().checkBookExists(101));
		clickBookLink(store);
		Intent read = shadowOf(store).getNextStartedActivity();
		assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(101L, ((Book) read.getSerializableExtra("book")).id);
		// A book already held opens BookReadActivity with a Book extra and starts no download at
		// all.
		assertEquals(null, shadowOf(store).getNextStartedService());

		// a book without a cover: downloaded all the same, and the shelf keeps it with none
		WebView view = webView(store);
		// An empty cover parameter is still a book link: the override returns true and the
		// download starts, and the shelf intent has no coverUrl extra at all, null rather than an
		// empty string.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "bluelion://books/102?cover=&title=商业的本质"));
		assertEquals(102L, shadowOf(store).getNextStartedService().getLongExtra("bookId", 0));
		Intent coverless = shadowOf(store).getNextStartedActivity();
		assertNull(coverless.getStringExtra("coverUrl"));
		Robolectric.buildActivity(BookShelfActivity.class, coverless).setup();
		Service.waitFor(() -> SQLitePersistenceServiceImpl.getInstance().checkBookExists(102));

		// a cover address with its own query, and an empty title: each value as the link gives it
		String cover = "http://images.example/covers/102.png?v=2&s=1";
		// The cover is URL-encoded into the link so that its own ? and & stay inside the cover
		// parameter and are not read as the link's own parameters.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"bluelion://books/102?cover=" + URLEncoder.encode(cover, "UTF-8") + "&title="));
		// Book 102 is held by now, so this link opens the reader, and the Book extra shows how the
		// link was parsed.
		Book opened = (Book) shadowOf(store).getNextStartedActivity().getSerializableExtra("book");
		// Checks both values at once: the exact cover address followed by a space means the
		// decoded cover was kept whole and the empty title= gave an empty title.
		assertEquals(cover + " ", opened.coverUrl + " " + opened.title);

		// offline: the error page
		ConnectivityManager cm = (ConnectivityManager) store.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so that the same network info can be put back after the offline check.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// A new store screen is set up so that its first load happens with no active network.
		store = Robolectric.setupActivity(BookStoreActivity.class);
		assertEquals("file:///android_asset/about/wrong.html", shadowOf(webView(store)).getLastLoadedUrl());
		// back online, the error page's button reloads the store
		shadowOf(cm).setActiveNetworkInfo(network);
		// Service.pressReload works the error page's reload button through the shadow, and with
		// the network back the store address is loaded again.
		Service.pressReload(shadowOf(webView(store)));
		assertTrue(shadowOf(webView(store)).getLastLoadedUrl().startsWith("http://mobile.bookstore.example/"));
	}

	@Test
	public void downloadUnzipsTheBookTellsTheShelfAndNotifies() throws Exception {
		Service.login();
		BookStoreActivity store = Robolectric.setupActivity(BookStoreActivity.class);
		// Robolectric only records a started service, so the download intent is kept here and run
		// by hand further down.
		Intent download = clickBookLink(store);
		BookShelfActivity shelf = Robolectric.buildActivity(BookShelfActivity.class,
				shadowOf(store).getNextStartedActivity()).setup().get();
		// Waits for the shelf to show the book's cover, so that the progress bar and cover checks
		// below have views to look at.
		Service.waitFor(() -> shelf.findViewById(R.id.cover) != null);

		ServiceController<BookDownloaderService> service = Robolectric.buildService(BookDownloaderService.class, download);
		// create then startCommand(flags 0, start id 1) runs the download, and the service
		// stopping itself marks the end of the download.
		service.create().startCommand(0, 1);
		Service.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

		Application app = RuntimeEnvironment.getApplication();
		// Util.getBookLocation gives the folder the book was unzipped into; the manifest, a
		// section file and an image must all be there.
		String dir = Util.getBookLocation(app, 101L);
		assertTrue(new File(dir, "manifest").isFile());
		assertTrue(new File(dir, "sections/1.json").isFile());
		assertTrue(new File(dir, "images/figure1.png").isFile());

		// The last broadcast must be the final progress for book 101 at 100, after which the shelf
		// hides its progress bar and makes the cover clickable.
		Intent progress = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(BookDownloaderService.BROADCAST_ACTION_NAME, progress.getAction());
		assertEquals(101L, progress.getLongExtra("bookId", 0));
		assertEquals(100, progress.getIntExtra("progress", 0));
		assertEquals(View.GONE, shelf.findViewById(R.id.downloadProgressBar).getVisibility());
		assertTrue(shelf.findViewById(R.id.cover).isClickable());

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(nm).getAllNotifications().get(0);
		// The done notice's content intent uses the package name plus .intent.action.BookRead, and
		// the package manager must resolve that action to BookReadActivity.
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(app.getPackageName() + ".intent.action.BookRead", open.getAction());
		assertEquals(101L, open.getLongExtra("bookId", 0));
		assertEquals(BookReadActivity.class.getName(),
				app.getPackageManager().resolveActivity(open, 0).activityInfo.name);

		// a second book on the same service: its progress and its notice are that book's
		service.withIntent(new Intent(app, BookDownloaderService.class).putExtra("bookId", 102L)
				.putExtra(BookDownloaderService.TITLE_KEY, "商业的本质")).startCommand(0, 2);
		// Two notices in the manager means both downloads have posted theirs.
		Service.waitFor(() -> shadowOf(nm).size() == 2);
		progress = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(102L, progress.getLongExtra("bookId", 0));
		for (Notification notice : shadowOf(nm).getAllNotifications()) {
			// The notices are told apart by the title in their ticker text; each saved intent must
			// carry its own book's id, not the last one downloaded.
			long id = notice.tickerText.toString().contains("商业的本质") ? 102L : 101L;
			assertEquals(id, shadowOf(notice.contentIntent).getSavedIntent().getLongExtra("bookId", 0));
		}

		// The reader is opened with the notice's own intent; page info at mZeroOffset is null
		// until the first page is ready, and its section title comes from the unzipped book.
		BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, open).setup().get();
		Service.waitFor(() -> reader.getPageInfo(BookReadActivity.mZeroOffset) != null);
		assertEquals("第一封信", reader.getPageInfo(BookReadActivity.mZeroOffset).sectionTitle);
	}

	@Test
	public void aFailedDownloadLeavesNoFolderAndItsNoticeIsNotTheReaders() throws Exception {
		BookStoreActivity store = Robolectric.setupActivity(BookStoreActivity.class);
		WebView view = webView(store);
		// a link to a book the service no longer has
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"bluelion://books/999?cover=http://images.example/covers/999.png&title=旧书");
		// Book 999 is not on the server, so the download fails; the service must still stop
		// itself.
		ServiceController<BookDownloaderService> service = Robolectric.buildService(BookDownloaderService.class,
				shadowOf(store).getNextStartedService());
		service.create().startCommand(0, 1);
		Service.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

		Application app = RuntimeEnvironment.getApplication();
		// A failed download must leave no folder for the book.
		assertFalse(new File(Util.getBookLocation(app, 999L)).exists());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(nm).getAllNotifications().get(0);
		// The failure notice's saved intent has no action, so tapping it does not open the reader,
		// and its ticker names the book.
		assertNull(shadowOf(notice.contentIntent).getSavedIntent().getAction());
		assertEquals("《旧书》下载失败", notice.tickerText.toString());
	}

	private static WebView webView(BookStoreActivity store) {
		FrameLayout layout = (FrameLayout) store.findViewById(R.id.layout);
		// Takes the layout's last child as the WebView, so a view added to R.id.layout after it
		// would be picked up here instead.
		return (WebView) layout.getChildAt(layout.getChildCount() - 1);
	}

	/**
	 * Reads the page the store's WebView was given (the shadow fetches nothing), follows its first
	 * book link through the screen's WebViewClient and returns the service it started, if any.
	 */
	private static Intent clickBookLink(BookStoreActivity store) throws Exception {
		WebView view = webView(store);
		ShadowWebView web = shadowOf(view);
		// The tag holds the page's address, and the test fetches the page from the running server
		// itself.
		InputStream in = new URL(view.getTag().toString()).openStream();
		String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		Matcher link = Pattern.compile("href=\"(bluelion://books/[^\"]+)\"").matcher(page);
		assertTrue(link.find());
		// true means the screen's client handles the link itself and the WebView does not load it.
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, link.group(1).replace("&amp;", "&")));
		// null when the link started no service, as for a book already on the shelf.
		return shadowOf(store).getNextStartedService();
	}
}
