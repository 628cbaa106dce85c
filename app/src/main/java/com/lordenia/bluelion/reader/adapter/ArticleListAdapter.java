/*
 * Fills each news_row_view row from one CategoryArticle: the text fields, a category label hidden
 * when empty, a thumbnail loaded by the downloader over a placeholder, and a grey or dark text
 * colour taken from the article's read flag in the local database. Rows are recycled through a
 * ViewHolder kept in the row's tag, so every field is set again on each bind.
 */
package com.lordenia.bluelion.reader.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.model.CategoryArticle;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.List;

/**
 * Binds CategoryArticle items to news_row_view rows. A null downloader makes the adapter use its
 * own.
 */
public class ArticleListAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept, not copied, so changes to it show once the list is redrawn.
	 */
	private List<CategoryArticle> articles;
	private LayoutInflater inflater;
	private SQLitePersistenceServiceImpl ps;
	private Activity context;
	private ImageDownloader downloader;
	/**
	 * Read once here; the dark colour is looked up again on each bind.
	 */
	private int grayColor;

	public ArticleListAdapter(Activity context, List<CategoryArticle> articles, ImageDownloader downloader) {
		this.articles = articles;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		this.ps = SQLitePersistenceServiceImpl.getInstance();
		this.downloader = downloader != null ? downloader : new ImageDownloader(context);
		grayColor = context.getResources().getColor(R.color.gray_color);
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return articles.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryArticle article = articles.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.news_row_view, null);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.summary = (TextView) convertView.findViewById(R.id.summary);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.image = (ImageView) convertView.findViewById(R.id.news_image);
			holder.commentCount = (TextView) convertView.findViewById(R.id.comments_count);
			holder.category = (TextView) convertView.findViewById(R.id.category_name);
			// Articles have no type or video marks.
			convertView.findViewById(R.id.news_type).setVisibility(View.GONE);
			convertView.findViewById(R.id.news_video).setVisibility(View.GONE);
			// Recycled rows keep the type and video marks hidden, since nothing below shows them
			// again.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The title is set directly; the comment count below goes through Math.max, so -1 shows as
		// 0 and 12 shows as 12.
		holder.title.setText(article.title);
		holder.summary.setText(article.summary != null ? Html.fromHtml(article.summary) : "");
		// A missing count is parsed as -1.
		holder.commentCount.setText(String.valueOf(Math.max(article.commentCount, 0)));

		// A null or empty category name hides the label, and a recycled row shows it again when
		// the next article has a name.
		if (article.categoryName != null && !article.categoryName.equals("")) {
			holder.category.setText(article.categoryName);
			holder.category.setVisibility(View.VISIBLE);
		} else {
			holder.category.setVisibility(View.GONE);
		}

		if (article.date != null) {
			holder.date.setText(Util.getSmartDate(article.date));
		} else {
			// With no date, a fixed label is shown instead.
			holder.date.setText("最近");
		}

		if (article.smallImageUrl != null) {
			String url = article.smallImageUrl;
			// The local file is the url's picture file name inside the article picture directory.
			String localUrl = Util.articlePicDir(context) + Util.getPicFileName(url);
			// The tag records which url the view now belongs to, before the download starts.
			holder.image.setTag(url);
			// The placeholder replaces a recycled row's previous picture at once.
			holder.image.setImageResource(R.drawable.news_image_default);
			downloader.download(url, localUrl, holder.image, R.drawable.news_image_default);
			holder.image.setVisibility(View.VISIBLE);
		} else {
			holder.image.setVisibility(View.GONE);
		}

		// Read articles are greyed; all colours are set again on recycled rows.
		int color = ps.getArticleReadFlg(article.id) ? grayColor
				: context.getResources().getColor(R.color.solid_dark);
		// The colour is looked up on each bind, so a row turns grey once its article is marked
		// read and the list is redrawn.
		holder.title.setTextColor(color);
		holder.summary.setTextColor(color);
		holder.date.setTextColor(color);
		holder.category.setTextColor(color);
		holder.commentCount.setTextColor(color);
		return convertView;
	}

	/**
	 * Holds the row's views so that getView skips findViewById on recycled rows.
	 */
	private static class ViewHolder {
		TextView title;
		TextView summary;
		TextView date;
		TextView category;
		TextView commentCount;
		ImageView image;
	}
}
