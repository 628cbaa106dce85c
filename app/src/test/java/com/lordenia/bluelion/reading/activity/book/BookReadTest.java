/*
 * Robolectric checks of BookReadActivity reading book 101, downloaded afresh before each test from
 * a ReadingServer shared by the whole class. Each test opens the reader through open, which waits
 * until the background layout has numbered every page. Synthetic taps then drive it: in the bottom
 * strip the left, middle and right thirds turn back, toggle the hub and turn forward. The hub's
 * children open the table of contents dialog, toggle a bookmark and show the text settings popup.
 * The current page's PageInfo, looked up by pager position, supplies the section index, title and
 * text size. find scans a ReaderTextView's tap regions on a 2 px grid to locate a footnote or an
 * image.
 */
package com.lordenia.bluelion.reading.activity.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordenia.bluelion.reader.adapter.BookmarkAdapter;
import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reader.widget.ReaderTextView;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.server.ReadingServer;

/** Reading book 101 (a part with two child sections, a footnote and an image in section 0). */
@RunWith(RobolectricTestRunner.class)
public class BookReadTest {

	/**
	 * Child indexes inside reader_hub passed to hubButton; child 0 is not used by these tests.
	 */
	private static final int HUB_TOC = 1, HUB_BOOKMARK = 2, HUB_TEXT = 3;
	/** Thirds of Robolectric's default 320 px wide screen: back, controls, on. */
	private static final int LEFT = 20, MIDDLE = 160, RIGHT = 300;
	/**
	 * Started once for the class and stopped after its last test.
	 */
	private static ReadingServer server;
	/**
	 * Replaced before each test, so every test opens its own downloaded copy.
	 */
	private Book book;

	@BeforeClass
	public static void startServer() throws Exception {
		server = Service.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void download() throws Exception {
		book = Service.downloadBook(101, "西湖书简", "http://images.example/covers/101.png");
	}

	@Test
	public void pagesTurnByTapsTocJumpsAndReopeningResumes() throws Exception {
		// The controller is kept so the reader can be paused, stopped and destroyed later.
		ActivityController<BookReadActivity> controller = open();
		BookReadActivity reader = controller.get();
		assertEquals("第一封信", page(reader).sectionTitle);
		tap(reader, RIGHT);
		assertEquals("第二部 湖边", page(reader).sectionTitle);
		tap(reader, RIGHT);
		assertEquals("第二封信", page(reader).sectionTitle);
		tap(reader, LEFT);
		// Back from the third page lands on section 1, the part heading's page.
		assertEquals(1, page(reader).sectionIndex);
		View hub = reader.findViewById(R.id.reader_hub);
		tap(reader, MIDDLE);
		// A middle tap shows the hub and a second one hides it again.
		assertEquals(View.VISIBLE, hub.getVisibility());
		tap(reader, MIDDLE);
		assertEquals(View.GONE, hub.getVisibility());

		ListView list = tocList(reader);
		// The contents list must hold five rows once its adapter is set.
		assertEquals(5, list.getCount());
		clickRow(list, 3);
		assertEquals("第三封信", page(reader).sectionTitle);

		// The first reader is fully destroyed before a new one opens, so the resumed section must
		// come from stored state, not from the live activity.
		controller.pause().stop().destroy();
		assertEquals("第三封信", page(open().get()).sectionTitle);
	}

	@Test
	public void bookmarksAreAddedListedJumpedToAndRemoved() throws Exception {
		BookReadActivity reader = open().get();
		tap(reader, RIGHT);
		// Bookmarks the page of section 1; turning back afterwards leaves that page, so the later
		// jump to it can be seen.
		hubButton(reader, HUB_BOOKMARK);
		tap(reader, LEFT);
		assertEquals(0, page(reader).sectionIndex);

		ListView list = tocList(reader);
		// The bookmarks button in the same dialog swaps the list's adapter; the wait polls until
		// the BookmarkAdapter is in place.
		ShadowDialog.getLatestDialog().findViewById(R.id.bookmarks).performClick();
		Service.waitFor(() -> list.getAdapter() instanceof BookmarkAdapter);
		assertEquals(1, list.getCount());
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1);
		// The row text starts with two full-width spaces before the section title.
		assertEquals("　　第二部 湖边", row.getText().toString());
		clickRow(list, 0);
		assertEquals(1, page(reader).sectionIndex);

		// Pressing the bookmark button again on the bookmarked page removes it, leaving none for
		// book 101 in the database.
		hubButton(reader, HUB_BOOKMARK);
		assertEquals(0, SQLitePersistenceServiceImpl.getInstance().getBookmarks(101).size());
	}

