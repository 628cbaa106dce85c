/*
 * Tests the interaction post screen in three phases: leaving a written draft, backing out of image
 * picking, and posting a camera photo that is cropped, sent and then found in the feed. A stub
 * ReadingServer is started and logged into before the test and stopped after it, and the
 * ShadowFileImageDecoder shadow is installed for the run. The write helper builds a fresh screen
 * with title and content filled in, and each phase uses its own screen. The phases share one test
 * for the reason its own comment gives.
 */
package com.lordenia.bluelion.reading.activity.xihudushu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.util.UpYun;
import com.lordenia.bluelion.reading.activity.cropimage.CropImageActivity;
import com.lordenia.bluelion.reading.activity.news.NewsPostActivityTest;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.lordenia.bluelion.test.Service;
import com.lordenia.bluelion.test.ShadowFileImageDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.server.ReadingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class InteractionPostActivityTest {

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

	private static InteractionPostActivity write(String title, String content) {
		InteractionPostActivity post = Robolectric.buildActivity(InteractionPostActivity.class).setup().get();
		((EditText) post.findViewById(R.id.editText_Title)).setText(title);
		((EditText) post.findViewById(R.id.editText_Content)).setText(content);
		return post;
	}

	/**
	 * One test: the screen keeps the persistence service in a static final field, and Robolectric
	 * keeps a class's statics from one test to the next while each test has its own database.
	 */
	@Test
	public void upOffersToLeaveWithoutSendingAndACameraPhotoPostShowsInTheFeed() throws Exception {
		// Up on a written post asks whether to leave; it no longer sends the post as well
		InteractionPostActivity draft = write("草稿", "这段话还没有写完，先留着明天再继续写下去吧。");
		// android.R.id.home is the Up item. The screen must answer it with a dialog and stay open
		// until the dialog is answered.
		draft.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AlertDialog leave = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(draft.getString(R.string.tweet_save_message), shadowOf(leave).getTitle().toString());
		assertFalse(draft.isFinishing());
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the positive button posted, after which the screen is
		// finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(draft.isFinishing());
		// so does back, and the screen waits for the answer
		InteractionPostActivity back = write("草稿", "这段话还没有写完，先留着明天再继续写下去吧。");
		NewsPostActivityTest.pressBack(back);
		assertFalse(back.isFinishing());
		assertEquals(back.getString(R.string.tweet_save_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// a gallery pick, or its crop, given up: nothing chosen
		back.findViewById(R.id.imageButton_image).performClick();
		// Item 1 of the chooser is the gallery. Cancelling its result must leave nothing chosen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(back).getNextStartedActivityForResult().intent;
		shadowOf(back).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		back.findViewById(R.id.imageButton_image).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		gallery = shadowOf(back).getNextStartedActivityForResult().intent;
		// A gallery pick returning a content URI starts a crop for result. Cancelling that crop
		// must also leave the screen open with no image.
		shadowOf(back).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
		shadowOf(back).receiveResult(shadowOf(back).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertFalse(back.isFinishing());

		// a post with a photo from the camera, cropped
		InteractionPostActivity post = write("书房一角", "窗边的书架上摆满了蓝狮子的书，阳光正好，适合读书。");
		post.findViewById(R.id.imageButton_image).performClick();
		AlertDialog choose = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Item 0 is the camera, which the screen must ask for an image capture.
		shadowOf(choose).clickOnItem(0);
		Intent camera = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera writes its photo where it was asked to
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes a 64×48 JPEG at the requested output path. The MD5 of that file plus ".jpg" is
		// the name the uploaded image is expected under.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		String name = UpYun.md5(photo) + ".jpg";
		// The camera result is delivered directly with request code 1 and no data, because the
		// photo is already at the output path. Idling for two seconds lets the screen start the
		// crop.
		post.onActivityResult(1, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		Intent crop = shadowOf(post).getNextStartedActivityForResult().intent;
		assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(photo.getPath(), crop.getStringExtra("image-path"));
		shadowOf(post).receiveResult(crop, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// After a successful crop, the image button shows the picture at its 64 px width.
		assertEquals(64, ((ImageButton) post.findViewById(R.id.imageButton_image)).getDrawable().getIntrinsicWidth());

		post.onOptionsItemSelected(new RoboMenuItem(R.id.button_send));
		// Send finishes the screen at once. The success toast waited for below shows the service
		// received the post.
		assertTrue(post.isFinishing());
		// the post goes out on its own thread; the feed is opened once the service has it
		final String sent = post.getString(R.string.message_tweet_send_suc);
		Service.waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));

		// the post, with its uploaded image, in the interaction feed and its detail page
		InteractionActivity feed = Robolectric.buildActivity(InteractionActivity.class).setup().get();
		final ListView list = ((PullToRefreshListView) feed.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		Service.waitFor(() -> InteractionActivityTest.titles(list).contains("书房一角"));
		News tweet = (News) list.getAdapter().getItem(2);
		assertEquals("书房一角", tweet.title);
		// The new post sits at adapter position 2. Its small thumbnail name is the uploaded name
		// with "-small" before the extension.
		assertEquals("http://images.example/tweet/image/" + name.replace(".jpg", "-small.jpg"), tweet.thumbnailSmall);
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		// The detail page embeds the full-size image with the photo's 64 by 48 size.
		assertTrue(InteractionActivityTest.page(shadowOf(feed).getNextStartedActivity()).data.contains("<img src=\"http://images.example/tweet/image/" + name + "\" width=\"64\" height=\"48\">"));
	}
}
