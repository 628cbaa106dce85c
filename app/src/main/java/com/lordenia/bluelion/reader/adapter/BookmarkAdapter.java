/*
 * Shows one simple text row per bookmark, and the row's text is the page's bookMarkContents.
 */
package com.lordenia.bluelion.reader.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.model.PageInfo;
import com.lordenia.bluelion.reading.activity.book.BookReadActivity;

import java.util.List;

/**
 * One row per bookmark, showing the text the bookmarked page starts with. Row positions index
 * getBookmarks().
 */
public class BookmarkAdapter extends BaseAdapter {
	private BookReadActivity context;
	private List<PageInfo> bookmarks;

	public BookmarkAdapter(BookReadActivity context, List<PageInfo> bookmarks) {
		this.context = context;
		this.bookmarks = bookmarks;
	}

	/**
	 * Returns the held list itself, so a caller can map a clicked position back to its PageInfo or
	 * change the list in place.
	 */
	public List<PageInfo> getBookmarks() {
		return bookmarks;
	}

	@Override
	public int getCount() {
		return bookmarks.size();
	}

	@Override
	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when a bookmark before it is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row only gets its text replaced.
		if (convertView == null) {
			convertView = context.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(bookmarks.get(position).bookMarkContents);
		return convertView;
	}
}
