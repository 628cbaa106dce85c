/*
 * Lists the book's section titles in simple one-line rows and paints the row at currentSection
 * with a light grey background.
 */
package com.lordenia.bluelion.reader.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.model.BookSection;
import com.lordenia.bluelion.reading.activity.book.BookReadActivity;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.List;

/**
 * One row per section of the flat section list, in order, so a row position is a section index.
 * The row at currentSection is highlighted.
 */
public class BookTocAdapter extends BaseAdapter {
	private BookReadActivity context;
	private List<BookSection> sections;

	/**
	 * Set by the caller; a change shows only after the rows are redrawn.
	 */
	public int currentSection = 0;

	public BookTocAdapter(BookReadActivity context, List<BookSection> sections) {
		this.context = context;
		this.sections = sections;
	}

	@Override
	public int getCount() {
		return sections.size();
	}

	@Override
	public Object getItem(int position) {
		return sections.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, matching the section index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are inflated with no parent, using the platform's one-line layout.
			convertView = context.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
		}
		TextView title = (TextView) convertView.findViewById(android.R.id.text1);
		title.setText(sections.get(position).title);
		if (position == currentSection) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
		} else {
			// Clears a highlight that a recycled row may still carry from an earlier position.
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		return convertView;
	}
}
