package com.lordenia.bluelion.reading.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;

import com.lordenia.bluelion.reader.BaseArticleActivity.ArticleType;
import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reading.TabbedMainActivity;
import com.lordenia.bluelion.reading.activity.book.BookReadActivity;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

import stubs.server.ReadingServer;

/** The reading-history sync TabbedMainActivity schedules: article reads, and on Wi-Fi book positions. */
@RunWith(RobolectricTestRunner.class)
public class ReadingHistoryServiceTest {

	private ReadingServer server;
	private SQLitePersistenceServiceImpl ps;

	@Before
	public void setUp() throws Exception {
		// A new server is started per test and stopped in tearDown. It binds the fixed ports 80
		// and 443, so a server left running would make the next start fail. A fresh server also
		// gives each test an empty list of reads.
		server = Service.start();
		Service.login();
		ps = SQLitePersistenceServiceImpl.getInstance();
		// a read article, as CategoryArticleActivity records it
		ps.recordArticleReading(ArticleType.ARTICLE, 11);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void onWifiSendsArticleReadsAndBookPositionsThenClearsThem() throws Exception {
		Book book = Service.downloadBook(101, "西湖书简", "http://images.example/covers/101.png");
		Intent read = new Intent(RuntimeEnvironment.getApplication(), BookReadActivity.class);
		read.putExtra("book", book);
		BookReadActivity reader = Robolectric.buildActivity(BookReadActivity.class, read).setup().get();
		// Polls while idling the main looper until the reader reports page info for item 1004 with
		// realPageNumber 5, so the page change below happens on a loaded book.
		Service.waitFor(() -> reader.getPageInfo(1004) != null && reader.getPageInfo(1004).realPageNumber == 5);
		((ViewPager) reader.findViewById(R.id.viewPager)).setCurrentItem(1001); // the next page
		// The position is not written at once; waitFor idles the main looper until a saved row has
		// sectionIdx 1.
		Service.waitFor(() -> ps.getBookReadingProgress().stream().anyMatch(p -> p.get("sectionIdx").equals(1)));
		List<Map<String, Object>> positions = ps.getBookReadingProgress();
		// Only the last row of the list is checked for the percentage.
		assertEquals(40, positions.get(positions.size() - 1).get("percentage"));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The service sends book positions only with this Wi-Fi network connected; the second test
		// leaves it out and the position stays.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		runScheduledService();

		Map<String, Object> sent = server.getReads().get(0);
		assertEquals("article", sent.get("type"));
		assertEquals(11L, sent.get("id"));
		// Fetched back from the server: the position that was sent holds section index 1, the one
		// waited for above.
		assertEquals(1, BluelionReadingImpl.getBluelionReadingInstance().getReadProgress(101L).sectionIndex);
		// Both local tables are emptied once their rows have been sent.
		assertEquals(0, ps.getArticleReadingRecord().size());
		assertEquals(0, ps.getBookReadingProgress().size());
	}

	@Test
	public void withoutWifiBookPositionsWait() throws Exception {
		// The book position is saved directly, and this test connects no Wi-Fi network.
		ps.saveBookReadingProgress(new PageInfo(101L, 2, 0, 0, 20, "第二封信"), 60);
		runScheduledService();

		// Only setUp's article read reached the server; article reads go out without Wi-Fi too.
		assertEquals(1, server.getReads().size());
		assertEquals(0, ps.getArticleReadingRecord().size());
		assertEquals(1, ps.getBookReadingProgress().size());
		try {
			BluelionReadingImpl.getBluelionReadingInstance().getReadProgress(101L);
			throw new AssertionError("no position was to be sent");
		} catch (BluelionApiException expected) {
		}
	}

	/** Runs the service with the intent of the alarm the main screen sets. */
	private static void runScheduledService() {
		// Creating the main screen is what schedules the alarm that the next lines read.
		Robolectric.buildActivity(TabbedMainActivity.class).setup();
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Two shadows unwrap the alarm's PendingIntent to the Intent it would fire.
		Intent intent = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(ReadingHistoryService.class.getName(), intent.getComponent().getClassName());
		// onHandleIntent is called directly on the test thread, so the sync has finished when it
		// returns.
		Robolectric.buildService(ReadingHistoryService.class, intent).create().get().onHandleIntent(intent);
	}
}
