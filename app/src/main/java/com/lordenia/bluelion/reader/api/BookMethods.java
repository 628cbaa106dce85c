/*
 * Declares the book operations of the reading service API: listing, book info, download and
 * reading progress, with their relative paths. The list and info methods are deprecated.
 * downloadBook returns nothing and passes its outcome to a ResponseHandler, while reading progress
 * travels as PageInfo values.
 */
package com.lordenia.bluelion.reader.api;

import android.content.Context;

import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reader.network.BluelionAuthenticationException;
import com.lordenia.bluelion.reader.network.ResponseHandler;

import java.util.Date;

public interface BookMethods 
{

	public static final String BOOK_LIST_URL = "/books";
	public static final String BOOK_INFO = "/books/:id/info";
	public static final String BOOK_DOWNLOAD_URL = "/books/:id/download";
	public static final String BOOK_PROGRESS_URL = "/books/:id/progress";
	public static final String BOOK_STORE = "/bookstore";
	
	@Deprecated
	public abstract BookListResponse getBooks(Paging paging) throws BluelionApiException, BluelionAuthenticationException;
	@Deprecated
	public abstract Book getBookInfo(long bookId,Context context)throws BluelionApiException, BluelionAuthenticationException;
	/**
	 * Returns void, so downloaded data reaches the caller only through the handler.
	 */
	void downloadBook(long id,ResponseHandler handler)throws BluelionApiException, BluelionAuthenticationException;
	
	public abstract PageInfo getReadProgress(Long bookId)throws BluelionApiException, BluelionAuthenticationException;
    /**
     * Saves progress together with a date and an int device code; getReadProgress reads progress
     * back by book id.
     */
    public abstract boolean saveReadProgress(PageInfo pageInfo, Date date, int device)throws BluelionApiException, BluelionAuthenticationException;
}
