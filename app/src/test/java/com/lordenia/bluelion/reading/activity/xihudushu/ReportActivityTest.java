/*
 * Tests reporting a news item as spam. The report helper opens NewsDetailActivity for a given
 * item, picks Report from its options menu, builds the ReportActivity this starts, chooses a
 * reason and submits. Each test uses a fresh stub ReadingServer with a logged-in user and checks
 * the reports that server kept.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Window;

import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reading.activity.news.NewsDetailActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	private ReadingServer server;
	/**
	 * The shared API instance, used directly to read, post and delete items without going through
	 * screens.
	 */
	private BluelionReading api = BluelionReadingImpl.getBluelionReadingInstance();

	@Before
	public void start() throws Exception {
		server = Service.start();
		Service.login();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The article menu's report item, then a reason chosen and submitted. */
	private ReportActivity report(News news, int reason) throws Exception {
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("news", news)).setup().get();
		RoboMenu menu = new RoboMenu(detail);
		detail.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		detail.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.report));
		ReportActivity report = Robolectric.buildActivity(ReportActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		report.findViewById(reason).performClick();
		report.findViewById(R.id.submitBtn).performClick();
		return report;
	}

	@Test
	public void reportWithAReasonIsKept() throws Exception {
		News news = api.getNewsByModule("interaction", null, true).get(0);
		ReportActivity report = report(news, R.id.report_reason_ad);
		assertEquals(true, report.isFinishing());
		// Submission runs asynchronously: the screen is already finishing, and the success toast
		// arrives later.
		Service.waitFor(() -> "举报成功，感谢您的支持！".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> kept = server.getSpamReports().get(0);
		// The server keeps the item's id as a number and the reason as the resource's text.
		assertEquals(news.id, ((Number) kept.get("news_item_id")).longValue());
		assertEquals(report.getString(R.string.report_reason_ad), kept.get("reason"));
	}

	@Test
	public void reportOfAPostDeletedMeanwhileAsksToRetry() throws Exception {
		NewsForPost post = new NewsForPost();
		post.module = "interaction";
		post.title = "马上删除";
		post.content = "这条帖子发出后就被作者删掉了。";
		long id = api.postNews(post).getId();
		News tweet = api.getNewsByModule("interaction", null, true).get(0);
		assertEquals(id, tweet.id);
		// Deleting the post after fetching it means the report names an item the server no longer
		// has. The failure toast asks to report again, and nothing is kept.
		api.deleteNewsForPost(id);
		report(tweet, R.id.report_reason_other);
		Service.waitFor(() -> "举报失败，请重新举报".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, server.getSpamReports().size());
	}
}
