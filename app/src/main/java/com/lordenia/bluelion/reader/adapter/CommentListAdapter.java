/*
 * Fills each comment_row row from one Comment: a display name chosen by User.displayName, a
 * relative time, the text, a liked or unliked icon, the like count, and an avatar loaded over a
 * default picture. Rows are recycled through a ViewHolder in the row's tag, so every field is set
 * again on each bind.
 */
package com.lordenia.bluelion.reader.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.model.Comment;
import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.List;

/**
 * Binds comments to comment_row rows: avatar, name, time, text, like icon and like count. The like
 * count is a plain number, since the like tasks parse it back.
 */
public class CommentListAdapter extends BaseAdapter {
	private List<Comment> comments;
	private LayoutInflater inflater;
	private Activity context;
	private ImageDownloader downloader;

	public CommentListAdapter(Activity context, List<Comment> comments) {
		this.comments = comments;
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
		// Each adapter makes its own downloader; none is passed in, unlike ArticleListAdapter.
		this.downloader = new ImageDownloader(context);
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return comments.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment comment = comments.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.comment_row, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.user_nickname);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.likeIcon = (ImageView) convertView.findViewById(R.id.icon_like);
			holder.likeCount = (TextView) convertView.findViewById(R.id.like_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.name.setText(User.displayName(comment.nickName, comment.realName, comment.login));
		holder.date.setText(Util.getSmartDate(comment.createdAt));
		holder.content.setText(comment.message);
		// Both icons are set explicitly so a recycled row never keeps the previous comment's like
		// state; a like count of -1 shows as 0.
		holder.likeIcon.setImageResource(comment.isLiked ? R.drawable.icon_liked : R.drawable.icon_unliked);
		// A missing count is parsed as -1.
		holder.likeCount.setText(String.valueOf(Math.max(comment.likeCount, 0)));

		// With an avatar, the view's tag is set to the avatar url and the default picture is shown
		// before the download is requested.
		if (comment.avatarThumb != null) {
			String localDir = Util.getUserIconDir(context) + Util.getPicFileName(comment.avatarThumb);
			holder.avatar.setTag(comment.avatarThumb);
			holder.avatar.setImageResource(R.drawable.avatar_default);
			downloader.download(comment.avatarThumb, localDir, holder.avatar, R.drawable.avatar_default);
		} else {
			// Without an avatar, the tag is cleared and the default is shown, so a recycled row
			// drops the previous commenter's avatar.
			holder.avatar.setTag(null);
			holder.avatar.setImageResource(R.drawable.avatar_default);
		}
		return convertView;
	}

	/**
	 * Views of one row, found once at inflation.
	 */
	private static class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView date;
		TextView content;
		ImageView likeIcon;
		TextView likeCount;
	}
}
