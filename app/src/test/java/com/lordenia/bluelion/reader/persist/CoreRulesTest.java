/*
 * Checks model classes and local storage without a server. It covers JSON parsing of NewsForPost
 * and CategoryArticle, the sort orders of CategoryArticle and Book, and Paragraph snippet
 * splitting. It also covers saving and reloading a NewsForPost with mentions, equality of
 * CommentAtMe, and in-place updates of stored News and User rows. The last tests check the text
 * from Util.getSmartDate and that every local category has an icon. The database tests go through
 * the SQLitePersistenceServiceImpl singleton.
 */
package com.lordenia.bluelion.reader.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.Category;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.api.model.CommentAtMe;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.api.model.Paragraph;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.util.KeyValue;
import com.lordenia.bluelion.reader.util.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the jobs rest on: a model parsed from the service's JSON, and a post stored and read
 * back from the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void modelParsedFromJson() throws Exception {
		// A JSON null title stays null, the absent summary stays null, and the absent comment
		// count defaults to 0.
		NewsForPost post = new NewsForPost(new JSONObject(
				"{\"id\": 7, \"title\": null, \"content\": \"正文\", \"created_at\": \"2013-05-03T09:15:00+08:00\"}"));
		assertEquals(7, post.id);
		assertNull(post.title);
		assertEquals("正文", post.content);
		assertNull(post.summary);
		assertEquals(0, post.commentCount);
		Calendar date = Calendar.getInstance();
		date.setTime(post.date);
		// In any time zone whose offset is a whole number of hours, the year is 2013 and the
		// minute is 15, so these checks hold whatever the default zone.
		assertEquals(2013, date.get(Calendar.YEAR));
		assertEquals(15, date.get(Calendar.MINUTE));
		// An unparseable created_at leaves date null rather than throwing from the constructor.
		assertNull(new NewsForPost(new JSONObject("{\"created_at\": \"yesterday\"}")).date);

		CategoryArticle article = new CategoryArticle(new JSONObject(
				"{\"id\": 11, \"medium_image_url\": \"http://images.example/m.png\", \"original_image_url\": \"http://images.example/o.png\"}"));
		// medium_image_url goes to the field named meidumImageUrl, and original_image_url goes to
		// originalImageUrl.
		assertEquals("http://images.example/m.png http://images.example/o.png", article.meidumImageUrl + " " + article.originalImageUrl);
		// search results sort newest first, any without a date before them
		List<CategoryArticle> found = new ArrayList<CategoryArticle>();
		// A negative time gives an article with a null date.
		for (long time : new long[] { 1000, -1, 3000 }) {
			CategoryArticle a = new CategoryArticle();
			a.date = time < 0 ? null : new Date(time);
			found.add(a);
		}
		Collections.sort(found);
		// From the times 1000, none and 3000, the order is null, 3000, 1000: undated articles
		// first, then newest first.
		assertEquals(Arrays.asList(null, new Date(3000), new Date(1000)), Arrays.asList(found.get(0).date, found.get(1).date, found.get(2).date));
	}

	@Test
	public void booksSortByIdAndTextOfAnUnknownKindIsLeftWhole() throws Exception {
		List<Book> books = new ArrayList<Book>();
		for (long id : new long[] { 3, 1, 2 }) {
			Book book = new Book();
			book.id = id;
			books.add(book);
		}
		Collections.sort(books);
		// Ids 3, 1, 2 come out as 1, 2, 3.
		assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(books.get(0).id, books.get(1).id, books.get(2).id));

		// In the Java source, \\n becomes the JSON escape \n, so the plaintext content holds a
		// real newline between its two characters.
		Paragraph paragraph = new Paragraph(new JSONObject("{\"type\": \"p\", \"text\": [{\"kind\": \"aside\", \"content\": \"旁注\"},"
				+ " {\"kind\": \"plaintext\", \"content\": \"一\\n二\"}]}"), "sections/1.json");
		paragraph.parseNAsLineBreak();
		// The aside stays one snippet, so the plaintext with its one newline accounts for the
		// other three.
		assertEquals(4, paragraph.textSnippets.size());
		assertEquals("旁注", paragraph.textSnippets.get(0).content);
	}

	@Test
	public void postStoredAndReadBack() throws Exception {
		NewsForPost post = new NewsForPost();
		post.title = "草稿";
		post.content = "你好 @老读者";
		KeyValue mention = new KeyValue();
		mention.setId(3L);
		mention.setName("老读者");
		post.mentions.add(mention);
		SQLitePersistenceServiceImpl db = SQLitePersistenceServiceImpl.getInstance();
		// The id returned by saveNewsPost is kept so the reloaded row can be matched against it.
		post.id = db.saveNewsPost(post);

		// The post just saved is taken to be the first one returned.
		NewsForPost stored = db.getNewsPost().get(0);
		assertEquals(post.id, stored.id);
		assertEquals("草稿", stored.title);
		assertEquals("你好 @老读者", stored.content);
		assertEquals("老读者", stored.mentions.get(0).getName());
		assertEquals(Long.valueOf(3), stored.mentions.get(0).getId());
	}

	@Test
	public void repliesAtMeOfOneMomentAreOne() {
		Set<CommentAtMe> replies = new HashSet<CommentAtMe>();
		for (int i = 0; i < 2; i++) {
			CommentAtMe reply = new CommentAtMe();
			// Both replies get the same createdAt and nothing else, and the set keeps one, so
			// CommentAtMe equality and hashing rest on that date here.
			reply.createdAt = new Date(1367543700000L);
			replies.add(reply);
		}
		assertEquals(1, replies.size());
	}

	@Test
	public void storedRowsAreUpdatedInPlace() throws Exception {
		SQLitePersistenceServiceImpl db = SQLitePersistenceServiceImpl.getInstance();
		News item = new News();
		item.id = 7;
		db.insertNews(Collections.singletonList(item));
		// Setting true and then false must leave false, so the flag is updated in one place and
		// the later write wins.
		db.setNewsReadFlg(7L, true);
		db.setNewsReadFlg(7L, false);
		assertFalse(db.getNewsReadFlg(7L));

		User user = new User();
		user.uid = "42";
		user.loginName = "reader";
		user.nickName = "老读者";
		db.insertUser(user);
		user.nickName = "书虫";
		// The same user is inserted twice with a changed nickname, and the lookup by login must
		// return the newer nickname "书虫".
		db.insertUser(user);
		assertEquals("书虫", db.getUserByLogin("reader").nickName);
	}

	@Test
	public void dateOlderThanThreeDaysShowsTheDay() {
		// Five days back, in milliseconds (5 × 24 × 3600 × 1000).
		Date old = new Date(System.currentTimeMillis() - 5 * 24 * 3600 * 1000L);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(old), Util.getSmartDate(old, false));
	}

	@Test
	public void favoriteCategoryHasItsIconByCode() {
		// Every local category except "all" must have an icon under its code. The code is the
		// assertion message, so a failure names the category.
		CategoryHelper helper = new CategoryHelper(RuntimeEnvironment.getApplication());
		for (Category category : helper.buildLocalCategories()) {
			if (!"all".equals(category.code)) {
				assertNotNull(category.code, helper.categoryIcons.get(category.code));
			}
		}
	}
}
