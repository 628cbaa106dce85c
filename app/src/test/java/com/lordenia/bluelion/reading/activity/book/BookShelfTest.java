/*
 * Robolectric checks of BookShelfActivity against a ReadingServer shared by the class. The first
 * test downloads two books and waits for both covers, then drives the DragableGridview with
 * synthetic touches. A tap starts BookReadActivity with the book. A long press dragged onto the
 * next item swaps the stored order. In delete mode, a tap and the dialog's positive button remove
 * the book from the database, its files and the grid. The second test gives ImageDownloader
 * failing cover URLs and checks each still ends in a drawable with no partial file left.
 * ShadowManagedDialogs, installed through @Config, makes showDialog(int, Bundle) run Activity's
 * real code.
 */
package com.lordenia.bluelion.reading.activity.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reader.widget.DragableGridview;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.ReadingServer;

/** The shelf: covers, opening a book, reordering by drag, delete mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BookShelfTest.ShadowManagedDialogs.class)
public class BookShelfTest {

	/**
	 * Started once for the class and stopped after its last test.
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
	public void shelfShowsOpensReordersAndDeletesBooks() throws Exception {
		SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();
		// Downloaded in the order 101, then 102, which is the order the grid first shows.
		Service.downloadBook(101, "西湖书简", "http://images.example/covers/101.png");
		Service.downloadBook(102, "商业的本质", "http://images.example/covers/102.png");
		final BookShelfActivity shelf = Robolectric.setupActivity(BookShelfActivity.class);
		final DragableGridview grid = (DragableGridview) shelf.findViewById(R.id.gridview);
		// Polled until both cells are attached and both covers have loaded.
		Service.waitFor(() -> grid.getChildCount() == 2
				&& ((ImageView) grid.getChildAt(0).findViewById(R.id.cover)).getDrawable() != null
				&& ((ImageView) grid.getChildAt(1).findViewById(R.id.cover)).getDrawable() != null);
		assertEquals("西湖书简", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());
		// The cover must also be saved to the book's picture folder.
		assertTrue(new File(Util.bookPicDir(shelf, 101L) + "101.png").isFile());

		// a tap opens the reader
		tap(grid, 0);
		Intent read = shadowOf(shelf).getNextStartedActivity();
		assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
		// The book travels as a serializable extra whose id must be 101.
		assertEquals(101L, ((Book) read.getSerializableExtra("book")).id);

		// long press the first book and drop it on the second: the new order is stored
		long down = SystemClock.uptimeMillis();
		// Down, then a second of looper time with no move, which the grid must take as a long
		// press.
		touch(grid, down, MotionEvent.ACTION_DOWN, 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Move and up at the second item's centre drop the first book there; all three events
		// share one down time.
		touch(grid, down, MotionEvent.ACTION_MOVE, 1);
		touch(grid, down, MotionEvent.ACTION_UP, 1);
		// The new order is polled from the database until 102 comes first.
		Service.waitFor(() -> ps.getBooks().get(0).id == 102);
		assertEquals(101L, ps.getBooks().get(1).id);
		assertEquals("商业的本质", ((TextView) grid.getChildAt(0).findViewById(R.id.title)).getText().toString());

		// delete mode: the book, its row and its files go
		shadowOf(shelf).clickMenuItem(R.id.menu_item_delete);
		assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.delete).getVisibility());
		tap(grid, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		List<Book> books = ps.getBooks();
		assertEquals(1, books.size());
		assertEquals(101L, books.get(0).id);
		assertFalse(ps.checkBookExists(102));
		// The book's folder must be gone along with its row.
		assertFalse(new File(Util.getBookLocation(shelf, 102L)).exists());
		// The grid is polled until it drops to one cell.
		Service.waitFor(() -> grid.getChildCount() == 1);
	}

	@Test
	public void coversTheHostLacksOrCutsShortLeaveLaterCoversLoading() throws Exception {
		BookShelfActivity shelf = Robolectric.setupActivity(BookShelfActivity.class);
		// The downloader is used directly, with one ImageView per URL, outside the shelf's grid.
		ImageDownloader images = new ImageDownloader(shelf);
		String dir = Util.bookPicDir(shelf, 103L);
		try (ServerSocket cut = Service.cutShort()) {
			String[] urls = { "http://images.example/covers/none1.png", "http://images.example/covers/none2.png",
					"http://localhost:" + cut.getLocalPort() + "/cut.png", "http://images.example/covers/101.png" };
			for (String url : urls) {
				ImageView view = new ImageView(shelf);
				view.setTag(url);
				// Failing URLs must still end with a drawable; book_cover_default is the fallback
				// passed for that.
				images.download(url, dir + Util.getPicFileName(url), view, R.drawable.book_cover_default);
				Service.waitFor(() -> view.getDrawable() != null);
			}
		}
		// The cut-short download must leave no file, while the good cover after it is saved.
		assertFalse(new File(dir + "cut.png").exists());
		assertTrue(new File(dir + "101.png").isFile());
	}

	private static void tap(DragableGridview grid, int position) {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // not a double tap
		long down = SystemClock.uptimeMillis();
		touch(grid, down, MotionEvent.ACTION_DOWN, position);
		touch(grid, down, MotionEvent.ACTION_UP, position);
		// Idling afterwards lets handlers posted by the tap run, such as a dialog being shown.
		ShadowLooper.idleMainLooper();
	}

	/** A touch at the middle of the item at position. */
	private static void touch(DragableGridview grid, long downTime, int action, int position) {
		View item = grid.getChildAt(position);
		// The touch lands on the item's centre in the grid's coordinates, from its left, top,
		// width and height.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f, 0);
		grid.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Robolectric's showDialog(int, Bundle) calls only onCreateDialog(int); this runs Android's own. */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity {
		/**
		 * The activity this shadow stands for, whose real method is called.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// The reflector with @Direct calls Activity's real showDialog, so onCreateDialog(int,
			// Bundle) and onPrepareDialog run as on a device.
			return reflector(ActivityShowDialog.class, activity).showDialog(id, args);
		}

		@ForType(Activity.class)
		interface ActivityShowDialog {
			@Direct
			boolean showDialog(int id, Bundle args);
		}
	}
}
