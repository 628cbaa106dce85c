/*
 * Posts comments through AddCommentActivity against a server that is started, and the user logged
 * in, before each test. The comments are then read back through the BluelionReading API to check
 * what was stored. The tests cover a comment started from an article screen and its effect on that
 * screen's count, a reply to each kind of target, and a target that no longer exists.
 */
package com.lordenia.bluelion.reading.activity.comments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lordenia.bluelion.reader.BaseArticleActivity.ArticleType;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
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
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
public class AddCommentActivityTest {

	private ReadingServer server;
	/**
	 * This one API instance does both the setup calls and the read-back checks.
	 */
	private BluelionReading api = BluelionReadingImpl.getBluelionReadingInstance();

	@Before
	public void startService() throws Exception {
		server = Service.start();
		Service.login();
	}

	@After
	public void stopService() {
		server.stop();
	}

	/** Types the text and taps post; returns the screen once the post task has reported back. */
	private static AddCommentActivity write(Intent intent, String text) throws Exception {
		final AddCommentActivity activity = Robolectric.buildActivity(AddCommentActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.add_comment_content)).setText(text);
		activity.findViewById(R.id.add_comment_post).performClick();
		// The screen finishes after both a successful and a failed post, which is why the
		// deleted-target test can use this helper too.
		Service.waitFor(() -> activity.isFinishing());
		return activity;
	}

	@Test
	public void commentFromTheArticleRaisesItsCount() throws Exception {
		CategoryArticleActivity reader = Robolectric.buildActivity(CategoryArticleActivity.class,
				new Intent().putExtra("article", api.searchArticles("企业", new Paging()).get(0))).setup().get();
		// onCommentClicked starts AddCommentActivity for a result, and the intent it gives is used
		// as is.
		reader.onCommentClicked(null);
		Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
		AddCommentActivity activity = write(intent, "写得好");
		assertEquals(activity.getString(R.string.comments_post_success), ShadowToast.getTextOfLatestToast());
		// Index 0 is the comment just posted, so getComments lists the newest first.
		assertEquals("写得好", api.getComments(11L, new Paging()).get(0).message);

		// Handing the add screen's result code back to the article makes its comment button show
		// the count followed by the comments label, here 1.
		shadowOf(reader).receiveResult(intent, shadowOf(activity).getResultCode(), null);
		assertEquals("1" + reader.getString(R.string.comments), ((TextView) reader.findViewById(R.id.btn_comment)).getText().toString());
	}

	@Test
	public void replyIsPrefixedAndPostedToEachKindOfTarget() throws Exception {
		NewsForPost tweet = new NewsForPost();
		tweet.title = "读后感";
		tweet.content = "好书";
		tweet.module = "interaction";
		// The tweet is posted here so that its id comes from the server; the other targets use ids
		// the server already has.
		long tweetId = api.postNews(tweet).getId();
		ArticleType[] types = { ArticleType.ARTICLE, ArticleType.NEWS, ArticleType.RSS_NEWS, ArticleType.TWEET };
		// Matched to types by index: article 11, news 1, RSS item 21, then the new tweet.
		long[] ids = { 11, 1, 21, tweetId };
		for (int i = 0; i < types.length; i++) {
			// a comment, then a reply to it as the comment toolbar starts one
			Intent intent = new Intent().putExtra("articleId", ids[i]).putExtra("type", types[i].ordinal());
			write(intent, "第一");
			Comment first = comments(types[i], ids[i]).get(0);
			// The reply intent copies the comment intent and adds reply_to_id as a string and the
			// user name; the screen's title and the stored message both start with the same reply
			// prefix.
			AddCommentActivity activity = write(new Intent(intent).putExtra("reply_to_id", first.id + "").putExtra("userName", "老读者"), "同意");
			assertEquals("回复老读者:", activity.getSupportActionBar().getTitle().toString());
			Comment reply = comments(types[i], ids[i]).get(0);
			assertEquals("回复老读者:同意", reply.message);
			// replyToId is stored as the string form of the first comment's id.
			assertEquals(first.id + "", reply.replyToId);
		}
	}

	@Test
	public void commentOnATargetThatIsGone() throws Exception {
		// Id 999 is not on the server, so the post fails with the deleted-target toast, and the
		// screen still finishes.
		write(new Intent().putExtra("articleId", 999L).putExtra("type", ArticleType.ARTICLE.ordinal()), "还在吗");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.comments_post_deleted), ShadowToast.getTextOfLatestToast());
	}

	private List<Comment> comments(ArticleType type, long id) throws Exception {
		// Each kind of target reads its comments through a different API call; TWEET and any other
		// type take the default.
		switch (type) {
		case ARTICLE:
			return api.getComments(id, new Paging());
		case NEWS:
			return api.getNewsComments(id, new Paging());
		case RSS_NEWS:
			return api.getRSSNewsComments(id, new Paging());
		default:
			return api.getTweetComments(id, new Paging());
		}
	}
}
