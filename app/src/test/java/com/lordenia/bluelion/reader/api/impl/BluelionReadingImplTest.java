/*
 * Exercises BluelionReadingImpl against a ReadingServer started before each test and stopped after
 * it. The tests cover register then login, the token being kept in Config and used by a later
 * call, the comment life cycle, server error messages, and calls refused for lack of a token. The
 * api field is the shared instance from getBluelionReadingInstance, and Config is process-wide, so
 * each test sets the user state it needs itself.
 */
package com.lordenia.bluelion.reader.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lordenia.bluelion.reader.api.BluelionApiException;
import com.lordenia.bluelion.reader.api.BluelionReading;
import com.lordenia.bluelion.reader.api.Paging;
import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.config.Config;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.test.Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.server.ReadingServer;

/**
 * The client of the reading service against its stand-in: the rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BluelionReadingImplTest {

	private ReadingServer server;
	private final BluelionReading api = BluelionReadingImpl.getBluelionReadingInstance();

	@Before
	public void setUp() throws Exception {
		server = Service.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registerThenLogInKeepsTheTokenAndSendsItBack() throws Exception {
		api.register("13900000001", "pass123");
		User user = api.login("13900000001", "pass123");
		assertNotNull(user.accessToken);
		// Storing the user is what puts the token into Config. The next assertion shows Config
		// returns the same token, and updateProfile then needs it.
		Config.getInstance().setUser(user);
		assertEquals(user.accessToken, Config.getInstance().getAccessToken());
		// a call that needs the token
		User updated = api.updateProfile("", "新名字", "", "");
		assertEquals("新名字", updated.nickName);
	}

	@Test
	public void commentPostedListedLikedAndDeleted() throws Exception {
		Service.login();
		Comment comment = new Comment();
		comment.articleId = 11;
		comment.message = "好文章";
		assertTrue(api.postComment(comment));

		// The first comment listed for article 11 is taken to be the one just posted.
		Comment posted = api.getComments(11, new Paging()).get(0);
		assertEquals("好文章", posted.message);
		assertFalse(posted.isLiked);

		api.likeArticleComment(posted);
		Comment liked = api.getComments(11, new Paging()).get(0);
		assertTrue(liked.isLiked);
		// The like raises the count by exactly one from the value read before, for example from 0
		// to 1.
		assertEquals(posted.likeCount + 1, liked.likeCount);

		assertTrue(api.deleteComments(posted.id));
		List<Comment> left = api.getComments(11, new Paging());
		// After the delete, either no comments are left or the first one listed is a different
		// comment.
		assertTrue(left.isEmpty() || left.get(0).id != posted.id);
	}

	@Test
	public void anErrorAnswerCarriesTheServersMessage() throws Exception {
		try {
			// A wrong password has to end in BluelionApiException carrying a non-empty message.
			// Any other outcome, a successful return included, fails the test.
			api.login("reader", "wrong");
			fail();
		} catch (BluelionApiException e) {
			assertNotNull(e.getErrorMsg());
			assertFalse(e.getErrorMsg().isEmpty());
		}
	}

	@Test
	public void aCallWithoutTokenIsRefusedAsUnauthorised() throws Exception {
		// A User with no access token set, so the favourite call has none to send.
		Config.getInstance().setUser(new User());
		// more than the connection pool holds: refused answers must not use it up
		for (int i = 0; i < 3; i++) {
			try {
				api.addArticleToFavourite(11);
				fail();
			} catch (BluelionAuthenticationException expected) {
			}
		}
	}
}
