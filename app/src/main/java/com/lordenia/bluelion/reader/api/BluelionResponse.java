/*
 * Holds the paging totals and the Paging a list response was fetched with, shared by concrete list
 * responses such as BookListResponse.
 */
package com.lordenia.bluelion.reader.api;

public abstract class BluelionResponse 
{
	// paging
	public long totalResults;
	public long totalPages;
	public Paging currentPaging;
}
