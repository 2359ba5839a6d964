/*
 * Serves a grid or list of books where each cell shows a cover and holds the book id in a hidden
 * label. getView binds a cell and calls showCover, which shows a cached bitmap or the placeholder
 * and starts a download thread. That thread posts its result to the main looper, which caches it
 * and sets it on whichever view carries that URL as its tag. showImage runs showCover again for
 * visible positions. The static cache is shared by every instance and subclass and holds up to 40
 * bitmaps, each counted as one entry.
 */
package com.Zenvonia.asyncimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zenvonia.domain.BookBean;
import com.Zenvonia.service.BookService;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;

import java.util.List;

/**
 * 书架封面的Adapter：封面在后台线程下载，在主线程显示。
 * Each cover ImageView carries its URL as tag, so a recycled cell only ever gets the cover of the
 * book it shows now.
 */
public class ImageAdapter extends BaseAdapter {
	// 最近用过的封面
	private static LruCache<String, Bitmap> covers = new LruCache<String, Bitmap>(40);

	protected Context context;
	/**
	 * Searched with findViewWithTag to reach the cell that currently shows a given cover URL.
	 */
	protected AbsListView mGridView;
	protected List<BookBean> bookBeans;

	// 也是借书人书籍列表（ListView）的基类
	public ImageAdapter(Context context, AbsListView mGridView, List<BookBean> bookBeans) {
		this.context = context;
		this.mGridView = mGridView;
		this.bookBeans = bookBeans;
	}

	public void setBookBeans(List<BookBean> bookBeans) {
		this.bookBeans = bookBeans;
	}

	@Override
	public int getCount() {
		return bookBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return bookBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout relativeLayout;
		if (convertView != null) {
			relativeLayout = (RelativeLayout) convertView;
		} else {
			relativeLayout = (RelativeLayout) View.inflate(context, R.layout.mainitem, null);
		}
		ImageView mImageView = (ImageView) relativeLayout.findViewById(R.id.itemimageView);
		showCover(mImageView, bookBeans.get(position).getImages());
		// 书的id放在隐藏的TextView里，点击时读出
		TextView itemimageViewtag = (TextView) relativeLayout.findViewById(R.id.itemimageViewtag);
		itemimageViewtag.setText(bookBeans.get(position).getId());
		return relativeLayout;
	}

	/**
	 * 加载可见位置的封面
	 */
	public void showImage(int firstVisibleItem, int visibleItemCount) {
		// Also stops at the end of the data, e.g. first 8, count 6, size 10 visits only 8 and 9.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount && i < bookBeans.size(); i++) {
			String url = bookBeans.get(i).getImages();
			// Null when no cell's tag equals this URL, so off-screen books are skipped.
			ImageView imageView = (ImageView) mGridView.findViewWithTag(url);
			if (imageView != null) {
				showCover(imageView, url);
			}
		}
	}

	/**
	 * Shows the cover of url in imageView: from the cache at once, else the placeholder now and the
	 * cover once a worker thread has downloaded it, in whichever cell of the list then has that url.
	 */
	protected void showCover(ImageView imageView, final String url) {
		// The tag is set first: a recycled cell no longer matches the URL of an older pending
		// download, so that download cannot draw into it.
		imageView.setTag(url);
		// Blank or null URLs skip the lookup, since LruCache throws on a null key.
		Bitmap bitmap = DataApplication.IsNullOrWhiteSpace(url) ? null : covers.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The placeholder also clears the cover a recycled cell showed before.
		imageView.setImageResource(R.drawable.zanwutupian);
		if (DataApplication.IsNullOrWhiteSpace(url)) {
			return;
		}
		new Thread() {
			public void run() {
				// Runs off the main thread; a null result leaves the placeholder in place.
				final Bitmap cover = new BookService().getPictureByUrl(url);
				if (cover == null) {
					return;
				}
				// Views may only be touched on the main thread, so the cache write and the view
				// update are posted there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						covers.put(url, cover);
						// The view is looked up again at delivery time rather than reusing
						// imageView, so a cell that has meanwhile been scrolled to another book is
						// left alone.
						ImageView view = (ImageView) mGridView.findViewWithTag(url);
						if (view != null) {
							view.setImageBitmap(cover);
						}
					}
				});
			};
		}.start();
	}
}