	@Test
	public void textSizeAndBrightnessReLayThePages() throws Exception {
		BookReadActivity reader = open().get();
		tap(reader, RIGHT);
		tap(reader, RIGHT);
		// 20 is the text size at the default scale; the large option sets scale 2 and size 22.
		assertEquals(20f, page(reader).textSize, 0);
		hubButton(reader, HUB_TEXT);
		PopupWindow settings = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(settings.isShowing());
		settings.getContentView().findViewById(R.id.large_text_size_option).performClick();
		assertEquals(2, Config.getInstance().getBookScale());
		// The pages are rebuilt in the background, so the wait tolerates a null page until the new
		// ones exist.
		Service.waitFor(() -> page(reader) != null && page(reader).textSize == 22);
		waitLaidOut(reader);
		assertEquals(22f, page(reader).textSize, 0);
		// After relayout the reader stays on the same section.
		assertEquals("第二封信", page(reader).sectionTitle);

		((SeekBar) settings.getContentView().findViewById(R.id.brightness)).setProgress(30);
		// Progress 30 must give a window brightness of 0.3.
		assertEquals(0.3f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void footnoteOpensItsPopupAndImageOpensImageActivity() throws Exception {
		BookReadActivity reader = open().get();
		// Scans the current page for a footnote region and taps one pixel inside it.
		int[] footnote = find(reader, ReaderTextView.ButtonRect.TYPE_FOOTNOTE);
		tap(reader, footnote[0], footnote[1]);
		View box = reader.findViewById(R.id.footnote_box_up);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("湖：此处指杭州西湖。", ((TextView) reader.findViewById(R.id.footnote_up)).getText().toString());
		// a tap while the note is open only closes it
		tap(reader, RIGHT);
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(0, page(reader).sectionIndex);

		// a page view given the next page's contents reacts to that page's regions alone
		ReaderTextView text = new ReaderTextView(reader, book);
		text.setTitle("");
		text.setContents(page(reader));
		text.drawPage(true);
		// 320 by 480 is scanned, matching Robolectric's default screen.
		int[] note = find(text, ReaderTextView.ButtonRect.TYPE_FOOTNOTE, 320, 480);
		text.setContents(reader.getPageInfo(pager(reader).getCurrentItem() + 1));
		text.drawPage(true);
		assertNull(text.InRects(note[0], note[1]));

		int[] image = find(reader, ReaderTextView.ButtonRect.TYPE_IMAGE);
		tap(reader, image[0], image[1]);
		Intent show = shadowOf(reader).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), show.getComponent().getClassName());
		// The image path is the book's local folder plus images/figure1.png, and that file must
		// exist.
		assertEquals(Util.getBookLocation(reader, 101L) + "/images/figure1.png", show.getStringExtra("src"));
		assertTrue(new File(show.getStringExtra("src")).isFile());
		ImageActivity shown = Robolectric.buildActivity(ImageActivity.class, show).setup().get();
		// The first child of the image activity's content view must show the decoded file.
		assertNotNull(((ImageView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());

		// the book, its pages and images drawn, still serializes, as an Intent's extra does
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(book);
	}

	private ActivityController<BookReadActivity> open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class);
		intent.putExtra("book", book);
		// setup runs create, start and resume before the wait for layout.
		ActivityController<BookReadActivity> controller = Robolectric.buildActivity(BookReadActivity.class, intent).setup();
		waitLaidOut(controller.get());
		return controller;
	}

