/*
 * Integer request codes 3000 to 3007, one per field and all distinct. The fields are static but
 * not final, so code elsewhere can reassign them at run time.
 */
package com.lordenia.bluelion.reader.util;

public final class Constants {
	public static int REQ_ADD_COMMENT_FROM_COMMENT_LIST = 3000;
	public static int REQ_ADD_COMMENT_FROM_CATEGORY_ARTICLE = 3001;
	public static int REQ_ADD_COMMENT_FROM_ENTERPRISE_NEWS = 3002;
	public static int REQ_GOTO_COMMENT_LIST_FROM_CATEGORY_ARTICLE = 3003;
	public static int REQ_GOTO_COMMENT_LIST_FROM_ENTERPRISE_NEWS = 3004;
	public static int REQ_ADD_COMMENT_FROM_RSS_NEWS= 3005;
	public static int REQ_GOTO_COMMENT_LIST_FROM_RSS_NEWS= 3006;
	public static int REQ_ADD_COMMENT_FROME_COMMENT_CENTER= 3007;
}
