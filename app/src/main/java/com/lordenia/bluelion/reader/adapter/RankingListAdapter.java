/*
 * Fills the rows of a ranking list from maps of string fields such as uid, the three name fields,
 * avatar_url, points, book_count and article_count. The caller supplies the image downloader,
 * which is shared with it, and rows are inflated through the activity's layout inflater. Each row
 * is recycled through a ViewHolder tag. The rank shown and the row decoration come from the row's
 * position: the crown and the top background go to position 0, and the bottom background goes to
 * the last row. The list must therefore already be in ranking order.
 */
package com.lordenia.bluelion.reader.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordenia.bluelion.reader.api.model.User;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reading.xihudushu.R;

import java.util.List;
import java.util.Map;

public class RankingListAdapter extends BaseAdapter{

	private List<Map<String, String>> dataList;
	private Activity context;
	private ImageDownloader imageDownloader;
	
	/**
	 * The downloader is not created here; it is the instance the caller passes in.
	 */
	public RankingListAdapter(Activity context, ImageDownloader imageDownloader, List<Map<String, String>> dataList) {
		this.dataList = dataList;
		this.context = context;
		this.imageDownloader = imageDownloader;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A missing or non-numeric uid makes Long.valueOf throw NumberFormatException.
		String uid = dataList.get(position).get("uid");
		return Long.valueOf(uid);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// element { uid, nickname, realname, login, avatar_url, points, book_count, article_count }
		Map<String, String> item = dataList.get(position);
		
		ViewHolder holder;
		// A new row is inflated and its nine child views are looked up only when nothing is
		// recycled.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = context.getLayoutInflater().inflate(R.layout.user_center_rankings_item, null);
			
			holder.userAvatar = (ImageView)convertView.findViewById(R.id.user_avatar);
			holder.userCenterCrown = (ImageView)convertView.findViewById(R.id.user_center_crown);
			holder.userNickname = (TextView) convertView.findViewById(R.id.user_nickname);
			holder.userRanking = (TextView) convertView.findViewById(R.id.user_ranking);
			holder.userPoints = (TextView) convertView.findViewById(R.id.user_points);
			holder.userBooksReaded = (TextView) convertView.findViewById(R.id.book_count);
			holder.userArticleReaded = (TextView) convertView.findViewById(R.id.article_count);
			holder.view = (LinearLayout) convertView.findViewById(R.id.bg);
			holder.UserAvatarBorder = (ImageView)convertView.findViewById(R.id.user_avatarBorder);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// With an avatar URL, the default avatar is shown first, then the download into the user
		// icon directory is requested and the border is shown. With no URL, the border is hidden.
		if(item.get("avatar_url") != null){
			String localDir = Util.getUserIconDir(this.context) + Util.getPicFileName(item.get("avatar_url"));
			holder.userAvatar.setTag(item.get("avatar_url"));
			holder.userAvatar.setImageResource(R.drawable.avatar_default);
			this.imageDownloader.download(item.get("avatar_url"), localDir, holder.userAvatar, R.drawable.avatar_default);
			holder.UserAvatarBorder.setVisibility(View.VISIBLE);
		}else{
			holder.userAvatar.setImageDrawable(this.context.getResources().getDrawable(R.drawable.avatar_default));
			holder.UserAvatarBorder.setVisibility(View.GONE);
		}
		// The crown marks only the first row, and it is hidden again on recycled rows.
		if (position==0) {
			holder.userCenterCrown.setVisibility(View.VISIBLE);
		}else{
			holder.userCenterCrown.setVisibility(View.GONE);
		}
		
		// User.displayName chooses among nickname, realname and login.
		holder.userNickname.setText(User.displayName(item.get("nickname"), item.get("realname"), item.get("login")));
		// The rank is derived from the position, so position 0 shows "1" and position 4 shows "5".
		holder.userRanking.setText(String.valueOf(position + 1));
		holder.userPoints.setText(item.get("points"));
		holder.userBooksReaded.setText(item.get("book_count"));
		holder.userArticleReaded.setText(item.get("article_count"));
		
        // The first row gets the top background, the last row the bottom background and the others
        // the middle one. In a one-item list, position 0 takes case 0, so it gets the top
        // background rather than the bottom one.
        switch (position) {
		case 0:
			holder.view.setBackgroundResource(R.drawable.user_center_top);
			break;

		default:
			if(position == dataList.size() - 1)
				holder.view.setBackgroundResource(R.drawable.user_center_bottom);
			else
				holder.view.setBackgroundResource(R.drawable.user_center_content);
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Caches the row's child views, including the background container and the avatar border.
	 */
	private static class ViewHolder{
		ImageView userAvatar;
		ImageView userCenterCrown;
		TextView userNickname;
		TextView userRanking;
		TextView userPoints;
		TextView userBooksReaded;
		TextView userArticleReaded;
		LinearLayout view;
		ImageView UserAvatarBorder;

	}

}
