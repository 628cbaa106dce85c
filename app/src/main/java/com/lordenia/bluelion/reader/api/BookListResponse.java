/*
 * Adds a list of Book to the paging totals inherited from BluelionResponse; getBooks returns this
 * type.
 */
package com.lordenia.bluelion.reader.api;

import com.lordenia.bluelion.reader.api.model.Book;

import java.util.List;

public class BookListResponse extends BluelionResponse
{
	public List<Book> books;
}
