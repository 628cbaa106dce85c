/*
 * Fills the rows of a list widget from NewsForPost items, using the newsforpost_row_view layout.
 * The constructor captures the inflater, the persistence singleton, an image downloader and the
 * gray color. getView recycles rows through a ViewHolder tag and fills the title, comment count,
 * date, thumbnail, read coloring and video marker. Last, a switch on the item's status may replace
 * the summary text and show a status message line. Because that switch runs last, its summary text
 * wins over the HTML summary set earlier in the method.
 */
package com.lordenia.bluelion.reader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.model.NewsForPost;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.List;

public class NewsForPostAdapter extends BaseAdapter {
	private static final String TAG = "NewsForPostAdapter";
	private List<NewsForPost> mNewsForPost = null;
	private LayoutInflater inflater = null;
	private SQLitePersistenceServiceImpl api = null;
	private Activity context = null;
	private ImageDownloader downloader = null;
	/**
	 * Shared by all instances; it is loaded only by the first constructor that finds it null.
	 */
	private static Drawable imageDefault;
	private String moduleCode = null;
	private int grayColor;

	public NewsForPostAdapter(Activity context, List<NewsForPost> articles) {
		this.mNewsForPost = articles;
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
		return this.mNewsForPost.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mNewsForPost.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is used as the row id and as the key for the read-flag lookup.
		return this.mNewsForPost.get(position).id;
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		// The position must be within the list bounds, otherwise List.get throws.
		NewsForPost aNews = mNewsForPost.get(position);
		ViewHolder holder;
		// A new row is inflated only when there is nothing to recycle. Otherwise the holder saved
		// in the view's tag supplies the child views.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.newsforpost_row_view, null);
			holder.commentCount = (TextView)convertView.findViewById(R.id.comments_count);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.summry = (TextView)convertView.findViewById(R.id.summary);
			holder.date = (TextView)convertView.findViewById(R.id.date);
			holder.image = (ImageView)convertView.findViewById(R.id.news_image);
			holder.news_message=(TextView)convertView.findViewById(R.id.textView_message);
			holder.newsVideo = (ImageView)convertView
					.findViewById(R.id.news_video);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.commentCount.setText(String.valueOf(aNews.commentCount));
		// This HTML summary is provisional, because the status switch below may overwrite it.
		holder.summry.setText(aNews.summary != null ? Html.fromHtml(aNews.summary) : "");
		holder.title.setText(aNews.title);

		// With no date, a fixed fallback label is shown.
		if(aNews.date != null) {
			holder.date.setText(Util.getSmartDate(aNews.date));
		} else {
			holder.date.setText("最近");
		}
			
		// The image appears only when thumbnailBig is non-null and non-empty, but the path used
		// prefers thumbnailSmall. For example, a big "b.jpg" with a null small gives "b.jpg".
		if(aNews.thumbnailBig != null && !aNews.thumbnailBig.isEmpty()) {
			String tmp;
			if(aNews.thumbnailSmall != null) {
				tmp = aNews.thumbnailSmall;
			} else {
				tmp = aNews.thumbnailBig;
			}
			
			holder.image.setVisibility(View.VISIBLE);
			if(aNews.imageFlg){
				// Remote image: file name relative to the image server
				tmp = "http://images.example/tweet/image/" + tmp;
			
				// The cache file is named after the text following the last slash of the full
				// remote URL, and it is stored under the news picture directory.
				String fileName = tmp.substring(tmp.lastIndexOf("/") + 1);
				String localUrl = Util.newsPicDir(this.context) + fileName;
				holder.image.setTag(tmp);
				this.downloader.download(tmp, localUrl, holder.image, R.drawable.news_image_default);
			}else{
				// Local image: decode directly from the file path
				holder.image.setImageResource(R.drawable.news_image_default);
				// The file is decoded on the calling thread every time the row is bound, and the
				// default set just before is replaced by whatever decodeFile returns.
				holder.image.setImageBitmap(new BitmapFactory().decodeFile(tmp));
			}
		} else {
			holder.image.setVisibility(View.GONE);
		}
		
		
		// News Read Flag
		if(this.api.getNewsReadFlg(aNews.id)) {
			holder.title.setTextColor(grayColor);
			holder.summry.setTextColor(grayColor);
			holder.date.setTextColor(grayColor);
		} else {
			holder.title.setTextColor(this.context.getResources().getColor(R.color.solid_dark));
			// a recycled row's summary too; the rest is gray_color in the layout, read or not
			holder.summry.setTextColor(this.context.getResources().getColor(R.color.dark));
		}
		
		// The video marker is shown whenever videoId is set and hidden otherwise.
		if (aNews.videoId != null) {
			holder.newsVideo.setVisibility(View.VISIBLE);
		}else{
			holder.newsVideo.setVisibility(View.GONE);
		}
		
		
		// For the writing, sending and failed states, the summary becomes Util.cut(content) and
		// the message line shows the matching status string. STATUS_SEND_SUC and STATUS_CACHE hide
		// the message line and set plain, non-HTML text; string concatenation turns a null into
		// the text "null". Any other status leaves the message line as the recycled row had it.
		switch (aNews.status) {
		case NewsForPost.STATUS_WRTING:
			holder.summry.setText(Util.cut(aNews.content));
			holder.news_message.setVisibility(View.VISIBLE);
			holder.news_message.setText(R.string.status_tweet_writing);
			break;
		case NewsForPost.STATUS_SEND_ING:
			holder.summry.setText(Util.cut(aNews.content));
			holder.news_message.setVisibility(View.VISIBLE);
			holder.news_message.setText(R.string.status_tweet_ing);
			break;
		case NewsForPost.STATUS_SEND_FAILED:
			holder.summry.setText(Util.cut(aNews.content));
			holder.news_message.setVisibility(View.VISIBLE);
			holder.news_message.setText(R.string.status_tweet_failed);
			break;
		case NewsForPost.STATUS_SEND_SUC:
			holder.summry.setText(""+aNews.summary);
			holder.news_message.setVisibility(View.GONE);
			break;
		case NewsForPost.STATUS_CACHE:
			holder.summry.setText(""+aNews.content);
			holder.news_message.setVisibility(View.GONE);
			break;

		default:
			break;
		}

		return convertView;
	}

	/**
	 * Caches the row's child views, including the status message line.
	 */
	private static class ViewHolder {
		TextView title;
		TextView commentCount;
		TextView summry;
		TextView date;
		ImageView image;
		TextView news_message;
		ImageView newsVideo;

	}
}
