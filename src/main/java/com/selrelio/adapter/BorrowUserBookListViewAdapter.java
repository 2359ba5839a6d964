/*
 * Reuses ImageAdapter's book list, cover cache and cover loading, and overrides only getView to
 * bind a ListView row from one BookBean. Passing the ListView as the base's mGridView lets
 * showCover and showImage find rows here by their cover URL tag.
 */
package com.selrelio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.Zenvonia.asyncimageloader.ImageAdapter;
import com.Zenvonia.domain.BookBean;
import com.hanlinshushe.R;

import java.util.List;

/**
 * 借书人书籍列表的Adapter：封面、书名、第一条评论和评分，封面由书架的加载器在后台下载。
 */
public class BorrowUserBookListViewAdapter extends ImageAdapter {

	public BorrowUserBookListViewAdapter(Context context, ListView listView, List<BookBean> bookBeans) {
		super(context, listView, bookBeans);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linearLayout;
		if (convertView != null) {
			linearLayout = (LinearLayout) convertView;
		} else {
			linearLayout = (LinearLayout) View.inflate(context, R.layout.borrowuserinfoitem, null);
		}
		// E.g. average "8.6" shows 4.3 stars; a null or non-numeric average makes Float.valueOf
		// throw while binding.
		BookBean book = bookBeans.get(position);
		// The cover goes first: showCover tags the image with this book's URL, replacing the tag a
		// recycled row carried.
		showCover((ImageView) linearLayout.findViewById(R.id.borrowuserinfoimage), book.getImages());
		((TextView) linearLayout.findViewById(R.id.borrowuserinfobooktitle)).setText(book.getTitle());
		((TextView) linearLayout.findViewById(R.id.borrowuserinfocommtent)).setText(book.getCommtent());
		((TextView) linearLayout.findViewById(R.id.borrowuserinfobookid)).setText(book.getId());
		// 评分满分10分，星星5颗
		((RatingBar) linearLayout.findViewById(R.id.borrowuserinforating))
				.setRating(Float.valueOf(book.getAverage()) / 2);
		return linearLayout;
	}
}
