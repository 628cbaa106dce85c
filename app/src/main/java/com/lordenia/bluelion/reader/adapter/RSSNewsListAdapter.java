/*
 * Fills the rows of a list widget from feed entries that are maps keyed by "id", "title",
 * "source", "summary", "lead_img_url" and "created_at". Rows use rss_feed_row_view and are
 * recycled through a ViewHolder stored as the view tag. The persistence service is a static shared
 * by all instances, and it is queried with the entry's id to decide whether the title is grayed.
 * Lead images go through the image downloader into the news picture directory.
 */
package com.lordenia.bluelion.reader.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class RSSNewsListAdapter extends BaseAdapter {


	/**
	 * Each map must hold non-null "id", "title", "source", "summary" and "created_at" values,
	 * because getView and getItemId call toString on them or cast them.
	 */
	private List<Map<String,Object>> newsList;
	private Activity ctx;

	private LayoutInflater layoutInflater;

	// Persistence Service
	private static SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();
	
	// Read Flg
	private int grayColor;
	
	// Image Downloader
	private ImageDownloader downloader;

	public RSSNewsListAdapter(List<Map<String,Object>> newsList, Activity ctx){

		this.newsList = newsList;
		this.ctx = ctx;
		this.layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Read state affects only the title color, so this is the only color cached here.
		grayColor = ctx.getResources().getColor(R.color.gray_color);
		
		this.downloader = new ImageDownloader(ctx);
	}

	@Override
	public int getCount() {
		return newsList.size();
	}

	@Override
	public Object getItem(int position) {
		return newsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id object is read through its string form; an Integer 42 becomes "42" and then 42L.
		// A non-numeric value throws NumberFormatException.
		return Long.valueOf(newsList.get(position).get("id").toString());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		// A new row is inflated and its views are cached only when no recycled view is given.
		if (convertView == null) {

			holder = new ViewHolder();
			
			convertView = layoutInflater.inflate(R.layout.rss_feed_row_view, null);

			holder.dateView = (TextView) convertView.findViewById(R.id.date);
			
			holder.imgView = (ImageView) convertView.findViewById(R.id.news_image);
			
			holder.summaryView = (TextView) convertView.findViewById(R.id.summary);
			
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			
			holder.sourceView = (TextView) convertView.findViewById(R.id.source);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String,Object> item = newsList.get(position);

		holder.titleView.setText(item.get("title").toString());
		holder.sourceView.setText(item.get("source").toString());
		// The summary is parsed as HTML; the title and source are set as plain text.
		holder.summaryView.setText(Html.fromHtml(item.get("summary").toString()));

		// The image is shown only when Util.isNullOrEmpty reports the URL as present. Otherwise
		// the image view is hidden.
		if(!Util.isNullOrEmpty(item.get("lead_img_url"))) {
			String url = item.get("lead_img_url").toString();
			// The local file is named after the text following the URL's last slash, inside the
			// news picture directory.
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			String localUrl = Util.newsPicDir(ctx) + fileName;
			holder.imgView.setTag(url);
			// The default picture replaces any previous thumbnail on a recycled row until the
			// download fills the view.
			holder.imgView.setImageResource(R.drawable.news_image_default);
			this.downloader.download(url, localUrl, holder.imgView, R.drawable.news_image_default);
			holder.imgView.setVisibility(View.VISIBLE);
		} else {
			holder.imgView.setVisibility(View.GONE);
		}
		// "created_at" is cast to Date, so any other type throws ClassCastException.
		holder.dateView.setText(Util.getSmartDate((Date) item.get("created_at")));
		// News Read Flag
		if(ps.getRSSNewsReadFlg(Long.valueOf(item.get("id").toString()))) {
			// The read lookup parses the id the same way as getItemId.
			holder.titleView.setTextColor(grayColor);
		} else {
			holder.titleView.setTextColor(ctx.getResources().getColor(R.color.solid_dark));
		}

		return convertView;
	}

	/**
	 * Caches the row's five child views.
	 */
	private static class ViewHolder {

		TextView titleView;

		TextView sourceView;

		TextView summaryView;

		ImageView imgView;

		TextView dateView;
	}
}
