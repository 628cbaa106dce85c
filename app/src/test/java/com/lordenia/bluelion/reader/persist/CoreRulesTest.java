package com.lordenia.bluelion.reader.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.util.KeyValue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * The rules the jobs rest on: a model parsed from the service's JSON, and a post stored and read
 * back from the local database.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void modelParsedFromJson() throws Exception {
		NewsForPost post = new NewsForPost(new JSONObject(
				"{\"id\": 7, \"title\": null, \"content\": \"正文\", \"created_at\": \"2013-05-03T09:15:00+08:00\"}"));
		assertEquals(7, post.id);
		assertNull(post.title);
		assertEquals("正文", post.content);
		assertNull(post.summary);
		assertEquals(0, post.commentCount);
		Calendar date = Calendar.getInstance();
		date.setTime(post.date);
		assertEquals(2013, date.get(Calendar.YEAR));
		assertEquals(15, date.get(Calendar.MINUTE));
		assertNull(new NewsForPost(new JSONObject("{\"created_at\": \"yesterday\"}")).date);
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
		post.id = db.saveNewsPost(post);

		NewsForPost stored = db.getNewsPost().get(0);
		assertEquals(post.id, stored.id);
		assertEquals("草稿", stored.title);
		assertEquals("你好 @老读者", stored.content);
		assertEquals("老读者", stored.mentions.get(0).getName());
		assertEquals(Long.valueOf(3), stored.mentions.get(0).getId());
	}
}
