/*
 * Holds a page number and page size for list requests and turns them into query parameters,
 * leaving out any value that is set to -1.
 */
package com.lordenia.bluelion.reader.api;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;

public class Paging implements Serializable {
	private static final long serialVersionUID = 9156606528124642398L;
	/** The requested page number. default:1 */
	public int pageNo = 1;
	/** the max number of items returned in a single request. default:20 */
	public int pageSize = 20;

	public Paging() {
	}

	/**
	 * There is no range check, so zero or negative values other than -1 are sent as given.
	 */
	public Paging(int page, int count) {
		this.pageNo = page;
		this.pageSize = count;
	}

	public ArrayList<NameValuePair> toParams() {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// -1 means leave the parameter out: the defaults give page=1 and page_size=20, while new
		// Paging(-1, 50) gives only page_size=50.
		if (pageNo != -1) {
			params
					.add(new BasicNameValuePair("page", new Integer(pageNo)
							.toString()));
		}
		if (pageSize != -1) {
			params.add(new BasicNameValuePair("page_size", new Long(pageSize)
					.toString()));
		}
		return params;
	}
}
