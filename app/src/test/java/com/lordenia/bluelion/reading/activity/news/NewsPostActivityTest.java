/*
 * A Robolectric test of the post-writing screen against the stub server, with
 * ShadowFileImageDecoder installed for the whole class. Helpers open the screen, pick a module in
 * the spinner and type a title and content, and they let the main looper run so that posted work
 * settles. The single test walks one chain of steps: the screen's input checks, saving a draft on
 * Up, reopening that draft in another module and sending it, then replacing an already sent image
 * with a new camera photo. Later steps read the drafts table and the server feed that the earlier
 * steps filled.
 */
package com.lordenia.bluelion.reading.activity.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.lordenia.bluelion.reader.api.impl.BluelionReadingImpl;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;
import com.lordenia.bluelion.test.ShadowFileImageDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class NewsPostActivityTest {

	private ReadingServer server;

	@Before
	public void start() throws Exception {
		server = Service.start();
		Service.login();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static NewsPostActivity open(Intent intent) {
		NewsPostActivity post = Robolectric.buildActivity(NewsPostActivity.class, intent).setup().get();
		// Idling the main looper for 100 ms runs whatever the screen posted during setup before
		// the caller inspects its views.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return post;
	}

	private static void choose(NewsPostActivity post, int module) {
		((Spinner) post.findViewById(R.id.spinner_type)).setSelection(module);
		// A spinner selection reaches its listener through the main looper, so idling lets the
		// module change take effect.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static void write(NewsPostActivity post, String title, String content) {
		((EditText) post.findViewById(R.id.editText_Title)).setText(title);
		((EditText) post.findViewById(R.id.editText_Content)).setText(content);
	}

	/** One test: the screen keeps the persistence service in a static final field (see InteractionPostActivityTest). */
	@Test
	public void contentChecksThenADraftSavedEditedInAnotherModuleAndPosted() throws Exception {
		// Opened with no draft extra, this is an empty post; the spinner lists three modules, and
		// 行业观察 is first.
		NewsPostActivity post = open(new Intent(RuntimeEnvironment.getApplication(), NewsPostActivity.class));
		Spinner modules = (Spinner) post.findViewById(R.id.spinner_type);
		assertEquals(3, modules.getCount());
		assertEquals("行业观察", modules.getItemAtPosition(0));
		// Send is triggered by passing a menu item with its id straight to onOptionsItemSelected.
		RoboMenuItem send = new RoboMenuItem(R.id.button_send);

		// the code's own checks: a title, and at least 20 characters of content
		write(post, " ", "一本好书，值得一读再读，推荐给每一位书友。");
		// A title of a single space counts as empty, so the title_empty toast shows even though
		// the content is long enough.
		post.onOptionsItemSelected(send);
		assertEquals(post.getString(R.string.title_empty), ShadowToast.getTextOfLatestToast());
		write(post, "好书推荐", "一本好书。");
		post.onOptionsItemSelected(send);
		// Five characters of content fail the 20-character minimum, and the screen stays open
		// after both rejections.
		assertEquals("内容至少需要20个字", ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());

		// Up: save as a draft, in the lion_books module (back asks too, and the screen waits)
		choose(post, 2);
		write(post, "好书推荐", "《西湖书简》写给读书人的七封信，一本好书，值得一读再读。");
		// Back with unsaved text only opens a dialog asking whether to save, so the screen must
		// not finish yet.
		pressBack(post);
		assertFalse(post.isFinishing());
		assertEquals(post.getString(R.string.tweet_save_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Up asks the same question; clicking item 0 of that list saves the draft and closes the
		// screen.
		post.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(post.isFinishing());
		// The draft is written in the background, so the test polls until exactly one saved post
		// exists.
		Service.waitFor(() -> SQLitePersistenceServiceImpl.getInstance().getNewsPost().size() == 1);
		NewsForPost draft = SQLitePersistenceServiceImpl.getInstance().getNewsPost().get(0);
		assertEquals("lion_books", draft.module);

		// the draft opened again: its texts and module; posted to industry_observer
		NewsPostActivity edit = open(new Intent(RuntimeEnvironment.getApplication(), NewsPostActivity.class)
				.putExtra(NewsPostActivity.PASS_NEWS_POST_KEY, draft));
		// Opening with the draft under PASS_NEWS_POST_KEY fills the title back in and selects
		// position 2 again, mapping the stored module back to the spinner.
		assertEquals("好书推荐", ((EditText) edit.findViewById(R.id.editText_Title)).getText().toString());
		assertEquals(2, ((Spinner) edit.findViewById(R.id.spinner_type)).getSelectedItemPosition());
		// Switching to position 0 sends the post to industry_observer; a successful send deletes
		// the draft, so the table is polled until it is empty.
		choose(edit, 0);
		edit.onOptionsItemSelected(send);
		assertTrue(edit.isFinishing());
		Service.waitFor(() -> SQLitePersistenceServiceImpl.getInstance().getNewsPost().isEmpty());
		List<News> feed = BluelionReadingImpl.getBluelionReadingInstance().getNewsByModule("industry_observer", null, true);
		assertEquals("好书推荐", feed.get(0).title);
		// The server lists the new post first in that module, with type tweet.
		assertEquals("tweet", feed.get(0).type);

		// a post whose image went out already, given a new photo: the new one goes out
		NewsForPost sent = new NewsForPost();
		sent.title = "书房";
		sent.content = "换了一张新照片，书架上又多了几本蓝狮子的新书，欢迎来看。";
		sent.module = "industry_observer";
		sent.thumbnailBig = "old.jpg";
		sent.imageFlg = true;
		NewsPostActivity photo = open(new Intent(RuntimeEnvironment.getApplication(), NewsPostActivity.class)
				.putExtra(NewsPostActivity.PASS_NEWS_POST_KEY, sent));
		photo.findViewById(R.id.imageButton_image).performClick();
		// Item 0 of the image dialog asks for the camera; its intent names a file in EXTRA_OUTPUT,
		// and the test writes a 32x24 JPEG there as a camera app would.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		// After the camera result the screen starts another activity for result within two seconds
		// of looper time; answering it with RESULT_OK as well completes the image choice.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// Toasts are cleared so that the success toast being waited for can only come from this
		// send.
		ShadowToast.reset();
		photo.onOptionsItemSelected(send);
		Service.waitFor(() -> photo.getString(R.string.message_tweet_send_suc).equals(ShadowToast.getTextOfLatestToast()));
		News posted = BluelionReadingImpl.getBluelionReadingInstance().getNewsByModule("industry_observer", null, true).get(0);
		assertEquals("书房", posted.title);
		// The small thumbnail must not end with old-small.jpg, which shows the new photo went out;
		// the message prints the actual value if the check fails.
		assertFalse(posted.thumbnailSmall, posted.thumbnailSmall.endsWith("/old-small.jpg"));
	}

	/** Back pressed and let go, as the key reaches a screen. */
	public static void pressBack(Activity screen) {
		// Down, then up, the order in which a real key press arrives; a screen that acts on the
		// key going up sees both events.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}
}