	/** Waits until every section is laid out and the pages are numbered, the last step of it. */
	private static void waitLaidOut(BookReadActivity reader) throws Exception {
		Service.waitFor(() -> {
			// Pages are indexed from mZeroOffset; no page there means layout has not begun.
			int last = BookReadActivity.mZeroOffset;
			if (reader.getPageInfo(last) == null) {
				return false;
			}
			// Walks forward to the last page built so far.
			while (reader.getPageInfo(last + 1) != null) {
				last++;
			}
			// A real page number on the last page marks numbering, the final layout step, as done.
			return reader.getPageInfo(last).realPageNumber > 0;
		});
		Thread.sleep(100); // the worker only sets its "all laid out" flag after numbering
	}

	private static ViewPager pager(BookReadActivity reader) {
		return (ViewPager) reader.findViewById(R.id.viewPager);
	}

	private static PageInfo page(BookReadActivity reader) {
		return reader.getPageInfo(pager(reader).getCurrentItem());
	}

	/** A tap low on the page (below the text) at x: left third back, right third on, middle hub. */
	private static void tap(BookReadActivity reader, int x) {
		// heightPixels minus 20 places the tap near the bottom edge of the screen.
		tap(reader, x, reader.getResources().getDisplayMetrics().heightPixels - 20);
	}

	private static void tap(BookReadActivity reader, int x, int y) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // not a double tap
		// Each page view's id is its pager position, so the current page is found by id.
		View page = reader.findViewById(pager(reader).getCurrentItem());
		long down = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up share one timestamp and point: a tap with no movement or duration.
			MotionEvent e = MotionEvent.obtain(down, down, action, x, y, 0);
			page.dispatchTouchEvent(e);
			e.recycle();
		}
		// Idling afterwards lets handlers posted by the tap run before the caller asserts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private static void hubButton(BookReadActivity reader, int index) {
		ViewGroup hub = (ViewGroup) reader.findViewById(R.id.reader_hub);
		// Opens the hub first when hidden, so the click reaches a shown child.
		if (hub.getVisibility() != View.VISIBLE) {
			tap(reader, MIDDLE);
		}
		hub.getChildAt(index).performClick();
		// Runs what the click posted before the caller reads the result.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the table of contents from the hub and waits for its rows. */
	private static ListView tocList(BookReadActivity reader) throws Exception {
		hubButton(reader, HUB_TOC);
		Dialog toc = ShadowDialog.getLatestDialog();
		// The dialog shown most recently must be the contents dialog, and it must be open.
		assertTrue(toc.isShowing());
		ListView list = (ListView) toc.findViewById(R.id.tocList);
		Service.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	private static void clickRow(ListView list, int position) {
		// performItemClick needs a row view, so a fresh one comes from the adapter; the position
		// doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Where the page on screen reacts to a tap of the given kind (footnote or image). */
	private static int[] find(BookReadActivity reader, int type) {
		ViewGroup page = (ViewGroup) reader.findViewById(pager(reader).getCurrentItem());
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof ReaderTextView) {
				// The first ReaderTextView child is scanned over the page's full size.
				return find((ReaderTextView) page.getChildAt(i), type, page.getWidth(), page.getHeight());
			}
		}
		throw new AssertionError("no text on the page");
	}

	private static int[] find(ReaderTextView text, int type, int width, int height) {
		// Scans every second pixel, row by row from the top left.
		for (int y = 0; y < height; y += 2) {
			for (int x = 0; x < width; x += 2) {
				if (text.InRects(x, y) != null && text.InRects(x, y).getType() == type) {
					// Returns one pixel inside the first hit; a hit at (40, 60) gives (41, 61).
					return new int[] { x + 1, y + 1 };
				}
			}
		}
		throw new AssertionError("nothing of type " + type + " on the page");
	}
}
