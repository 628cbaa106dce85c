/*
 * Binds a list of map-backed records to the rows of a user reading list, treating each record as
 * an article or a book according to its "type" entry. getView reuses recycled row views through a
 * ViewHolder kept as the view tag, so every branch resets each child's visibility and text instead
 * of relying on the inflated defaults. Article rows take their icon from CategoryHelper's
 * categoryIcons map, while book rows use a fixed book icon. The row background depends on
 * position, so the first and last rows get their own top and bottom drawables.
 */
package com.lordenia.bluelion.reader.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordenia.bluelion.reader.persist.CategoryHelper;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserReadingListAdapter extends BaseAdapter
{
	private Context mContext;
	private List<Map<String, Object>> data;
	
	public UserReadingListAdapter(Context ctx,List<Map<String, Object>> data) 
	{
		this.data = data;
		this.mContext = ctx;
	}
	
	@Override
	public int getCount() 
	{
		return data.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The "id" entry is read through toString and then parsed, so it may be stored as any
		// value whose string form is a decimal long, such as Long 42 or String "42"; a missing
		// entry or non-numeric text throws.
		return Long.valueOf(data.get(position).get("id").toString());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final ViewHolder holder;
		// Child views are inflated and looked up only for a fresh row; a recycled row already
		// carries its ViewHolder in the tag.
		if (convertView == null) 
		{
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_detail_view_item, null);
			
			holder.categoryIcon = (ImageView) convertView.findViewById(R.id.category_icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.summary = (TextView) convertView.findViewById(R.id.summary);
			holder.commentCount = (TextView) convertView.findViewById(R.id.comments_count);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			
			holder.bg = (LinearLayout) convertView.findViewById(R.id.bg);
			holder.content = (LinearLayout) convertView.findViewById(R.id.content);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item =data.get(position);
		// Any type other than "article" is drawn as a book row.
		boolean isArticle= item.get("type").toString().equals("article")?true:false;
		if (isArticle) 
		{
			holder.commentCount.setVisibility(View.VISIBLE);
			holder.commentCount.setText(" | " + item.get("comments_count").toString() + "评论");
			holder.title.setText(item.get("title").toString());
			CategoryHelper helper=CategoryHelper.getInstence(mContext);
			Integer iconId=helper.categoryIcons.get(item.get("top_category_code").toString());
			// A top category code that is missing from the icon map hides the icon, so the
			// previous row's image does not stay visible.
			if (iconId!=null) 
			{
				holder.categoryIcon.setVisibility(View.VISIBLE);
				holder.categoryIcon.setImageResource(iconId);
			}
			else
			{
				holder.categoryIcon.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.categoryIcon.setVisibility(View.VISIBLE);
			holder.commentCount.setVisibility(View.GONE);
			holder.title.setText("《"+item.get("title").toString()+"》");
			holder.categoryIcon.setImageResource(R.drawable.user_center_book_icon);	
		}
		
		// The "date" entry must hold a java.util.Date, because the cast fails on any other type.
		holder.date.setText(Util.getSmartDate((Date) item.get("date")));
		if (item.get("summary")!=null) 
		{
			holder.summary.setText(Html.fromHtml(item.get("summary").toString()));
		}
		else
		{
			// Cleared explicitly so that a recycled row does not keep an earlier item's summary.
			holder.summary.setText("");
		}
		// In a one-item list, position 0 matches the first case, so that row gets the top
		// background and never the bottom one.
		switch (position) 
		{
			case 0:
				holder.bg.setBackgroundResource(R.drawable.user_center_top);
				break;
			default:
				if (position==data.size()-1) 
				{
					holder.bg.setBackgroundResource(R.drawable.user_center_bottom);
				}
				else
				{
					holder.bg.setBackgroundResource(R.drawable.user_center_content);
				}
				break;
		}
		return convertView;
	}

	private static class ViewHolder 
	{
		LinearLayout bg;
		LinearLayout content;
		ImageView categoryIcon;
		TextView title;
		TextView commentCount;
		TextView summary;
		TextView date;
	}
}
