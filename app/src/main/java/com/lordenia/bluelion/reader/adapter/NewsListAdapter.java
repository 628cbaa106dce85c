/*
 * Fills the rows of a list widget from News items with the news_row_view layout, recycling rows
 * through a ViewHolder kept in the view's tag. The constructor resolves its helpers once: the
 * inflater, the persistence singleton, an image downloader and the gray color. Each bind sets the
 * comment count, HTML summary, title, category label, date, thumbnail, read-state colors, type
 * icon and video marker. The category label has a three-step fallback that includes the author,
 * formatted through a string resource. The list reference is kept as given, not copied.
 */
package com.lordenia.bluelion.reader.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.model.News;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.List;

public class NewsListAdapter extends BaseAdapter {
	private static final String TAG = "NewsListAdapter";
	private List<News> news = null;
	private LayoutInflater inflater = null;
	private SQLitePersistenceServiceImpl api = null;
	private Activity context = null;
	private ImageDownloader downloader = null;
	/**
	 * Static, so every instance shares it; it is set by the first constructor that finds it null.
	 */
	private static Drawable imageDefault;
	private int grayColor;

	public NewsListAdapter(Activity context, List<News> articles) {
		this.news = articles;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.api = SQLitePersistenceServiceImpl.getInstance();
		this.context = context;
		this.downloader = new ImageDownloader(context);

		grayColor = context.getResources().getColor(R.color.gray_color);

		if(imageDefault == null) {
			imageDefault = context.getResources().getDrawable(R.drawable.news_image_default);
		}
	}

	@Override
	public int getCount() {
		return this.news.size();
	}

	@Override
	public Object getItem(int position) {
		return this.news.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The News id is used both as the row id and as the key for the read flag.
		return this.news.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		News aNews = news.get(position);
		ViewHolder holder;
		// Inflate and look up the child views only for a brand-new row; recycled rows reuse the
		// holder from their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.news_row_view, null);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.summry = (TextView)convertView.findViewById(R.id.summary);
			holder.date = (TextView)convertView.findViewById(R.id.date);
			holder.image = (ImageView)convertView.findViewById(R.id.news_image);
			holder.commentCount = (TextView)convertView.findViewById(R.id.comments_count);
			holder.category = (TextView)convertView.findViewById(R.id.category_name);
			holder.newsType = (ImageView)convertView.findViewById(R.id.news_type);
			holder.newsVideo = (ImageView)convertView
					.findViewById(R.id.news_video);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.commentCount.setText(String.valueOf(aNews.commentCount));
		// A null summary clears the text, so a recycled row shows no stale summary.
		holder.summry.setText(aNews.summary != null ? Html.fromHtml(aNews.summary) : "");
		holder.title.setText(aNews.title);

		// Category label: tag first, then author, then module name
		if(aNews.tag != null && !aNews.tag.equals("")) {
			holder.category.setText(aNews.tag);
			holder.category.setVisibility(View.VISIBLE);
		} else if (!TextUtils.isEmpty(aNews.author)){
			// TextUtils.isEmpty is true for both null and "", so only a real author name reaches
			// the tweet_author format, which receives it as its argument. An empty tag with author
			// "Li" shows the formatted author line.
			holder.category.setText(context.getString(R.string.tweet_author, aNews.author));
			holder.category.setVisibility(View.VISIBLE);
		} else {
			// If there is no tag and no author, moduleName is used when it is non-null, even if
			// empty; otherwise the label is hidden.
			if(aNews.moduleName != null) {
				holder.category.setText(aNews.moduleName);
				holder.category.setVisibility(View.VISIBLE);
			} else {
				holder.category.setVisibility(View.GONE);
			}
		}

		// A null date shows a fixed fallback label.
		if(aNews.date != null) {
			holder.date.setText(Util.getSmartDate(aNews.date));
		} else {
			holder.date.setText("最近");
		}

		if(aNews.thumbnailSmall != null) {
			String tmp = aNews.thumbnailSmall;
			// The cache file name is the part after the last slash, for example "x/y/p.png" gives
			// "p.png". It is placed in the news picture directory.
			String fileName = tmp.substring(tmp.lastIndexOf("/") + 1);
			String localUrl = Util.newsPicDir(this.context) + fileName;
			// The URL tag and the default picture are set before the download, so a recycled view
			// drops the previous thumbnail at once.
			holder.image.setTag(aNews.thumbnailSmall);
			holder.image.setImageResource(R.drawable.news_image_default);
			this.downloader.download(aNews.thumbnailSmall, localUrl, holder.image, R.drawable.news_image_default);
			holder.image.setVisibility(View.VISIBLE);
		} else {
			holder.image.setVisibility(View.GONE);
		}

		// News Read Flag
		if(this.api.getNewsReadFlg(aNews.id)) {
			// Read rows gray all five text views; the flag is looked up again for every bind.
			holder.title.setTextColor(grayColor);
			holder.summry.setTextColor(grayColor);
			holder.date.setTextColor(grayColor);
			holder.category.setTextColor(grayColor);
			holder.commentCount.setTextColor(grayColor);
		} else {
			holder.title.setTextColor(this.context.getResources().getColor(R.color.solid_dark));
			// a recycled row's summary too; the rest is gray_color in the layout, read or not
			holder.summry.setTextColor(this.context.getResources().getColor(R.color.dark));
		}
		// Recognized types map to icons; an unknown or null type hides the icon.
		if (aNews.type != null) {
			holder.newsType.setVisibility(View.VISIBLE);
			if("vote".equals(aNews.type)){
				holder.newsType.setImageResource(R.drawable.intensive_vote);
			} else if ("activity".equals(aNews.type)) {
				holder.newsType.setImageResource(R.drawable.intensive_activity);
			} else if ("tweet".equals(aNews.type)) {
				holder.newsType.setImageResource(R.drawable.contribute_action);
			} else {
				holder.newsType.setVisibility(View.GONE);
			}
		} else {
			holder.newsType.setVisibility(View.GONE);
		}
		// The video marker follows only whether videoId is non-null.
		if (aNews.videoId != null) {
			holder.newsVideo.setVisibility(View.VISIBLE);
		}else{
			holder.newsVideo.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caches the row's child views so that binding does not search the view tree.
	 */
	private static class ViewHolder {
		TextView title;
		TextView summry;
		TextView date;
		TextView category;
		TextView commentCount;
		ImageView image;
		ImageView newsType;
		ImageView newsVideo;

	}
}
