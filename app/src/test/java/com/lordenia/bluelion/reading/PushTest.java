/*
 * Each test turns key/value pairs into an opened-push Bundle, delivers it through
 * PushManager.shared() and checks what TabbedMainActivity does next: the tab it selects, or the
 * activity it starts and that activity's extras. open does the shared part. It idles the main
 * looper so the push is handled, and takes the intent started on the application. After asserting
 * that the intent targets TabbedMainActivity, it builds that activity with setup so it reaches
 * resume.
 */
package com.lordenia.bluelion.reading;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.lordenia.bluelion.reader.BaseArticleActivity.ArticleType;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reading.activity.categories.CategoryArticleActivity;
import com.lordenia.bluelion.reading.activity.comments.CommentsListActivity;
import com.lordenia.bluelion.reading.activity.news.NewsDetailActivity;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A push opened by the user: the receiver starts the main screen, which opens what the push names. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void notifyKeyOpensTheBookStoreTab() {
		// A notify_key of "store" must select the tab tagged "books_store".
		assertEquals("books_store", open("notify_key", "store").getTabHost().getCurrentTabTag());
	}

	@Test
	public void newsOpensTheNewsScreen() {
		TabbedMainActivity main = open("type", "news", "news_id", "4");
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
		// The string "4" given as news_id arrives as a serialized News whose id is 4.
		assertEquals(4, ((News) next.getSerializableExtra("news")).id);
	}

	@Test
	public void articleOpensThatArticle() {
		Intent next = shadowOf(open("type", "article", "article_id", "11")).getNextStartedActivity();
		assertEquals(CategoryArticleActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(11, ((CategoryArticle) next.getSerializableExtra("article")).id);
	}

	@Test
	public void repliesOpenTheirComments() {
		String[] types = { "news_reply", "article_reply", "rss_reply", "tweet_reply" };
		// Parallel to types: index i pairs a push type with the ArticleType whose ordinal
		// CommentsListActivity must receive as "type".
		ArticleType[] kinds = { ArticleType.NEWS, ArticleType.ARTICLE, ArticleType.RSS_NEWS, ArticleType.TWEET };
		for (int i = 0; i < types.length; i++) {
			Intent next = shadowOf(open("type", types[i], "id", "5")).getNextStartedActivity();
			assertEquals(CommentsListActivity.class.getName(), next.getComponent().getClassName());
			// The string "5" arrives as a long extra, and the default 0 would show up if it were
			// missing.
			assertEquals(5L, next.getLongExtra("articleId", 0));
			assertEquals(kinds[i].ordinal(), next.getIntExtra("type", -1));
		}
	}

	/** Delivers an opened push with these extras and starts the screen the receiver starts. */
	private static TabbedMainActivity open(String... extras) {
		Bundle push = new Bundle();
		// Arguments are taken in key/value pairs, so an odd count throws on extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) {
			push.putString(extras[i], extras[i + 1]);
		}
		PushManager.shared().deliver(PushManager.ACTION_NOTIFICATION_OPENED, push);
		ShadowLooper.idleMainLooper();
		// getNextStartedActivity takes the intent off the application's queue, and returns null if
		// the receiver started nothing.
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TabbedMainActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(TabbedMainActivity.class, launch).setup().get();
	}
}
