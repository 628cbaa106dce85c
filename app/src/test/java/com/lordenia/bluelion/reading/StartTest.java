/*
 * Robolectric checks of the splash screen's two start paths. With no user stored on Config's
 * singleton, the login bar shows and imageButton1 stays invisible. Once a user with an access
 * token is set, imageButton1 shows instead, and after six seconds of main-looper time the splash
 * hands off to TabbedMainActivity, which must build all four tab specs.
 */
package com.lordenia.bluelion.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reading.activity.login.SplashActivity;
import com.lordenia.bluelion.reading.xihudushu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOffersLoginWithoutToken() {
		// Fails at once if Robolectric did not build the app's own application class, before any
		// screen is created.
		assertTrue(RuntimeEnvironment.getApplication() instanceof BluelionReadingApplication);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.login_bar).getVisibility());
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.imageButton1).getVisibility());
	}

	@Test
	public void splashWithTokenGoesOnToTheMainScreen() {
		User user = new User();
		user.loginName = "reader";
		user.accessToken = "token";
		// The user must be stored before the activity is built so the splash sees a token when it
		// starts; nothing in this test clears it again.
		Config.getInstance().setUser(user);
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.imageButton1).getVisibility());
		// Six seconds of simulated time lets any delayed hand-off posted on the main looper run
		// before the next started activity is read.
		ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TabbedMainActivity.class.getName(), next.getComponent().getClassName());

		// The main screen is built from the splash's own intent, so any extras it carries reach
		// it.
		TabbedMainActivity main = Robolectric.buildActivity(TabbedMainActivity.class, next).setup().get();
		for (String tag : new String[] { "books_store", "mobile_books_store", "interaction", "activities" }) {
			// The tag is passed as the failure message, so a missing spec names its tab.
			assertNotNull(tag, shadowOf(main.getTabHost()).getSpecByTag(tag));
		}
	}
}
