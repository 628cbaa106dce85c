/*
 * Keeps the reader app's offline data in one SQLite database: category articles, news, RSS items,
 * books, bookmarks, reading records, users, queued news posts and comments that mention the user.
 * Constructing the class opens the database through the nested OpenHelper, which creates or
 * rebuilds the tables, and stores the instance for the static getInstance. Every public method
 * then works on the single shared db handle: writers bind model fields through
 * bindObjectToSQLiteStatement, and readers rebuild model objects or maps by column position. Most
 * failures are rethrown as PersistenceException, but some readers log and skip a bad row instead.
 */
package com.lordenia.bluelion.reader.persist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lordenia.bluelion.reader.BaseArticleActivity.ArticleType;
import com.lordenia.bluelion.reader.BaseArticleActivity.BluelionPair;
import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.api.model.CommentAtMe;
import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.util.KeyValue;
import com.lordenia.bluelion.reader.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLitePersistenceServiceImpl {

	/**
	 * Category articles are keyed by the server article id. created_at holds epoch milliseconds
	 * and readFlg holds 1 or 0, both written by bindObjectToSQLiteStatement.
	 */
	private static final String TABLE_CREATE_CATEGORY_ARTICLES = "CREATE TABLE  IF NOT EXISTS bluelion_category_articles"
			+ "(_id INTEGER PRIMARY KEY,"
			+ "category TEXT, "
			+ "title TEXT, "
			+ "summary TEXT, "
			+ "content TEXT, "
			+ "created_at TIMESTAMP, " + "readFlg BOOLEAN, " + "thumbnail TEXT)";

	/**
	 * The column order here fixes the bind positions 1 to 8 in insertCategoryArticles. Replacing a
	 * row on a duplicate _id discards the old values, so anything worth keeping must be read back
	 * and rebound.
	 */
	private static final String INSERT_CATEGORY_ARTICLES = "insert or replace into bluelion_category_articles"
			+ "(_id, category, title, summary, content, created_at, readflg, thumbnail) values (?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * sort_value sets the order of the bookshelf; getBooks sorts by it ascending and
	 * updateBooksIndexes rewrites it.
	 */
	private static final String TABLE_CREATE_BOOK = "CREATE TABLE IF NOT EXISTS bluelion_books"
			+ "(_id INTEGER PRIMARY KEY, " + "title TEXT, "
			+ "cover_url TEXT, " + "sort_value INTEGER)";

	/**
	 * insertBook binds sort_value as 0, so re-inserting an existing book through this replace
	 * resets its place on the shelf.
	 */
	private static final String INSERT_BOOKS = "insert or replace into bluelion_books"
			+ " (_id, title, cover_url, sort_value) VALUES (?,?,?,?)";


	/**
	 * feature_news separates featured items (1) from ordinary ones (0); the list readers filter on
	 * it, and module and type narrow getNewsByModule.
	 */
	public static final String TABLE_CREATE_NEWS = "CREATE TABLE IF NOT EXISTS bluelion_news"
			+ "(_id INTEGER PRIMARY KEY, "
			+ "title TEXT, "
			+ "summary TEXT, "
			+ "feature_news BOOLEAN, "
			+ "thumbnail_small TEXT,"
			+ "thumbnail_big TEXT,"
			+ "date TIMESTAMP,"
			+ "readFlg BOOLEAN,"
			+ "content TEXT, " + "module TEXT," + "module_name TEXT,"
			+ "type TEXT, " + "tag TEXT)";

	/**
	 * The bind order here puts content at 8 and readFlg at 9, while FIELDS_IN_NEWS puts readFlg
	 * last. Insert indexes and read indexes therefore differ and must be changed separately.
	 */
	private static final String INSERT_STR_NEWS = "insert or replace into bluelion_news"
			+ " (_id,title,summary,feature_news,thumbnail_small,thumbnail_big, date, content, readFlg, module, module_name, type, tag)"
			+ " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

	/**
	 * Because _id is INTEGER PRIMARY KEY it is the rowid, so an insert that leaves it out gets a
	 * fresh id from SQLite. sendFlg holds the post's sending state code.
	 */
	public static final String TABLE_CREATE_NEWS_POST = "CREATE TABLE IF NOT EXISTS bluelion_news_post"
			+ "(_id  INTEGER PRIMARY KEY, "
			+ "title TEXT, "
			+ "date TIMESTAMP,"
			+ "sendFlg INTEGER,"
			+ "content TEXT, "
			+ "image\tTEXT,"
			+ "ats\tTEXT,"
			+ "module TEXT," + "imageFlg BOOLEAN," + "tag TEXT)";

	/**
	 * _id is left out so SQLite picks a new one, which saveNewsPost returns to the caller as the
	 * post's local id.
	 */
	private static final String INSERT_STR_NEWS_POST = "insert or replace into bluelion_news_post"
			+ " (title,date,sendFlg,content,image,ats,module,tag,imageFlg)"
			+ " VALUES (?,?,?,?,?,?,?,?,?)";

	/**
	 * The where clause takes _id as the tenth bind, after the nine columns in the same order as
	 * the insert.
	 */
	private static final String UPDATE_STR_NEWS_POST = "update bluelion_news_post "
			+ " set title=?,date=?,sendFlg=?,content=?,image=?,ats=?,module=?,tag=?,imageFlg=? where _id=?";

	/**
	 * The sendFlg codes written by the helpers below are 1, 2 and 4; getNewsPost hides rows
	 * holding 4.
	 */
	private static final String SET_FAILED_NEWS_POST = "UPDATE bluelion_news_post set sendFlg=2 where _id=?";
	private static final String SET_SENDING_NEWS_POST = "UPDATE bluelion_news_post set sendFlg=1 where _id=?";

	private static final String SET_FLG_NEWS_POST = "UPDATE bluelion_news_post set sendFlg=4 where _id=?";

	/**
	 * Sets imageFlg to 1, which getNewsPost reads back as true.
	 */
	private static final String SET_IMAGE_FLG_NEWS_POST = "UPDATE bluelion_news_post set imageFlg=1 where _id=?";

	private static final String DELETE_NEWS_POST = "delete  from bluelion_news_post where _id=? ";

	private static final String SELECT_NEWS_POST = " select  (_id,title,date,sendFlg,content,image,ats,module,tag,imageFlg) from bluelion_news_post";

	/**
	 * Here _id is declared LONG rather than INTEGER, so it is not a rowid alias and insertRSSNews
	 * always binds the feed item's own id.
	 */
	private static final String TABLE_CREATE_RSS_NEWS = "CREATE TABLE IF NOT EXISTS rss_news"
			+ "(_id LONG PRIMARY KEY, " + "feed_code TEXT, "
			+ "source TEXT, " + "title TEXT, " + "summary TEXT, "
			+ "content TEXT, " + "created_at DATE,"
			+ "readFlg BOOLEAN, " + "lead_img_url TEXT)";

	/**
	 * Image rows are keyed by the ArticleType ordinal and the article id, so the same id can carry
	 * images under different article types.
	 */
	private static final String TABLE_CREATE_IMAGES = "CREATE TABLE IF NOT EXISTS article_images"
			+ "(_id LONG PRIMARY KEY, " + "type INTEGER, "
			+ "article_id LONG, " + "url TEXT, " + "pic_desc TEXT)";

	/**
	 * No _id is bound; the rows for one article are found again by type and article_id.
	 */
	private static final String INSERT_IMAGES = "insert or replace into article_images"
			+ " (type, article_id, url, pic_desc) values ( ?, ?, ?, ?)";

	private static final String TABLE_CREATE_ARTICLE_READ_REC = "CREATE TABLE IF NOT EXISTS article_reading_records"
			+ "(_id, LONG PRIMARY KEY, "
			+ "type INTEGER, "
			+ "article_id LONG, "
			+ "time_stamp DATE)";

	private static final String TABLE_CREATE_BOOK_READ_REC = "CREATE TABLE IF NOT EXISTS book_reading_records"
			+ "(_id, LONG PRIMARY KEY, "
			+ "book_id LONG, "
			+ "section_idx INTEGER, "
			+ "paragraph_offset INTEGER, "
			+ "percentage INTEGER, "
			+ "time_stamp DATE)";

	/**
	 * Each call binds the ArticleType ordinal, the article id and the current time in
	 * milliseconds.
	 */
	private static final String INSERT_ARTICLE_READ_REC = "insert or replace into article_reading_records"
			+ " (type, article_id, time_stamp) values (?, ?, ?)";

	/**
	 * Rows are written by saveBookReadingProgress and read back in this column order by
	 * getBookReadingProgress.
	 */
	private static final String INSERT_BOOK_READ_REC = "insert or replace into book_reading_records"
			+ " (book_id, section_idx, paragraph_offset, percentage, time_stamp) values (?, ?, ?, ?, ?)";

	private static final String INSERT_RSS_NEWS = "insert or replace into rss_news"
			+ "(_id, feed_code, source, title, summary, content, created_at, readFlg, lead_img_url)"
			+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * gender receives a boolean as 1 or 0, and birthday holds epoch milliseconds.
	 */
	private static final String TABLE_CREATE_USER = "CREATE TABLE IF NOT EXISTS bluelion_users"
			+ " (_id LONG PRIMARY KEY, " 
			+ "login TEXT, "
			+ "nickname TEXT, "
			+ "realname TEXT, " 
			+ "mobile TEXT, " 
			+ "email TEXT, "
			+ "gender TEXT, " 
			+ "weibo_id TEXT, " 
			+ "weixin TEXT, " 
			+ "department TEXT, " 
			+ "title TEXT, " 
			+ "province TEXT, " 
			+ "qq TEXT, " 
			+ "city TEXT, " 
			+ "workphone TEXT, " 
			+ "birthday DATE, " 
			+ "banner_image TEXT, " 
			+ "bio TEXT, " 
			+ "avatar_url TEXT, " 
			+ "nicknamePinYin TEXT, "
			+ "realnamePinYin TEXT)";

	/**
	 * _id comes last, at bind 21, because insertUser binds user.uid there after the twenty profile
	 * fields.
	 */
	private static final String INSERT_USER = "INSERT OR REPLACE INTO bluelion_users"
			+ " (login, nickname, realname, mobile, email, gender, weibo_id, weixin, department, title, "
			+ "province, qq, city, workphone, birthday, banner_image, bio, avatar_url, nicknamePinYin, realnamePinYin, _id)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * _id autoincrements on its own; id and type together identify a comment, as enforced by the
	 * unique index.
	 */
	private static final String TABLE_CREATE_COMMENT_AT_ME = "CREATE TABLE IF NOT EXISTS comments_at_me"
			+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ "id LONG, "
			+ "quote text, " 
			+ "uid LONG, " 
			+ "display_name text, " 
			+ "avatar_url text, " 
			+ "content text, " 
			+ "type text, " 
			+ "original_id LONG, " 
			+ "create_at DATE, " 
			+ "login text)";

	/**
	 * With this index, INSERT OR REPLACE on a comment whose id and type already exist deletes the
	 * old row and adds a new one with a higher _id.
	 */
	private static final String INDEX_COMMENT_AT_ME = "CREATE UNIQUE INDEX IF NOT EXISTS index_comments_at_me "
			+ "ON comments_at_me (id, type)";

	private static final String INSERT_COMMENT_AT_ME = "INSERT OR REPLACE INTO comments_at_me"
			+ "(id, quote, uid, display_name, avatar_url, content, type, original_id, create_at, login)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * txt_size is kept as TEXT; getBookmarks turns it back into a float with Float.valueOf.
	 */
	private static final String TABLE_CREATE_BOOKMARKS = "CREATE TABLE IF NOT EXISTS bluelion_bookmark"
			+ "(_id LONG PARIMARY KEY,"
			+ "book_id INTEGER, "
			+ "section_idx INTEGER, "
			+ "para_offset INTEGER, "
			+ "start_para INTEGER, "
			+ "txt_size TEXT, "
			+ "contents TEXT, " + "page_number INTEGER)";

	/**
	 * These names must match the table names in the CREATE statements above, since queries,
	 * deletes and drops use them.
	 */
	private static final String TABLE_NAME_CATEGORY_ARTICLES = "bluelion_category_articles";
	private static final String TABLE_NAME_BLUELION_BOOKS = "bluelion_books";
	private static final String TABLE_NAME_NEWS = "bluelion_news";
	private static final String TABLE_NAME_NEWS_POST = "bluelion_news_post";
	private static final String TABLE_NAME_IMAGES = "article_images";
	private static final String TABLE_NAME_ARTICLE_READ_REC = "article_reading_records";
	private static final String TABLE_NAME_BOOK_READ_REC = "book_reading_records";
	private static final String TABLE_NAME_RSS_NEWS = "rss_news";
	private static final String TABLE_NAME_USER = "bluelion_users";
	private static final String TABLE_NAME_COMMENT_AT_ME = "comments_at_me";
	private static final String TABLE_NAME_BOOKMARK = "bluelion_bookmark";
	private static final String INDEX_NAME_COMMENT_AT_ME = "index_comments_at_me";
	
	private static final String DROP_INDEX_COMMENT_AT_ME = "DROP INDEX IF EXISTS index_comments_at_me";

	/**
	 * These lists are passed either split on commas as a column array or whole as one column
	 * string. SQL ignores the spaces that splitting leaves in front of names, so both forms select
	 * the same columns.
	 */
	private static final String FIELDS_CATEGORY_ARTICLES = "_id, category, title, summary, content, created_at, readflg, thumbnail";
	private static final String FIELDS_RSS_NEWS = "_id, feed_code, source, title, summary, content, created_at, readFlg, lead_img_url";
	private static final String FIELDS_IN_ARTICLE_READ_REC = "type, article_id, time_stamp";
	/**
	 * Column order matches INSERT_USER, so getUserByLogin reads _id at index 20.
	 */
	private static final String FIELDS_USER = "login, nickname, realname, mobile, email, gender, weibo_id, weixin, department, title, "
			+ "province, qq, city, workphone, birthday, banner_image, bio, avatar_url, nicknamePinYin, realnamePinYin, _id";
	/**
	 * readFlg is last here, so the news readers take it from index 12.
	 */
	private static final String FIELDS_IN_NEWS = "_id,title,summary,feature_news,thumbnail_small,thumbnail_big, date, content, "
			+ "module, module_name, type, tag, readFlg";
	/**
	 * getNewsPost reads these by position: ats is index 6 and imageFlg index 9.
	 */
	private static final String FIELDS_IN_NEWS_POST = "_id,title,date,sendFlg,content,image,ats,module,tag,imageFlg";
	/**
	 * The bookmark reader takes contents at index 5 and page_number at index 6 in this order.
	 */
	private static final String FIELDS_IN_BOOKMARK = "book_id, section_idx, para_offset, start_para, txt_size, contents, page_number";
	private static final String FIELDS_COMMENT_AT_ME = "id, quote, uid, display_name, avatar_url, content, type, original_id, create_at, login";
	private static final String FIELDS_IN_BOOK = "_id, title, cover_url, sort_value";

	private static final String TAG = "SQLLitePersistenceService";

	/**
	 * The one writable connection shared by all methods, opened in the constructor.
	 */
	private SQLiteDatabase db;

	private static final String DATABASE_NAME = "bluelion_reading.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
	 * is opened.
	 */
	private static final int DATABASE_VERSION = 32;
	private Context context;
	/**
	 * Holds the most recently constructed service; getInstance returns null until the constructor
	 * has run once.
	 */
	private static SQLitePersistenceServiceImpl instance;

	/**
	 * getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade when
	 * the stored version is older than DATABASE_VERSION. That can take time, so it happens once
	 * here and every call after reuses db.
	 */
	public SQLitePersistenceServiceImpl(Context ctx) {
		this.context = ctx;
		OpenHelper openHelper = new OpenHelper(context);
		db = openHelper.getWritableDatabase();
		instance = this;
	}
	
	/**
	 * Returns whatever the last constructor call stored, with no lazy creation, so callers need an
	 * earlier construction with a Context.
	 */
	public static SQLitePersistenceServiceImpl getInstance() {
		return instance;
	}

	/**
	 * Inserts a list of CategoryArticles
	 * 
	 * @param categories
	 * @throws PersistenceException
	 */
	public void insertCategoryArticles(List<CategoryArticle> categories)
			throws PersistenceException {
		// One compiled statement is reused for every article in the list by overwriting its
		// bindings on each pass.
		SQLiteStatement insertStmt = null;
		try {
			insertStmt = db.compileStatement(INSERT_CATEGORY_ARTICLES);
			insertStmt.clearBindings();

			// Every article binds all eight positions, so values left from the previous article
			// never carry over.
			for (CategoryArticle article : categories) {
				bindObjectToSQLiteStatement(insertStmt, 1, article.id);
				bindObjectToSQLiteStatement(insertStmt, 2, article.categoryCode);
				bindObjectToSQLiteStatement(insertStmt, 3, article.title);
				bindObjectToSQLiteStatement(insertStmt, 4, article.summary);
				bindObjectToSQLiteStatement(insertStmt, 5, article.encoded);
				bindObjectToSQLiteStatement(insertStmt, 6, article.date);
				// The read flag is looked up before the replace, because the replace deletes the
				// old row; an article that was read stays read. A new article has no row yet and
				// gets false.
				bindObjectToSQLiteStatement(insertStmt, 7, getArticleReadFlg(article.id));
				bindObjectToSQLiteStatement(insertStmt, 8, article.smallImageUrl);
				// Nothing wraps the loop in a transaction, so if an article fails partway, the
				// articles before it stay saved.
				insertStmt.executeInsert();
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}

	}

	/**
	 * Returns null when the article is not stored or its content column is null.
	 */
	public String getArticleContent(Long articleId) throws PersistenceException {
		return getArticleContent(TABLE_NAME_CATEGORY_ARTICLES, "content", articleId);
	}

	/**
	 * Gets all CategoryArticles for a given category
	 * 
	 * @param category
	 * @return
	 * @throws PersistenceException
	 */
	public List<CategoryArticle> getCategoryArticles(String category)
			throws PersistenceException {
		List<CategoryArticle> categories = new ArrayList<CategoryArticle>();
		Cursor cursor = null;

		try {
			// The newest 20 rows of the category, newest first by the epoch-millisecond
			// created_at.
			cursor = db.query(TABLE_NAME_CATEGORY_ARTICLES, FIELDS_CATEGORY_ARTICLES.split(","), 
								  "category = ?",
								  new String[] { category },
								  null, null,
								  "created_at desc",
								  "20");

			if (cursor.moveToFirst()) {
				do {
					try {
						CategoryArticle article = new CategoryArticle();
						article.categoryCode = category;
						// _id comes back as text and is parsed to a long; a row that fails to
						// parse or read goes to the inner catch, is logged and skipped, and the
						// rest of the list still loads.
						article.id = Long.parseLong(cursor.getString(0));
						article.title = cursor.getString(2);
						article.summary = cursor.getString(3);
						article.encoded = cursor.getString(4);
						// created_at was bound as milliseconds, so getLong rebuilds the same
						// instant.
						article.date = new Date(cursor.getLong(5));
						article.smallImageUrl = cursor.getString(7);
						categories.add(article);
					}catch(Exception e) {
						Log.e(TAG, "There was a problem trying to parse this date for category articles " + category);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return categories;
	}

	/**
	 * Get a list of category articles from any category
	 * @return
	 * @throws PersistenceException
	 */
	public List<CategoryArticle> getCategoryArticles()
			throws PersistenceException {
		List<CategoryArticle> categories = new ArrayList<CategoryArticle>();
		Cursor cursor = null;

		try {
			// Same as the filtered version but across every category, so categoryCode comes from
			// column 1 of each row.
			cursor = db.query(TABLE_NAME_CATEGORY_ARTICLES, FIELDS_CATEGORY_ARTICLES.split(","),
								null, null, null, null, "created_at desc", "20");

			if (cursor.moveToFirst()) {
				do {
					try {
						CategoryArticle article = new CategoryArticle();
						article.categoryCode = cursor.getString(1);
						article.id = Long.parseLong(cursor.getString(0));
						article.title = cursor.getString(2);
						article.summary = cursor.getString(3);
						article.encoded = cursor.getString(4);
						article.date = new Date(cursor.getLong(5));
						article.smallImageUrl = cursor.getString(7);
						categories.add(article);
					}catch(Exception e) {
						Log.e(TAG, "There was a problem trying to parse this date for category articles", e);
					}
					
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return categories;
	}

	/**
	 * Writes a boolean flag into the category articles table; an id with no row updates nothing.
	 */
	public void setArticleReadFlg(Long articleId, boolean isRead) {
		setArticleReadFlag(articleId, TABLE_NAME_CATEGORY_ARTICLES, "readFlg",
				isRead);
	}

	/**
	 * Gets the boolean flag representing read status for an article
	 * 
	 * @param articleId
	 * @return
	 */
	public boolean getArticleReadFlg(Long articleId) {
		// Yields false both for an unread article and for an id not yet stored.
		return getArticleReadFlag(articleId, TABLE_NAME_CATEGORY_ARTICLES,
				"readFlg");
	}

	/**
	 * Updates the content of an article
	 * 
	 * @param article
	 * @param imgs
	 * @return
	 * @throws PersistenceException
	 */
	public int updateArticle(CategoryArticle article, List<BluelionPair<String, String>> imgs) throws PersistenceException {
		// Content is updated first and the images saved after it; the returned count is rows
		// changed by the content update, 0 when the article is not stored.
		int updated = updateArticleContent(article.id,
				TABLE_NAME_CATEGORY_ARTICLES, "content", article.encoded);
		saveArticleImages(article.id, ArticleType.ARTICLE, imgs);
		return updated;
	}

	/**
	 * Updates a single column of the row whose _id matches. The id is passed as a string argument,
	 * which SQLite compares against the numeric key.
	 */
	private int updateArticleContent(long articleId, String tableName,
			String fieldName, String content) throws PersistenceException {
		try {
			ContentValues cv = new ContentValues();
			cv.put(fieldName, content);

			int rowsAffected = db.update(tableName, cv, "_id = ?",
									new String[] { "" + articleId });
			return rowsAffected;
		} catch (Exception e) {
			throw new PersistenceException("Fail to update article " + articleId + " to local database", e);
		}
	}

	/**
	 * Saves all the image URLs associated with an article
	 * 
	 * @param articleId
	 * @param type
	 * @param imgs
	 * @throws PersistenceException
	 */
	private void saveArticleImages(long articleId, ArticleType type, List<BluelionPair<String, String>> imgs) throws PersistenceException {
		SQLiteStatement insertStmt = null;
		// Checks whether any image row already exists for this type and article before adding
		// anything.
		Cursor cursor = db.query(TABLE_NAME_IMAGES, 
								 new String[] { "_id" }, 
								 "type = ? and article_id = ?",
								 new String[] { "" + type.ordinal(), "" + articleId },
								 null, null, null);

		// Images are written only the first time: once an article has any image row, later calls
		// leave the stored images unchanged, even with a different list. A null list writes
		// nothing.
		if (!cursor.moveToFirst()) {
			if (imgs != null) {
				try {
					// Each pair yields one row: the first value goes into url and the second into
					// pic_desc.
					insertStmt = db.compileStatement(INSERT_IMAGES);
					insertStmt.clearBindings();

					for (BluelionPair<String, String> imgUrl : imgs) {
						bindObjectToSQLiteStatement(insertStmt, 1, type.ordinal());
						bindObjectToSQLiteStatement(insertStmt, 2, articleId);
						bindObjectToSQLiteStatement(insertStmt, 3, imgUrl.getFirst());
						bindObjectToSQLiteStatement(insertStmt, 4, imgUrl.getSecond());
						
						insertStmt.executeInsert();
					}
				} catch (Exception e) {
					throw new PersistenceException(
							"failed to save images for article", e);
				} finally {
					if (insertStmt != null) {
						insertStmt.close();
					}
					
					if(cursor != null) {
						cursor.close();
					}
				}
			}
		}
		cursor.close();
	}

	/**
	 * Gets all the images associated with an article
	 * 
	 * @param type
	 * @param articleId
	 * @return
	 * @throws PersistenceException
	 */
	public ArrayList<BluelionPair<String, String>> getArticleImages(
			ArticleType type, long articleId) throws PersistenceException {
		ArrayList<BluelionPair<String, String>> list = new ArrayList<BluelionPair<String, String>>();
		try {
			// The single array element holds both column names, which still selects url then
			// pic_desc as indexes 0 and 1.
			Cursor cursor = db.query(TABLE_NAME_IMAGES, new String[] { "url, pic_desc" }, 
					"type = ? and article_id = ?", 
					new String[] { "" + type.ordinal(), "" + articleId},
					null, null, null);

			// Rows come back in storage order with no ORDER BY; an empty result gives an empty
			// list, not null.
			if (cursor.moveToFirst()) {
				do {
					try {
						BluelionPair<String, String> pair = new BluelionPair<String, String>();
						pair.setFirst(cursor.getString(0));
						pair.setSecond(cursor.getString(1));
			
						list.add(pair);
					} catch (Exception e) {
						Log.e(TAG, "failed to get article images", e);
					}
				} while (cursor.moveToNext());
			}

			return list;
		} catch (Exception e) {
			throw new PersistenceException("failed to ge images", e);
		}
	}

	/**
	 * Returns true if a book already exists
	 * 
	 * @param bookId
	 * @return
	 */
	public boolean checkBookExists(long bookId) {
		// Any row with the id counts; the selected columns are never read.
		Cursor cursor = db.rawQuery("select * from bluelion_books where _id = ?", new String[] { "" + bookId });
		try {
			if (cursor.moveToFirst()) {
				return true;
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return false;
	}

	/**
	 * Adds or replaces one book by id. sort_value is always written as 0, so a new book or a
	 * re-inserted one sorts with the others still at 0.
	 */
	public void insertBook(Book book) throws PersistenceException {
		SQLiteStatement insertStmt = null;

		try {
			insertStmt = db.compileStatement(INSERT_BOOKS);
			insertStmt.clearBindings();

			bindObjectToSQLiteStatement(insertStmt, 1, book.id);
			bindObjectToSQLiteStatement(insertStmt, 2, book.title);
			bindObjectToSQLiteStatement(insertStmt, 3, book.coverUrl);
			bindObjectToSQLiteStatement(insertStmt, 4, 0);

			insertStmt.executeInsert();

		} catch (Exception e) {
			throw new PersistenceException("Fail to insert book to database", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}

	}

	/**
	 * Deletes a book
	 * 
	 * @param bookId
	 * @throws PersistenceException
	 */
	public void deleteBook(Long bookId) throws PersistenceException {
		try {
			// Only the book row is deleted; bookmarks and reading progress for that book are left
			// in their own tables.
			db.delete(TABLE_NAME_BLUELION_BOOKS, "_id = ?", new String[] { String.valueOf(bookId) });
		} catch (Exception e) {
			throw new PersistenceException("Fail to insert book to database", e);
		}
	}

	/**
	 * Gets a single book
	 * 
	 * @param bookId
	 * @return
	 * @throws PersistenceException
	 */
	public Book getBook(Long bookId) throws PersistenceException {
		Cursor cursor = null;

		try {
			// Returns null when no book has this id.
			cursor = db.rawQuery("SELECT " + FIELDS_IN_BOOK + " FROM " + TABLE_NAME_BLUELION_BOOKS
									+ " where _id = ?", new String[] { "" + bookId });

			Book book = null;
			if (cursor.moveToFirst()) {
				book = new Book();

				// The id column is read as text and parsed as an int, so an id past the int range
				// makes the method throw PersistenceException.
				book.id = Integer.parseInt(cursor.getString(0));
				book.title = cursor.getString(1);
				book.coverUrl = cursor.getString(2);
			}
			return book;
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Get a list of books
	 * Ordered by sort_value ASC
	 * 
	 * @return
	 * @throws PersistenceException
	 */
	public List<Book> getBooks() throws PersistenceException {
		List<Book> books = new ArrayList<Book>();
		Cursor cursor = null;
		try {
			// Books with equal sort_value, such as several freshly inserted at 0, come back in no
			// fixed order among themselves.
			cursor = db.rawQuery("SELECT " + FIELDS_IN_BOOK + " FROM " + TABLE_NAME_BLUELION_BOOKS
											+ " ORDER BY sort_value ASC", null);
			if (cursor.moveToFirst()) {
				do {
					try {
						Book book = new Book();
						// A book row that fails to parse is logged and left out, and the remaining
						// books still load.
						book.id = Integer.parseInt(cursor.getString(0));
						book.title = cursor.getString(1);
						book.coverUrl = cursor.getString(2);
						books.add(book);
					}catch(Exception e) {
						Log.e(TAG, "failed to get books ", e);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return books;
	}

	/**
	 * Stores each book's position in the list as its sort value
	 * 
	 * @param books
	 */
	public void updateBooksIndexes(List<Book> books) {
		// The list position becomes sort_value: for books [A, B, C], A gets 0, B gets 1 and C gets
		// 2. Each update runs by itself, so books missing from the list keep their old values.
		for (int i = 0; i < books.size(); ++i) {
			Book b = books.get(i);
			ContentValues cv = new ContentValues();
			cv.put("sort_value", i);
			db.update(TABLE_NAME_BLUELION_BOOKS, cv, "_id=?", new String[] {String.valueOf(b.id)});
		}
	}

	/**
	 * Marks a news row read or unread; booleans go through ContentValues and SQLite keeps them as
	 * 1 or 0.
	 */
	public void setNewsReadFlg(Long newsId, boolean isRead) {
		setArticleReadFlag(newsId, TABLE_NAME_NEWS, "readFlg", isRead);
	}

	public boolean getNewsReadFlg(Long newsId) {
		return getArticleReadFlag(newsId, TABLE_NAME_NEWS, "readFlg");
	}

	/**
	 * Gets news article content
	 * 
	 * @param newsId
	 * @return
	 * @throws PersistenceException
	 */
	public String getNewsContent(Long newsId) throws PersistenceException {
		return getArticleContent(TABLE_NAME_NEWS, "content", newsId);
	}

    /**
     * Shared by the three content getters: it returns the named column of the row with this _id,
     * or null when no such row exists.
     */
    private String getArticleContent(String tableName, String fieldName, 
    									long articleId) throws PersistenceException {
    	Cursor cursor = null;
        try {
            cursor = db.query(tableName, new String[] { fieldName },
            								  "_id = ?",
                                			  new String[] { "" + articleId }, 
                                			  null, null, null);
            // Only the first row is read, since _id is the primary key of every table this is used
            // on.
            if (cursor.moveToFirst()) {
            	return cursor.getString(0);
            }
            
            return null;
        } catch (Exception e) {
            throw new PersistenceException("获取文章内容失败", e);
        } finally {
        	if(cursor != null) {
        		cursor.close();
        	}
        }
    }

	/**
	 * Gets the content for a rss news
	 * @param rssNewsId
	 * @return
	 * @throws PersistenceException
	 */
	public String getRSSNewsContent(long rssNewsId) throws PersistenceException {
		return getArticleContent(TABLE_NAME_RSS_NEWS, "content", rssNewsId);
	}

	/**
	 * Inserts a list of news
	 * 
	 * @param news
	 * @throws PersistenceException
	 */
	public void insertNews(List<News> news) throws PersistenceException {
		SQLiteStatement insertStmt = null;

		try {
			// One compiled statement serves the whole list, as in insertCategoryArticles.
			insertStmt = db.compileStatement(INSERT_STR_NEWS);
			insertStmt.clearBindings();

			for (News item : news) {

				bindObjectToSQLiteStatement(insertStmt, 1, item.id);
				bindObjectToSQLiteStatement(insertStmt, 2, item.title);
				bindObjectToSQLiteStatement(insertStmt, 3, item.summary);
				// featureNews binds as 1 or 0, which the readers filter with feature_news = 0 or
				// 1.
				bindObjectToSQLiteStatement(insertStmt, 4, item.featureNews);
				bindObjectToSQLiteStatement(insertStmt, 5, item.thumbnailSmall);
				bindObjectToSQLiteStatement(insertStmt, 6, item.thumbnailBig);
				bindObjectToSQLiteStatement(insertStmt, 7, item.date);
				// A listed item carries no content: the page stored when it was read stays.
				bindObjectToSQLiteStatement(insertStmt, 8, item.content != null ? item.content : getNewsContent(item.id));
				// The read flag is read back before the replace so an item the user has opened
				// stays marked read after a refresh.
				bindObjectToSQLiteStatement(insertStmt, 9, getNewsReadFlg(item.id));
				bindObjectToSQLiteStatement(insertStmt, 10, item.module);
				bindObjectToSQLiteStatement(insertStmt, 11, item.moduleName);
				bindObjectToSQLiteStatement(insertStmt, 12, item.type);
				bindObjectToSQLiteStatement(insertStmt, 13, item.tag);

				insertStmt.executeInsert();

			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}

	}

	/**
	 * Gets all news
	 * 
	 * @return
	 * @throws PersistenceException
	 */
	public List<News> getNews() throws PersistenceException {
		List<News> news = new ArrayList<News>();
		Cursor cursor = null;
		try {
			// Non-featured news only, newest first; LIMIT 0, 20 means offset 0 and at most 20
			// rows.
			cursor = db.rawQuery("SELECT " + FIELDS_IN_NEWS + " FROM " + TABLE_NAME_NEWS 
											+ " where feature_news = 0 order by date desc LIMIT 0, 20", null);

			if (cursor.moveToFirst()) {
				do {
					try {
						News entry = new News();
						entry.id = Long.parseLong(cursor.getString(0));
						entry.title = cursor.getString(1);
						entry.summary = cursor.getString(2);
						// feature_news and readFlg were stored as 1 or 0, so comparing with 1
						// restores the booleans.
						entry.featureNews = cursor.getLong(3) == 1;
						entry.thumbnailSmall = cursor.getString(4);
						entry.thumbnailBig = cursor.getString(5);
						// date holds epoch milliseconds, the value bound from News.date.
						entry.date = new Date(cursor.getLong(6));
						entry.content = cursor.getString(7);
						entry.module = cursor.getString(8);
						entry.moduleName = cursor.getString(9);
						entry.type = cursor.getString(10);
						entry.tag = cursor.getString(11);
						entry.readFlg = cursor.getInt(12) == 1;
						news.add(entry);
					}catch(Exception e) {
						Log.e(TAG, "failed to get all news ", e);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return news;
	}
	
	/**
	 * Gets all news for a given module
	 * 
	 * @param moduleCode
	 * @return
	 * @throws PersistenceException
	 */
	public List<News> getNewsByModule(String moduleCode)
			throws PersistenceException {
		List<News> news = new ArrayList<News>();
		Cursor cursor = null;

		try {
			// The text '0' still matches rows holding 0, because the BOOLEAN column has numeric
			// affinity and SQLite converts the literal before comparing. The type must be exactly
			// 'news'.
			cursor = db.rawQuery("SELECT " + FIELDS_IN_NEWS + " FROM " + TABLE_NAME_NEWS 
											+ " where module = ? and type = 'news' and feature_news='0' order by date desc LIMIT 0, 20",
											new String[] { String.valueOf(moduleCode) });

			if (cursor.moveToFirst()) {
				do {
					try {
						News entry = new News();
						entry.id = Long.parseLong(cursor.getString(0));
						entry.title = cursor.getString(1);
						entry.summary = cursor.getString(2);
						entry.featureNews = cursor.getLong(3) == 1;
						entry.thumbnailSmall = cursor.getString(4);
						entry.thumbnailBig = cursor.getString(5);
						entry.date = new Date(cursor.getLong(6));
						entry.content = cursor.getString(7);
						entry.module = cursor.getString(8);
						entry.moduleName = cursor.getString(9);
						entry.type = cursor.getString(10);
						entry.tag = cursor.getString(11);
						entry.readFlg = cursor.getInt(12) == 1;
						news.add(entry);
					}catch(Exception e) {
						Log.e(TAG, "failed to get news by module", e);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return news;
	}

	/**
	 * Updates the content of a news
	 * 
	 * @param aNews
	 * @param imgs
	 * @return
	 * @throws PersistenceException
	 */
	public long updateNews(News aNews, List<BluelionPair<String, String>> imgs)
			throws PersistenceException {
		// Content is updated before the images, as in updateArticle; the images are again kept
		// only the first time.
		int updated = updateArticleContent(aNews.id, TABLE_NAME_NEWS,
				"content", aNews.content);
		saveArticleImages(aNews.id, ArticleType.NEWS, imgs);
		return updated;
	}

	public List<News> getFeaturedNews() throws PersistenceException {
		List<News> news = new ArrayList<News>();
		Cursor cursor = null;
		try {
			// Featured items across all modules, with no row limit, newest first.
			cursor = db.rawQuery("SELECT " + FIELDS_IN_NEWS + " FROM " + TABLE_NAME_NEWS 
							+ " where  feature_news = 1 order by date desc", null);

			if (cursor.moveToFirst()) {
				do {
					try {
						News entry = new News();
						entry.id = Long.parseLong(cursor.getString(0));
						entry.title = cursor.getString(1);
						entry.summary = cursor.getString(2);
						entry.featureNews = cursor.getLong(3) == 1;
						entry.thumbnailSmall = cursor.getString(4);
						entry.thumbnailBig = cursor.getString(5);
						entry.date = new Date(cursor.getLong(6));
						entry.content = cursor.getString(7);
						entry.module = cursor.getString(8);
						entry.moduleName = cursor.getString(9);
						entry.type = cursor.getString(10);
						entry.tag = cursor.getString(11);
						entry.readFlg = cursor.getInt(12) == 1;
						news.add(entry);
					}catch(Exception e) {
						Log.e(TAG, "failed to get news ", e);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException("Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return news;
	}

	public List<News> getFeaturedNews(String moduleCode) throws PersistenceException {
		List<News> news = new ArrayList<News>();
		Cursor cursor = null;
		try {
			// Featured items for one module; the module code is passed with String.valueOf, so a
			// null code becomes the text "null".
			cursor = db.rawQuery("SELECT " + FIELDS_IN_NEWS + " FROM " + TABLE_NAME_NEWS 
					+ " where  feature_news = 1 and module = ? order by date desc",
					new String[] { String.valueOf(moduleCode) });
			if (cursor.moveToFirst()) {
				do {
					try {
						News entry = new News();
						entry.id = Long.parseLong(cursor.getString(0));
						entry.title = cursor.getString(1);
						entry.summary = cursor.getString(2);
						entry.featureNews = cursor.getLong(3) == 1;
						entry.thumbnailSmall = cursor.getString(4);
						entry.thumbnailBig = cursor.getString(5);
						entry.date = new Date(cursor.getLong(6));
						entry.content = cursor.getString(7);
						entry.module = cursor.getString(8);
						entry.moduleName = cursor.getString(9);
						entry.type = cursor.getString(10);
						entry.tag = cursor.getString(11);
						entry.readFlg = cursor.getInt(12) == 1;
						news.add(entry);
					}catch(Exception e) {
						Log.e(TAG, "failed to get news ", e);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return news;
	}

	/**
	 * Inserts a list of RSS news
	 * @param news
	 * @throws PersistenceException
	 */
	public void insertRSSNews(List<Map<String, Object>> news) throws PersistenceException {
		SQLiteStatement insertStmt = null;
		try {
			insertStmt = db.compileStatement(INSERT_RSS_NEWS);
			insertStmt.clearBindings();

			// Each map must carry an "id" whose toString parses as a long; without one the method
			// throws PersistenceException.
			for (Map<String, Object> item : news) {
				bindObjectToSQLiteStatement(insertStmt, 1, item.get("id"));
				bindObjectToSQLiteStatement(insertStmt, 2, item.get("feed_code"));
				bindObjectToSQLiteStatement(insertStmt, 3, item.get("source"));
				bindObjectToSQLiteStatement(insertStmt, 4, item.get("title"));
				bindObjectToSQLiteStatement(insertStmt, 5, item.get("summary"));
				// A listed item carries no content: the page stored when it was read stays, as the
				// read flag does.
				bindObjectToSQLiteStatement(insertStmt, 6, item.get("content") != null ? item.get("content")
						: getRSSNewsContent(Long.valueOf(item.get("id").toString())));
				// created_at is bound through bindObjectToSQLiteStatement, so a Date value becomes
				// milliseconds, while other types are stored as they are.
				bindObjectToSQLiteStatement(insertStmt, 7, item.get("created_at"));
				// The previous read flag is looked up by id and rebound so the replace keeps it.
				bindObjectToSQLiteStatement(insertStmt, 8, getRSSNewsReadFlg(Long.valueOf(item.get("id").toString())));
				bindObjectToSQLiteStatement(insertStmt, 9, item.get("lead_img_url"));
				insertStmt.executeInsert();

			}
		} catch (Exception e) {
			throw new PersistenceException("Fail to get Categories from local database", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}

	}

	/**
	 * Returns a list of rss news
	 * @return
	 * @throws PersistenceException
	 */
	public List<Map<String, Object>> getRSSNews() throws PersistenceException {
		List<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
		Cursor cursor = null;
		try {
			// All stored RSS items, newest first, with no limit; each becomes a map with the same
			// keys the insert reads, apart from read_flag.
			cursor = db.rawQuery("SELECT " + FIELDS_RSS_NEWS 
										+ " FROM " + TABLE_NAME_RSS_NEWS 
										+ " order by created_at desc", null);

			if (cursor.moveToFirst()) {
				do {
					try {
						Map<String, Object> entry = new HashMap<String, Object>();
						entry.put("id", cursor.getLong(0));
						entry.put("feed_code", cursor.getString(1));
						entry.put("source", cursor.getString(2));
						entry.put("title", cursor.getString(3));
						entry.put("summary", cursor.getString(4));
						entry.put("content", cursor.getString(5));
						// created_at is rebuilt from milliseconds, so a row stored from a non-Date
						// value comes back as some other instant or fails and is skipped.
						entry.put("created_at", new Date(cursor.getLong(6)));
						// Any stored nonzero value reads back as true.
						entry.put("read_flag",
								cursor.getInt(7) == 0 ? false : true);
						entry.put("lead_img_url", cursor.getString(8));
						news.add(entry);
					}catch(Exception e) {
						Log.e(TAG, "failed to get all rss news ", e);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException("Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return news;
	}

	/**
	 * Gets rss articles for a given feed
	 * @param feedId
	 * @return
	 * @throws PersistenceException
	 */
	public ArrayList<Map<String, Object>> getRSSNewsByFeed(String feedId) throws PersistenceException {
		ArrayList<Map<String, Object>> news = new ArrayList<Map<String, Object>>();
		Cursor cursor = null;
		try {
			// The feed code is matched exactly; rows are newest first and unlimited.
			cursor = db.query(TABLE_NAME_RSS_NEWS, FIELDS_RSS_NEWS.split(","),
										"feed_code = ?",
										new String[] { feedId },
										null, 
										null,
										"created_at desc");

			if (cursor.moveToFirst()) {
				do {
					try {
						Map<String, Object> entry = new HashMap<String, Object>();
						entry.put("id", cursor.getLong(0));
						entry.put("feed_code", cursor.getString(1));
						entry.put("source", cursor.getString(2));
						entry.put("title", cursor.getString(3));
						entry.put("summary", cursor.getString(4));
						entry.put("content", cursor.getString(5));
						entry.put("created_at", new Date(cursor.getLong(6)));
						entry.put("read_flag", cursor.getInt(7) == 0 ? false: true);
						entry.put("lead_img_url", cursor.getString(8));
						// comments_count is always 0 here; no comment count is stored locally.
						entry.put("comments_count", 0);
						news.add(entry);
					} catch(Exception e) {
						Log.e(TAG, "failed to get RSS news ", e);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return news;
	}
	
	/**
	 * Updates the content for a rss article
	 * @param news
	 * @param imgs
	 * @return
	 * @throws PersistenceException
	 */
	public long updateRSSNews(Map<String, Object> news,
			List<BluelionPair<String, String>> imgs)
			throws PersistenceException {
		// Images are saved before the content. The map must hold non-null "id" and "content"; a
		// null content throws NullPointerException after the images have already been written.
		saveArticleImages(Long.valueOf(news.get("id").toString()),
				ArticleType.RSS_NEWS, imgs);
		return updateArticleContent(Long.valueOf(news.get("id").toString()),
				TABLE_NAME_RSS_NEWS, "content", news.get("content").toString());
	}
	
	/**
	 * Updates only the flag column, leaving the stored content and images in place.
	 */
	public void setRSSNewsReadFlg(Long newsId, boolean readFlg) {
		setArticleReadFlag(newsId, TABLE_NAME_RSS_NEWS, "readFlg", readFlg);
	}

	/**
	 * Set the read flag for an article
	 * @param articleId
	 * @param tableName
	 * @param fieldName
	 * @param status
	 */
	private void setArticleReadFlag(long articleId, String tableName, String fieldName, boolean status) {
		// Uses a plain update on the matching _id; an id with no row changes nothing, and no error
		// is raised.
		SQLiteStatement insertStmt = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put(fieldName, status);
			db.update(tableName, cv, "_id = ? ", new String[] { "" + articleId });
		} finally {
			if(insertStmt != null) {
				insertStmt.close();
			}
		}
	}
	
	/**
	 * Reads the flag from the RSS table; insertRSSNews calls this to carry the flag across a
	 * replace.
	 */
	public boolean getRSSNewsReadFlg(Long newsId) {
		return getArticleReadFlag(newsId, TABLE_NAME_RSS_NEWS, "readFlg");
	}

	/**
	 * Get the boolean flag represent whether read or not
	 * @param articleId
	 * @param tableName
	 * @param fieldName
	 * @return
	 */
	private boolean getArticleReadFlag(long articleId, String tableName, String fieldName) {
		// The helper reads one column as an integer and treats any value above 0 as read: 1 gives
		// true, 0 gives false, and a missing row gives false.
		Cursor cursor = db.query(tableName, new String[] { fieldName }, "_id = ?", new String[] { "" + articleId }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				int lastTimeReadFlag = cursor.getInt(0);
				if(lastTimeReadFlag > 0) 
					return true;
			}

			return false;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Inserts a bookmark
	 * 
	 * @param pageInfo
	 * @return
	 * @throws PersistenceException
	 */
	public boolean insertBookmark(PageInfo pageInfo) throws PersistenceException {

		boolean inserted = false;

		try {
			// The existence check runs first so the same page is not bookmarked twice; when it is
			// already there, nothing is written and the method returns false.
			if (!isBookmark(pageInfo)) {
				ContentValues cv = new ContentValues();
				cv.put("book_id", pageInfo.bookId);
				cv.put("section_idx", pageInfo.sectionIndex);
				cv.put("para_offset", pageInfo.paragraphOffset);
				cv.put("start_para", pageInfo.startParagraph);
				cv.put("txt_size", pageInfo.textSize);
				cv.put("contents", pageInfo.bookMarkContents);
				cv.put("page_number", pageInfo.pageNumber);
				// db.insert returns the new row id, or -1 on failure, so only a positive id counts
				// as inserted.
				if (db.insert(TABLE_NAME_BOOKMARK, null, cv) > 0) {
					inserted = true;
				}
			}

		} catch (Exception e) {
			throw new PersistenceException("failed to insertbookmark", e);
		}

		return inserted;
	}

	/**
	 * Gets all the bookmarks for a given book
	 * @param bookId
	 * @return
	 * @throws PersistenceException
	 */
	public List<PageInfo> getBookmarks(long bookId) throws PersistenceException {
		List<PageInfo> pageInfos = new ArrayList<PageInfo>();
		Cursor cursor = null;
		try {
			// Bookmarks for one book in storage order; an empty list when there are none.
			cursor = db.rawQuery("SELECT " + FIELDS_IN_BOOKMARK + " FROM "
					+ TABLE_NAME_BOOKMARK + " where book_id = ?",
					new String[] { "" + bookId });

			if (cursor.moveToFirst()) {
				do {
					try {
						// The constructor receives column 3 (start_para) before column 2
						// (para_offset), and the text size is parsed from the stored text; a row
						// whose size does not parse is logged and skipped.
						PageInfo pageInfo = new PageInfo(cursor.getLong(0),
								cursor.getInt(1), cursor.getInt(3),
								cursor.getInt(2), Float.valueOf(cursor
										.getString(4)), "");
						pageInfo.bookMarkContents = cursor.getString(5);
						pageInfo.pageNumber = cursor.getInt(6);
						// Every page rebuilt from this table is flagged as a bookmark.
						pageInfo.isBookmark = true;
						pageInfos.add(pageInfo);
					}catch(Exception e) {
						Log.e(TAG,  "failed to get bookmarks ", e);
					}

				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return pageInfos;
	}

	public boolean isBookmark(PageInfo pageInfo) throws PersistenceException {
		boolean isBookmark = false;
		Cursor cursor = null;
		try {
			// A page matches only when book, section, offsets, text size and page number all equal
			// the stored values; the values are written into the where clause as text.
			cursor = db.query(TABLE_NAME_BOOKMARK, new String[] { "book_id" },
					"book_id = " + pageInfo.bookId + " and section_idx = "
							+ pageInfo.sectionIndex + " and para_offset = "
							+ pageInfo.paragraphOffset + " and start_para = "
							+ pageInfo.startParagraph + " and txt_size = "
							+ pageInfo.textSize + " and page_number = "
							+ pageInfo.pageNumber, null, null, null, null);

			if (cursor.moveToFirst()) {
				isBookmark = true;
			}
		} catch (Exception e) {
			throw new PersistenceException("Fail to check book mark", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return isBookmark;
	}

	public boolean removeBookMark(PageInfo pageInfo) throws PersistenceException {
		int ret = 0;
		Cursor cursor = null;

		try {
			// Uses the same six-field match as isBookmark, so it deletes every bookmark row
			// identical on those fields and reports true when at least one went.
			ret = db.delete(
							TABLE_NAME_BOOKMARK, 
							"book_id = " + pageInfo.bookId
										+ " and section_idx = "
										+ pageInfo.sectionIndex
										+ " and para_offset = "
										+ pageInfo.paragraphOffset
										+ " and start_para = "
										+ pageInfo.startParagraph
										+ " and txt_size = "
										+ pageInfo.textSize
										+ " and page_number = "
										+ pageInfo.pageNumber, 
							null);
			
			return ret > 0;

		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

	}

	/**
	 * Records the time an article was read locally
	 * @param articleType
	 * @param articleId
	 * @throws PersistenceException
	 */
	public void recordArticleReading(ArticleType articleType, long articleId) throws PersistenceException {
		SQLiteStatement insertStmt = null;
		try {
			insertStmt = db.compileStatement(INSERT_ARTICLE_READ_REC);
			insertStmt.clearBindings();
			// The type is stored as the enum ordinal, so changing the order of ArticleType
			// constants changes how older records read back.
			bindObjectToSQLiteStatement(insertStmt, 1, articleType.ordinal());
			bindObjectToSQLiteStatement(insertStmt, 2, articleId);
			// The time of the call, stored as epoch milliseconds.
			bindObjectToSQLiteStatement(insertStmt, 3, new Date());
			insertStmt.executeInsert();
		} catch (Exception e) {
			throw new PersistenceException("Fail to record article reading", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}
	}

	/**
	 * Deletes article reading record
	 * @throws PersistenceException
	 */
	public void deleteArticleReadingRecord() throws PersistenceException {
		SQLiteStatement insertStmt = null;
		try {
			// Null where clause and args delete every article reading record.
			db.delete(TABLE_NAME_ARTICLE_READ_REC, null, null);

		} catch (Exception e) {
			throw new PersistenceException("Fail to record article reading", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}
	}
	
	/**
	 * Gets the article reading records
	 * 
	 * @return
	 * @throws PersistenceException
	 */
	public List<Map<String, Object>> getArticleReadingRecord() throws PersistenceException {
		Cursor cursor = null;
		
		List<Map<String, Object>> readingRecs = new ArrayList<Map<String, Object>>();
		try {
			// The one-element array holds all three column names, which still selects type,
			// article_id and time_stamp as indexes 0 to 2.
			cursor = db.query(TABLE_NAME_ARTICLE_READ_REC, 
								  new String[] { FIELDS_IN_ARTICLE_READ_REC },
								  null, null, null, null, null);
			if(cursor.moveToFirst()){
				do{
					// Rows that fail to read are not skipped here; any error ends the method with
					// PersistenceException.
					Map<String, Object> rec = new HashMap<String, Object>();
					rec.put("type", cursor.getInt(0));
					rec.put("article_id", cursor.getLong(1));
					rec.put("time_stamp", new Date(cursor.getLong(2)));
					readingRecs.add(rec);
				}while(cursor.moveToNext());
			}

		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to record article reading", e);
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return readingRecs;
	}
	
	/**
	 * Saves book reading progress
	 * @param pageInfo
	 * @param percentage
	 * @throws PersistenceException
	 */
	public void saveBookReadingProgress(PageInfo pageInfo, int percentage) throws PersistenceException {
		SQLiteStatement insertStmt = null;
		try {
			insertStmt = db.compileStatement(INSERT_BOOK_READ_REC);
			insertStmt.clearBindings();
			// The stored paragraph offset is the page's start paragraph; percentage comes from the
			// caller unchecked.
			bindObjectToSQLiteStatement(insertStmt, 1, pageInfo.bookId);
			bindObjectToSQLiteStatement(insertStmt, 2, pageInfo.sectionIndex);
			bindObjectToSQLiteStatement(insertStmt, 3, pageInfo.startParagraph);
			bindObjectToSQLiteStatement(insertStmt, 4, percentage);
			bindObjectToSQLiteStatement(insertStmt, 5, new Date());
			insertStmt.executeInsert();
		} catch (Exception e) {
			throw new PersistenceException("Fail to save book reading record", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}
	}

	public void deleteBookReadingProgress() throws PersistenceException {
		SQLiteStatement insertStmt = null;
		try {
			// Deletes every book progress row, for all books.
			db.delete(TABLE_NAME_BOOK_READ_REC, null, null);

		} catch (Exception e) {
			throw new PersistenceException("Fail to record article reading", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}
	}
	
	public List<Map<String, Object>> getBookReadingProgress() throws PersistenceException {
		Cursor cursor = null;
		List<Map<String, Object>> readingRecs = new ArrayList<Map<String, Object>>();
		
		try {
			// Returns every progress row for every book in storage order; callers pick out the
			// book and latest time_stamp themselves.
			cursor = db.query(TABLE_NAME_BOOK_READ_REC, 
								  new String[] { "book_id, section_idx, " +
								  				 "paragraph_offset, percentage, time_stamp" },
								  null, null, null, null, null);
			if(cursor.moveToFirst()){
				do{
					Map<String, Object> rec = new HashMap<String, Object>();
					rec.put("bookId", cursor.getLong(0));
					rec.put("sectionIdx", cursor.getInt(1));
					rec.put("paragraphOffset", cursor.getInt(2));
					rec.put("percentage", cursor.getInt(3));
					// time_stamp was bound as milliseconds, so the Date is rebuilt from the long.
					rec.put("timestamp", new Date(cursor.getLong(4)));
					readingRecs.add(rec);
				}while(cursor.moveToNext());
			}
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to load book reading", e);
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return readingRecs;
	}

	/**
	 * Inserts a user into local database
	 * @param user
	 * @throws PersistenceException
	 */
	public void insertUser(User user) throws PersistenceException {
		SQLiteStatement insertStmt = null;
		
		try {
			insertStmt = db.compileStatement(INSERT_USER);
			insertStmt.clearBindings();

			bindObjectToSQLiteStatement(insertStmt, 1, user.loginName);
			bindObjectToSQLiteStatement(insertStmt, 2, user.nickName);
			bindObjectToSQLiteStatement(insertStmt, 3, user.realName);
			bindObjectToSQLiteStatement(insertStmt, 4, user.mobile);
			bindObjectToSQLiteStatement(insertStmt, 5, user.email);
			// isMale lands in the gender column as 1 or 0, which getUserByLogin compares with 1.
			bindObjectToSQLiteStatement(insertStmt, 6, user.isMale);
			bindObjectToSQLiteStatement(insertStmt, 7, user.weiboUID);
			bindObjectToSQLiteStatement(insertStmt, 8, user.weixin);
			bindObjectToSQLiteStatement(insertStmt, 9, user.department);
			bindObjectToSQLiteStatement(insertStmt, 10, user.title);
			bindObjectToSQLiteStatement(insertStmt, 11, user.province);
			bindObjectToSQLiteStatement(insertStmt, 12, user.qq);
			bindObjectToSQLiteStatement(insertStmt, 13, user.city);
			bindObjectToSQLiteStatement(insertStmt, 14, user.workphone);
			bindObjectToSQLiteStatement(insertStmt, 15, user.birthday);
			bindObjectToSQLiteStatement(insertStmt, 16, user.bannerImageUrl);
			bindObjectToSQLiteStatement(insertStmt, 17, user.bio);
			bindObjectToSQLiteStatement(insertStmt, 18, user.avatarUrl);
			bindObjectToSQLiteStatement(insertStmt, 19, user.nickNamePinYin);
			bindObjectToSQLiteStatement(insertStmt, 20, user.realNamePinYin);
			// uid is the row key, so inserting the same uid again replaces the whole stored
			// profile.
			bindObjectToSQLiteStatement(insertStmt, 21, user.uid);
			insertStmt.executeInsert();

		} catch (Exception e) {
			throw new PersistenceException("Fail to insert user", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}
	}
	
	/**
	 * Gets a user 
	 * @param userLogin
	 * @return
	 */
	public User getUserByLogin(String userLogin) {
		Cursor cursor = null;
		User user = null;
		try {
			// Looks up by login, not by _id; if several rows share a login only the first is used,
			// and no match returns null.
			cursor = db.query(TABLE_NAME_USER, FIELDS_USER.split(","),
										 "login = ?",
					            	     new String[] { userLogin},
					            	     null,
					            	     null,
					            	     null,
					            	     null);						
			
			if (cursor.getCount() > 0) {
				user = new User();
				cursor.moveToFirst();
				user.loginName = cursor.getString(0);
				user.nickName = cursor.getString(1);
				user.realName = cursor.getString(2);
				user.mobile = cursor.getString(3);
				user.email = cursor.getString(4);

				user.isMale = cursor.getInt(5) == 1 ? true : false;
				// weiboUID is read back as a long, so a value stored as text that is not numeric
				// comes back as 0 or fails.
				user.weiboUID = cursor.getLong(6);
				user.weixin = cursor.getString(7);
				user.department = cursor.getString(8);
				user.title = cursor.getString(9);
				user.province = cursor.getString(10);
				user.qq = cursor.getString(11);
				user.city = cursor.getString(12);
				user.workphone = cursor.getString(13);
				// birthday comes back from milliseconds; a user stored without one reads back as a
				// Date built from the long 0 the cursor returns.
				user.birthday = new Date(cursor.getLong(14));
				user.bannerImageUrl = cursor.getString(15);
				user.bio = cursor.getString(16);
				user.avatarUrl = cursor.getString(17);
				user.nickNamePinYin = cursor.getString(18);
				user.realNamePinYin = cursor.getString(19);
				// _id was bound from uid and is read back as a string.
				user.uid = cursor.getString(20);
			}

		} finally {
			if(cursor != null){
				cursor.close();
			}
		}

		return user;
	}

	/**
	 * Saves a news message to local database
	 * @param mNews
	 * @return
	 * @throws PersistenceException
	 */
	public long saveNewsPost(NewsForPost mNews) throws PersistenceException {
		SQLiteStatement insertStmt = null;
		long id = 0;
		try {

			insertStmt = db.compileStatement(INSERT_STR_NEWS_POST);
			insertStmt.clearBindings();

			bindObjectToSQLiteStatement(insertStmt, 1, mNews.title);
			// The post's date is always the time of saving, not a value from the post.
			bindObjectToSQLiteStatement(insertStmt, 2, new Date());
			bindObjectToSQLiteStatement(insertStmt, 3, mNews.status);
			bindObjectToSQLiteStatement(insertStmt, 4, mNews.content);
			bindObjectToSQLiteStatement(insertStmt, 5, mNews.thumbnailBig);
			// When mentions is an ArrayList it is serialized to a blob with Util.getBytes, which
			// getNewsPost reverses with Util.getObject.
			bindObjectToSQLiteStatement(insertStmt, 6, mNews.mentions);
			bindObjectToSQLiteStatement(insertStmt, 7, mNews.module);
			bindObjectToSQLiteStatement(insertStmt, 8, mNews.tag);
			bindObjectToSQLiteStatement(insertStmt, 9, mNews.imageFlg);

			// executeInsert returns the rowid SQLite assigned, which becomes the post's local id
			// for later updates, flag changes and deletes.
			id = insertStmt.executeInsert();


		} catch (Exception e) {
			throw new PersistenceException("Fail to save news_post", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}
		return id;
	}

	/**
	 * Updates a news post
	 * @param mNews
	 * @throws PersistenceException
	 */
	public void updateNewsPost(NewsForPost mNews) throws PersistenceException {
		SQLiteStatement updateStmt = null;
		try {

			// Overwrites every column of the row with mNews.id; an id that does not exist changes
			// nothing.
			updateStmt = db.compileStatement(UPDATE_STR_NEWS_POST);
			updateStmt.clearBindings();

			bindObjectToSQLiteStatement(updateStmt, 1, mNews.title);
			// The date is refreshed to now on every update.
			bindObjectToSQLiteStatement(updateStmt, 2, new Date());
			bindObjectToSQLiteStatement(updateStmt, 3, mNews.status);
			bindObjectToSQLiteStatement(updateStmt, 4, mNews.content);
			bindObjectToSQLiteStatement(updateStmt, 5, mNews.thumbnailBig);
			bindObjectToSQLiteStatement(updateStmt, 6, mNews.mentions);
			bindObjectToSQLiteStatement(updateStmt, 7, mNews.module);
			bindObjectToSQLiteStatement(updateStmt, 8, mNews.tag);
			bindObjectToSQLiteStatement(updateStmt, 9, mNews.imageFlg);
			bindObjectToSQLiteStatement(updateStmt, 10, mNews.id);

			updateStmt.executeInsert();

		} catch (Exception e) {
			throw new PersistenceException("Fail to update news_post", e);
		} finally {
			if (updateStmt != null) {
				updateStmt.close();
			}
		}
	}

	/**
	 * Gets the news posts that are not flagged with sendFlg 4
	 * @return
	 * @throws PersistenceException
	 */
	public ArrayList<NewsForPost> getNewsPost() throws PersistenceException
    {
        Cursor cursor = null;
        ArrayList<NewsForPost> lists = new ArrayList<NewsForPost>();
        try
        {
        
	        // Returns every post whose sendFlg is not 4, in storage order. Column names are
	        // case-insensitive in SQLite, so sendFLg matches sendFlg.
	        cursor = db.query(TABLE_NAME_NEWS_POST, 
	        					  FIELDS_IN_NEWS_POST.split(","),
	        					  "sendFLg != 4",
	        					  null, 
	        					  null, 
	        					  null, 
	        					  null, 
	        					  null);
	        
	        // moveToNext from the starting position before the first row reaches each row once and
	        // simply skips the loop on an empty result.
	        while(cursor.moveToNext()){
	        	  NewsForPost news = new NewsForPost();
	        	  news.id = cursor.getLong(0);
	        	  news.title= cursor.getString(1);
	        	  news.date = new Date(cursor.getLong(2));                               
	        	  news.status = cursor.getInt(3);                                          
	        	  news.content=cursor.getString(4);
	        	  news.thumbnailBig=cursor.getString(5);
	        	  // mentions starts as an empty list so that an IOException or
	        	  // ClassNotFoundException while deserializing leaves an empty list.
	        	  news.mentions=new ArrayList<KeyValue>();
	        	  try {
					news.mentions=(ArrayList<KeyValue>) Util.getObject(cursor.getBlob(6));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
	        	  news.module=cursor.getString(7);
	        	  news.tag=cursor.getString(8);
	        	  // imageFlg was bound as 1 or 0, and reflagImageNewsPost writes 1.
	        	  news.imageFlg=cursor.getInt(9)==1;
	        	  // type is set to "tweet" for every post, since the table has no type column.
	        	  news.type="tweet";
	        	  lists.add(news);
	        }
        } finally {
        	if(cursor != null){
        		cursor.close();
        	}
        }
        return lists;
    }
	
	/**
	 * Marks a news message as deleted
	 * @param id
	 * @throws PersistenceException
	 */
    public void reflagNewsPost(long id) throws PersistenceException{
    	// Sets sendFlg to 4, after which getNewsPost no longer returns the post; the row itself
    	// stays.
    	SQLiteStatement insertStmt = null;
        try {
            insertStmt = db.compileStatement(SET_FLG_NEWS_POST);
            insertStmt.clearBindings();
            bindObjectToSQLiteStatement(insertStmt, 1, id);

            insertStmt.executeInsert();

        } catch (Exception e) {
            throw new PersistenceException("Fail to reflag news_post", e);
        } finally {
			if (insertStmt != null) 
				insertStmt.close();
		}
    }
    
    /**
     * Marks as sending news post
     * @param id
     * @throws PersistenceException
     */
    public void setSendingNewsPost(long id) throws PersistenceException{
    	// Sets sendFlg to 1 for the post with this local id.
    	SQLiteStatement insertStmt = null;
        try {
            insertStmt = db.compileStatement(SET_SENDING_NEWS_POST);
            insertStmt.clearBindings();
            bindObjectToSQLiteStatement(insertStmt, 1, id);

            insertStmt.executeInsert();

        } catch (Exception e) {
            throw new PersistenceException("Fail to reflag news_post", e);
        } finally {
			if (insertStmt != null) 
				insertStmt.close();
		}
    }
    
    /**
     * Marks a news post with fail status type
     * @param id
     * @throws PersistenceException
     */
    public void setFailedNewsPost(long id) throws PersistenceException{
    	// Sets sendFlg to 2 for the post with this local id.
    	SQLiteStatement insertStmt = null;
        try {
            insertStmt = db.compileStatement(SET_FAILED_NEWS_POST);
            insertStmt.clearBindings();
            bindObjectToSQLiteStatement(insertStmt, 1, id);

            insertStmt.executeInsert();

        } catch (Exception e) {
            throw new PersistenceException("Fail to reflag news_post", e);
        } finally {
			if (insertStmt != null) 
				insertStmt.close();
		}
    }
    
    /**
     * Sets the image flag for a news post
     * @param id
     * @throws PersistenceException
     */
    public void reflagImageNewsPost(long id) throws PersistenceException{
    	// Sets imageFlg to 1 for the post with this local id.
    	SQLiteStatement insertStmt = null;
        try {
            insertStmt = db.compileStatement(SET_IMAGE_FLG_NEWS_POST);
            insertStmt.clearBindings();
            bindObjectToSQLiteStatement(insertStmt, 1, id);

            insertStmt.executeInsert();

        } catch (Exception e) {
            throw new PersistenceException("Fail to reflag image news_post", e);
        } finally {
			if (insertStmt != null) 
				insertStmt.close();
		}
    }

    /**
     *  Deletes a news post
     * @param id
     * @throws PersistenceException
     */
    public void deleteNewsPost(long id) throws PersistenceException{
    	// Removes the post row by its local id, unlike reflagNewsPost, which only hides it.
    	SQLiteStatement insertStmt = null;
        try {
            insertStmt = db.compileStatement(DELETE_NEWS_POST);
            insertStmt.clearBindings();
            bindObjectToSQLiteStatement(insertStmt, 1, id);

            insertStmt.executeInsert();

        } catch (Exception e) {
            throw new PersistenceException("Fail to reflag image news_post", e);
        } finally {
			if (insertStmt != null) 
				insertStmt.close();
		}
    }
    
    /**
     * Saves a comment at me into local database
     * @param comments
     * @throws PersistenceException
     */
    public void insertCommentAtMe(List<CommentAtMe> comments) throws PersistenceException{
    	// Null or empty input returns before any statement is compiled.
    	if(comments == null || comments.size() == 0) 
    		return;
    		
        SQLiteStatement insertStmt = null;
        try {
            insertStmt = db.compileStatement(INSERT_COMMENT_AT_ME);
            insertStmt.clearBindings();

            // A comment whose id and type are already stored replaces the old row through the
            // unique index and gets a new, higher _id, so it moves to the front of
            // getCommentAtMe's order.
            for(CommentAtMe comment : comments){
                bindObjectToSQLiteStatement(insertStmt, 1, comment.id);
                bindObjectToSQLiteStatement(insertStmt, 2, comment.quote);
                bindObjectToSQLiteStatement(insertStmt, 3, comment.uid);
                bindObjectToSQLiteStatement(insertStmt, 4, comment.displayName);
                bindObjectToSQLiteStatement(insertStmt, 5, comment.avatarUrl);
                // The reply text goes into the content column, which getCommentAtMe reads back
                // into replay.
                bindObjectToSQLiteStatement(insertStmt, 6, comment.replay);
                bindObjectToSQLiteStatement(insertStmt, 7, comment.type);
                bindObjectToSQLiteStatement(insertStmt, 8, comment.originalId);
                bindObjectToSQLiteStatement(insertStmt, 9, comment.createdAt);
                bindObjectToSQLiteStatement(insertStmt, 10, comment.login);
                insertStmt.executeInsert();
            }

        } catch (Exception e) {
            throw new PersistenceException("Fail to insert comment @ me!", e);
        } finally {
			if (insertStmt != null) 
				insertStmt.close();
		}
    }
    
    /**
     * Gets comments at me
     * @return
     * @throws Exception
     */
    public List<CommentAtMe> getCommentAtMe() throws Exception{
        Cursor cursor = null;
        List<CommentAtMe> commentsAtMe = new ArrayList<CommentAtMe>();
        try
        {
	        // The 20 rows with the highest _id, meaning the most recently inserted or replaced
	        // comments first.
	        cursor = db.rawQuery("SELECT " + FIELDS_COMMENT_AT_ME + 
	        						" FROM " + TABLE_NAME_COMMENT_AT_ME 
	        						+ " ORDER BY _id DESC LIMIT 0, 20", null);
	        while(cursor.moveToNext()){
	            CommentAtMe comment = new CommentAtMe();
	            // Columns are looked up by name, so reordering FIELDS_COMMENT_AT_ME does not break
	            // this reader.
	            comment.id = cursor.getLong(cursor.getColumnIndex("id"));
	            comment.quote = cursor.getString(cursor.getColumnIndex("quote"));
	            comment.uid = cursor.getString(cursor.getColumnIndex("uid"));
	            comment.displayName = cursor.getString(cursor.getColumnIndex("display_name"));
	            comment.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
	            comment.replay = cursor.getString(cursor.getColumnIndex("content"));
	            // create_at holds milliseconds when createdAt was a Date, so the Date is rebuilt
	            // from the long.
	            comment.createdAt = new Date(cursor.getLong(cursor.getColumnIndex("create_at")));
	            comment.originalId = cursor.getLong(cursor.getColumnIndex("original_id"));
	            comment.type = cursor.getString(cursor.getColumnIndex("type"));
	            comment.login = cursor.getString(cursor.getColumnIndex("login"));
	            
	            commentsAtMe.add(comment);
	        }
        } finally {
        	if(cursor != null){
        		cursor.close();
        	}
        }
        return commentsAtMe;
    }

	/**
	 * Binds a value to the statement according to its runtime type
	 * 
	 * @param statement
	 * @param index
	 * @param value
	 */
	private static void bindObjectToSQLiteStatement(SQLiteStatement statement, int index, Object value) {
		// Dates are stored as epoch milliseconds, and every reader rebuilds them with new
		// Date(cursor.getLong(...)). Booleans are stored as 1 or 0. Null binds SQL NULL, lists are
		// serialized (Util.getObject reads them back), and any type not listed is bound through
		// toString().
		if (value == null) {
			statement.bindNull(index);
		} else if (value instanceof Date) {
			// A Date binds as its epoch milliseconds; for example, a Date 1500 ms after the epoch
			// binds 1500.
			statement.bindLong(index, ((Date) value).getTime());
		} else if (value instanceof Double || value instanceof Float) {
			statement.bindDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof Number) {
			statement.bindLong(index, ((Number) value).longValue());
		} else if (value instanceof Long) {
			statement.bindLong(index, (Long) value);
		} else if (value instanceof Boolean) {
			// true binds 1 and false binds 0, the values every reader compares against.
			if ((Boolean) value) {
				statement.bindLong(index, 1);
			} else {
				statement.bindLong(index, 0);
			}
		} else if (value instanceof byte[]) {
			statement.bindBlob(index, (byte[]) value);
		} else if (value instanceof ArrayList) {
			// An ArrayList is turned into bytes with Util.getBytes and stored as a blob.
			statement.bindBlob(index, Util.getBytes(value));
		} else {
			// Strings and any other type are stored as their toString text.
			statement.bindString(index, value.toString());
		}
	}
	
	/**
	 * Creates the schema on first open and rebuilds some of it when DATABASE_VERSION rises.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		Context context;

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every statement uses IF NOT EXISTS, so calling this on a database that already holds
			// some tables only adds the missing ones.
			db.execSQL(TABLE_CREATE_BOOK);
			db.execSQL(TABLE_CREATE_NEWS);
			db.execSQL(TABLE_CREATE_NEWS_POST);
			db.execSQL(TABLE_CREATE_CATEGORY_ARTICLES);
			db.execSQL(TABLE_CREATE_BOOKMARKS);
			db.execSQL(TABLE_CREATE_RSS_NEWS);
			db.execSQL(TABLE_CREATE_IMAGES);
			db.execSQL(TABLE_CREATE_ARTICLE_READ_REC);
			db.execSQL(TABLE_CREATE_BOOK_READ_REC);
			db.execSQL(TABLE_CREATE_USER);
			db.execSQL(TABLE_CREATE_COMMENT_AT_ME);
			// The unique index is created after comments_at_me because it is built on that table.
			db.execSQL(INDEX_COMMENT_AT_ME);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Example", "Upgrading database, this will drop tables and recreate.");
			// Only the news, books, bookmark, user and comment tables are dropped; onCreate then
			// recreates them empty. The other tables are left in place by IF NOT EXISTS and keep
			// their rows and old columns.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_NEWS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BLUELION_BOOKS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_NEWS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BOOKMARK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_USER);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_COMMENT_AT_ME);
			// The comment index is dropped too so that INDEX_COMMENT_AT_ME can create it again
			// against the fresh table.
			db.execSQL(DROP_INDEX_COMMENT_AT_ME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_COMMENT_AT_ME);
			onCreate(db);
		}
	}

	/**
	 * Deletes all news posts
	 */
	public void deleteNewsPost()throws PersistenceException{
		// Removes every news post, including those flagged 4, unlike the single-id deleteNewsPost.
		SQLiteStatement insertStmt = null;
		try {
			insertStmt = db.compileStatement("delete from bluelion_news_post");
			insertStmt.clearBindings();
			insertStmt.executeInsert();
		} catch (Exception e) {
			throw new PersistenceException(
					"Fail to get Categories from local database", e);
		} finally {
			if (insertStmt != null) {
				insertStmt.close();
			}
		}
	}


}
