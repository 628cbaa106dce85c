/*
 * Shows the locally stored books as a draggable grid, adds a book handed over from the store, and
 * shows download progress on each cover. onCreate wires the drag and click listeners, then starts
 * BuildLocalBookTask, which loads books from the SQLite persistence service, stores the passed-in
 * book if it is new, and inflates one item view per book into mBookViews, keyed by id. The adapter
 * only hands out those prebuilt views in bookList order. While the activity is resumed, download
 * broadcasts go through mDownloadhandler to the matching item view.
 */
package com.lordenia.bluelion.reading.activity.book;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordenia.bluelion.reader.BaseActivity;
import com.lordenia.bluelion.reader.api.model.Book;
import com.lordenia.bluelion.reader.download.BookDownloaderService;
import com.lordenia.bluelion.reader.download.ImageDownloader;
import com.lordenia.bluelion.reader.persist.PersistenceException;
import com.lordenia.bluelion.reader.persist.SQLitePersistenceServiceImpl;
import com.lordenia.bluelion.reader.util.Util;
import com.lordenia.bluelion.reader.widget.DragableGridview;
import com.lordenia.bluelion.reading.xihudushu.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BookShelfActivity extends BaseActivity {

	private final SQLitePersistenceServiceImpl ps = SQLitePersistenceServiceImpl.getInstance();

	private DownloaderBroadcastReceiver mDownloaderBroadcastReceiver;
	/**
	 * Static, so it is shared by every instance of this activity. Its order is both the grid order
	 * and the order saved by UpdateBookListOrderTask. BuildLocalBookTask replaces it wholesale.
	 */
	private static List<Book> bookList = new ArrayList<Book>();
	/**
	 * getView returns these views directly, so every id in bookList needs an entry here before the
	 * adapter reads it.
	 */
	private Map<Long, View> mBookViews = new HashMap<Long, View>();
	private static DragableGridview grid;
	private Mode currentMode = Mode.VIEW;

	private static ImageDownloader imageDownloader;

	private LocalBookGridAdapter adapter;

	/**
	 * The cover alpha starts from this base while downloading: progress 0 gives alpha 100 and
	 * progress 99 gives 199; a finished download is set to 255.
	 */
	protected static final int BASIC_ALPHA_VALUE = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_BluelionReading);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.book_shelf_view);

		grid = (DragableGridview) findViewById(R.id.gridview);

		configActionBar();

		String coverUrl = getIntent().getStringExtra("coverUrl");
		String title = getIntent().getStringExtra("title");
		String bookId = getIntent().getStringExtra("bookId");
		
		imageDownloader = new ImageDownloader(this);
		mDownloaderBroadcastReceiver = new DownloaderBroadcastReceiver();
		
		// 拖动view 松手后的回调
		grid.setOnSwappingListener(new DragableGridview.OnSwappingListener() {
			@Override
			public void waspping(int tag, int position) {

				// tag is the dragged item's old index. The book is removed and then inserted at
				// the drop index; for example, A,B,C with tag 0 and position 2 becomes B,C then
				// B,C,A.
				Book book1 = bookList.get(tag);
				bookList.remove(bookList.get(tag)); // 移除这本书
				bookList.add(position, book1); // 放在移动位置

				// The new order is refreshed and saved only once the grid has its adapter.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					new UpdateBookListOrderTask().execute();
				}
			}
		});

		// 点击事件
		grid.setOnItemClick(new DragableGridview.OnItemClickListener() {
			@Override
			public void click(int position) {

				final Book book = bookList.get(position);

				// In delete mode a tap asks for confirmation. The book id, cast to int, is used as
				// the dialog id, and Android builds a managed dialog once per id and reuses it on
				// later showDialog calls.
				if (currentMode.equals(Mode.DELETE)) {
					Bundle bundle = new Bundle();
					bundle.putLong("bookId", book.id);
					bundle.putInt("position", position);
					showDialog((int) book.id, bundle);
				} else {

					Intent intent = new Intent(BookShelfActivity.this.getBaseContext(), BookReadActivity.class);
					intent.putExtra("book", book);
					startActivity(intent);
				}
			}
		});

		// The extras are all null when the activity is not opened from the store; the task then
		// adds no book.
		new BuildLocalBookTask().execute(coverUrl, title, bookId);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.book_shelf_action, menu);
		return true;
	}

	/**
	 * 配置actionbar 样式
	 */
	public void configActionBar() {
		getSupportActionBar().setTitle(R.string.book_shelf);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_item_book_store:
			// 退出当前页面
			finish();
			break;
		case R.id.menu_item_delete:
			// Toggles between the two modes and shows or hides the delete badge on every item view
			// to match.
			switch (currentMode) {
			case VIEW:
				currentMode = Mode.DELETE;
				// 当书架可编辑的时候
				for (View view : mBookViews.values()) {
					view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
				}
				break;
			case DELETE:
				currentMode = Mode.VIEW;
				for (View view : mBookViews.values()) {
					view.findViewById(R.id.delete).setVisibility(View.GONE);
				}
				break;
			}
			break;
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		// The book is looked up by the position saved in the bundle at tap time, and the confirm
		// button captures it.
		int position = bundle.getInt("position");
		final Book book = bookList.get(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getBookDeleteConfirmationString(book.title)).setCancelable(false)
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						deleteBook(book.id);
					}

				}).setNegativeButton(getString(R.string.cancel), null);
		AlertDialog alert = builder.create();
		return alert;
	}

	private String getBookDeleteConfirmationString(String bookTitle) {
		return getString(R.string.delete) + getString(R.string.open_book_punctuation) + bookTitle
				+ getString(R.string.close_book_punctuation) + getString(R.string.question_mark);
	}

	/**
	 * The database row goes first: if that throws, the files, the view and the list stay untouched
	 * and only a toast is shown. On success, the book's directory, its view and the first list
	 * entry with that id are removed, and then the grid is refreshed.
	 */
	private void deleteBook(long bookId) {
		try {
			ps.deleteBook(bookId);
			Util.clearDir(new File(Util.getBookLocation(this, bookId)));
			mBookViews.remove(bookId);
			for (Iterator<Book> it = bookList.iterator(); it.hasNext();) {
				Book book = it.next();
				if (book.id == bookId) {
					it.remove();
					break;
				}
			}
			adapter.notifyDataSetChanged();
		} catch (PersistenceException e) {
			// 删除书籍异常
			Log.e("BLUELION", "failed to delete book", e);
			Toast.makeText(this, R.string.delete_fail, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registered only between onResume and onPause, so broadcasts sent while paused never
		// reach the grid. Each registration is paired with the unregister in onPause.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BookDownloaderService.BROADCAST_ACTION_NAME);
		registerReceiver(mDownloaderBroadcastReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		unregisterReceiver(mDownloaderBroadcastReceiver);
	}

	private class DownloaderBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to 0, and an id with no matching view is ignored by the
			// handler.
			long bookId = intent.getLongExtra("bookId", 0);
			int progress = intent.getIntExtra("progress", 0);

			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putLong("bookId", bookId);
			bundle.putInt("progress", progress);
			message.setData(bundle);

			BookShelfActivity.this.mDownloadhandler.sendMessage(message);
		}
	}

	private Handler mDownloadhandler = new Handler() {
		public void handleMessage(Message msg) {

			Bundle bundle = msg.getData();
			int progress = bundle.getInt("progress");
			// Boxed to Long so the lookup matches the Long keys of mBookViews.
			Long bookId = bundle.getLong("bookId");

			View view = mBookViews.get(bookId);

			if (view != null) {
				final ProgressBar pb = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
				final ImageView cover = (ImageView) view.findViewById(R.id.cover);

				if (pb.getVisibility() != View.VISIBLE) {
					pb.setVisibility(View.VISIBLE);
				}
				// Below 100, for example progress 40, the bar shows 40, the alpha is 140 and the
				// cover ignores clicks. At 100 or more, the bar is hidden and reset to 0 for the
				// next download, and the cover becomes opaque and clickable again.
				if (progress < 100) {
					pb.setProgress(progress);
					cover.setAlpha(progress * 1 + BASIC_ALPHA_VALUE);
					cover.setClickable(false);
				} else {
					pb.setProgress(100);
					pb.setVisibility(View.GONE);
					pb.setProgress(0);
					cover.setAlpha(255);
					cover.setClickable(true);
				}
			}
		}
	};

	/**
	 * Loads the shelf in the background and builds every item view, then attaches or refreshes the
	 * adapter on the UI thread.
	 */
	private class BuildLocalBookTask extends AsyncTask<String, Void, Void> {
		Book bookToDownload;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(String... params) {

			String coverUrl = params[0];
			String title = params[1];
			String bookId = params[2];

			// The id arrives as a string extra and is parsed with Long.valueOf, so it must be
			// numeric.
			if (bookId != null) {
				bookToDownload = new Book();
				bookToDownload.id = Long.valueOf(bookId);
				bookToDownload.coverUrl = coverUrl;
				bookToDownload.title = title;
			}

			try {
				bookList = ps.getBooks();

				// contains relies on Book's equals. A new book is put at the top of the list and
				// stored.
				if (bookToDownload != null && !bookList.contains(bookToDownload)) {
					bookList.add(0, bookToDownload);
					ps.insertBook(bookToDownload);
				}
			} catch (PersistenceException e) {

				Log.e("BLUELION", "failed to get local books", e);
				// 获取本地书籍出错
			}

			// One view per book: the title is set, and the cover is either fetched by
			// ImageDownloader into the book's picture directory with a default placeholder, or set
			// to the default image directly.
			for (int i = 0; i < bookList.size(); i++) {
				Book book = bookList.get(i);
				View bookItemView = getLayoutInflater().inflate(R.layout.book_shelf_item, null);
				((TextView) bookItemView.findViewById(R.id.title)).setText(book.title);	//标题

				//封面
				if (book.coverUrl != null) {
					String bookPicDir = Util.bookPicDir(BookShelfActivity.this.getBaseContext(), book.id)
							+ Util.getPicFileName(book.coverUrl);
					imageDownloader.download(book.coverUrl, bookPicDir, ((ImageView) bookItemView.findViewById(R.id.cover)),
							R.drawable.book_cover_default);
					((ImageView) bookItemView.findViewById(R.id.cover)).setTag(book.coverUrl);
				} else {
					((ImageView) bookItemView.findViewById(R.id.cover)).setImageResource(R.drawable.book_cover_default);
				}
				// A rerun replaces any earlier view for the same id.
				mBookViews.put(book.id, bookItemView);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {

			// 当适配器为空就添加adapter 不用为空,重新加载整个页面
			if (adapter == null) {
				adapter = new LocalBookGridAdapter();
				grid.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

		}

	}

	private class LocalBookGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count and ids come from bookList and the views from mBookViews. convertView is
			// never used, since each book owns exactly one view.
			return bookList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return bookList.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = mBookViews.get(bookList.get(position).id);
			return view;
		}

	}

	private class UpdateBookListOrderTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Hands the whole current list order to the persistence service on a background
			// thread.
			ps.updateBooksIndexes(bookList);
			return null;
		}
	}

	enum Mode {
		VIEW, DELETE
	}

}
