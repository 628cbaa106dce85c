package com.lordenia.bluelion.test;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.download.BookDownloaderService;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import stubs.server.ReadingServer;

/**
 * Test helpers: the reading service stand-in with the sample data, a logged-in user, and a wait
 * for work that the app does on background threads.
 */
public class Service {

	public static ReadingServer start() throws Exception {
		// The data path is resolved against the JVM's working directory. Ports 80 and 443 are
		// fixed, so only one server can run at a time.
		return ReadingServer.start("../stubs/sample-data.json", 80);
	}

	/** Logs the sample user in and keeps the user and token in Config, as LoginActivity does. */
	public static User login() throws Exception {
		User user = BluelionReadingImpl.getBluelionReadingInstance().login("reader", "secret");
		Config.getInstance().setUser(user);
		return user;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The ten seconds are wall-clock time, not Robolectric's clock, since the work waited for
		// runs on real threads.
		long end = System.currentTimeMillis() + 10000;
		// The condition is tested before any idling, so one that is already true costs a single
		// idle at the end. An exception it throws ends the wait.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round runs the main-thread messages queued so far, then sleeps 20 ms so
			// background threads can move on.
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// A last idle delivers whatever the step that made the condition true posted to the main
		// thread.
		ShadowLooper.idleMainLooper();
	}

	/** Lets the AsyncTasks queued so far, and those that their results start, run to their end. */
	public static void drainTasks() throws Exception {
		// Two rounds: the first waits for the tasks queued now, the second for tasks that their
		// results started. Tasks started a third level down are not waited for.
		for (int i = 0; i < 2; i++) {
			FutureTask<Void> queued = new FutureTask<Void>(() -> null);
			// SERIAL_EXECUTOR runs one task at a time in order, so this no-op finishes only after
			// every task queued before it. get throws TimeoutException after 10 s.
			AsyncTask.SERIAL_EXECUTOR.execute(queued);
			queued.get(10, TimeUnit.SECONDS);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * A server on this machine that answers one request with a 200 whose body stops short of the
	 * length it gives, as a connection that drops does.
	 */
	public static ServerSocket cutShort() throws IOException {
		// Port 0 takes any free port, which the caller reads from getLocalPort. Only one
		// connection is ever accepted.
		final ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket s = server.accept()) {
				s.getInputStream().read(new byte[4096]);
				// The header promises 1000 bytes but only four follow, so closing the socket ends
				// the body 996 bytes short.
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npart".getBytes());
			} catch (IOException e) {
				// closed before a request came
			}
		}).start();
		return server;
	}

	/** Taps the row of the preference with this key on a preference screen. */
	@SuppressWarnings("deprecation")
	public static void clickPreference(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by identity with the Preference object, so the key must be on this
			// screen's own list.
			if (rows.getItem(i) == screen.findPreference(key)) {
				list.performItemClick(null, i, rows.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	/**
	 * Pulls the list down from its start, or up from its end, as a finger does (scrolled there
	 * first); true when the release started a refresh.
	 */
	public static boolean pull(PullToRefreshListView view, boolean fromStart) {
		ListView list = view.getRefreshableView();
		// the first and last rows are the pull header and footer, which cannot be selected
		list.setSelection(fromStart ? 1 : list.getCount() - 2);
		// Idling the main looper for 100 ms lets the list reach the selected row before the
		// gesture starts.
		ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(100));
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		int sign = fromStart ? 1 : -1;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The gesture is down, three moves and up, 20 ms apart. With fromStart and a view 800 px
		// high, y goes 400, 440, 460, 1000, 1000; from the end, the offsets are subtracted
		// instead.
		int[] moves = { 0, 40, 60, 600, 600 };
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			MotionEvent event = MotionEvent.obtain(down, down + i * 20, actions[i], x, y + sign * moves[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// This is read straight after the up event with no idling, so it tells only whether the
		// release itself set the refreshing state.
		return view.isRefreshing();
	}

	/**
	 * Downloads a book of the sample data with BookDownloaderService, as a store link starts it,
	 * and keeps it on the shelf (its book row), as BookShelfActivity does.
	 */
	public static Book downloadBook(long id, String title, String coverUrl) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDownloaderService.class);
		intent.putExtra("bookId", id);
		intent.putExtra(BookDownloaderService.TITLE_KEY, title);
		// startCommand(0, 1) calls onStartCommand with no flags and start id 1.
		final BookDownloaderService service = Robolectric.buildService(BookDownloaderService.class, intent)
				.create().startCommand(0, 1).get();
		waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf());
		// Only id, title and cover are set on the shelf row; the other Book fields keep their
		// defaults.
		Book book = new Book();
		book.id = id;
		book.title = title;
		book.coverUrl = coverUrl;
		SQLitePersistenceServiceImpl.getInstance().insertBook(book);
		return book;
	}

	/**
	 * Presses the offline page's reload button: wrong.html calls BluelionJSFrame.reload(), which
	 * the WebView runs on its own thread, and only for a method marked @JavascriptInterface.
	 */
	public static void pressReload(ShadowWebView web) throws Exception {
		final Object frame = web.getJavascriptInterface("BluelionJSFrame");
		// getMethod finds only public methods, so a reload that is not public fails here with
		// NoSuchMethodException.
		final Method reload = frame.getClass().getMethod("reload");
		if (reload.getAnnotation(JavascriptInterface.class) == null) {
			throw new AssertionError("reload() is not reachable from the page");
		}
		// This is needed when the bridge object's class is not public; otherwise invoke throws
		// IllegalAccessException.
		reload.setAccessible(true);
		final Throwable[] failed = new Throwable[1];
		// The call runs on a separate thread named JavaBridge, as WebView's bridge calls do, so
		// code that must post back to the main thread is exercised.
		Thread bridge = new Thread(() -> {
			try {
				reload.invoke(frame);
			} catch (Throwable e) {
				// If reload itself threw, the failure arrives here wrapped in an
				// InvocationTargetException.
				failed[0] = e;
			}
		}, "JavaBridge");
		bridge.start();
		bridge.join();
		if (failed[0] != null) {
			throw new AssertionError(failed[0]);
		}
		ShadowLooper.idleMainLooper();
	}
}
