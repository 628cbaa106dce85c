/*
 * Runs the app end to end under Robolectric. It starts a ReadingServer through Service.start and
 * creates SplashActivity twice, first with no login and then after Service.login. On the second
 * run it follows the intent Splash started to build the next activity. Each screen is passed to
 * show, which prints the visible view tree with TextView text and renders the decor view into a
 * PNG. The main looper is idled for a set time after each start so that timed work posted by the
 * activities can run, and the server is stopped in finally even when a step throws.
 */
package com.lordenia.bluelion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordenia.bluelion.reading.activity.login.SplashActivity;
import com.lordenia.bluelion.test.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubs.server.ReadingServer;

/**
 * Starts the app as its host does: the reading service stand-in with the sample data, then the
 * launcher activity SplashActivity; prints what the screen shows and writes a PNG of it under
 * target/. After logging in (a stored token), Splash goes on to the main screen: shown too.
 * Run with: mvn -B verify -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

	@Test
	public void start() throws Exception {
		ReadingServer server = Service.start();
		try {
			SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
			// Advances the paused main looper's clock by one second and runs everything posted up
			// to then.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			show(splash, "splash");

			Service.login();
			splash = Robolectric.setupActivity(SplashActivity.class);
			// A longer idle than the first, so that Splash has started its next activity by the
			// time it is asked. getNextStartedActivity returns null otherwise, and mainClass would
			// then fail on the missing component.
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
			Intent next = shadowOf(splash).getNextStartedActivity();
			// The class is loaded by name from the intent, so the test does not depend on which
			// main screen Splash chooses.
			Activity main = Robolectric.buildActivity(mainClass(next), next).setup().get();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			show(main, "main");
		} finally {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> mainClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " (title: " + activity.getTitle() + ")");
		print(root, "  ");
		// createBitmap rejects a zero width or height, so this relies on setup having laid the
		// window out. NATIVE graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream fails to open.
		File file = new File("target/" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   screen written to " + file.getAbsolutePath());
	}

	private static void print(View view, String indent) {
		// An invisible or gone view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
