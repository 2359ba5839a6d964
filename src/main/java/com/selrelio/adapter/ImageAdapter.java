/*
 * Shows a list of ShowAvatar items, each as a RelativeLayout row from mainitem with a bitmap the
 * item already holds. No image is loaded or decoded here. The item's URL goes both into the
 * ImageView's tag and into a text view, so other code can tell which item a row shows. Row ids are
 * simply positions.
 */
package com.selrelio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zenvonia.domain.ShowAvatar;
import com.hanlinshushe.R;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
	private Context context;
	private List<ShowAvatar> showAvatarlist;

	public ImageAdapter(Context context, List<ShowAvatar> showAvatarlist) {
		this.context = context;
		this.showAvatarlist = showAvatarlist;
	}

	@Override
	public int getCount() {
		return showAvatarlist.size(); // 返回总的数据条数
	}

	@Override
	public Object getItem(int position) {
		return showAvatarlist.get(position); // 获取某一位置的数据
	}

	@Override
	public long getItemId(int position) {
		return position; // 获取唯一标识
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String mImageUrl = showAvatarlist.get(position).getUrl();
		RelativeLayout relativeLayout;
		if (convertView != null) {
			relativeLayout = (RelativeLayout) convertView;
		} else {
			relativeLayout = (RelativeLayout) View.inflate(context,
					R.layout.mainitem, null);
		}
		ImageView mImageView = (ImageView) relativeLayout
				.findViewById(R.id.itemimageView); // 获取该布局内的图片视图
		// The URL is tagged on the view so code holding only the view can match it to its item; it
		// is set on every bind because rows are recycled.
		mImageView.setTag(mImageUrl); // 将唯一标识内嵌到ImageView控件里
		// A null bitmap on the item leaves the image view empty.
		mImageView.setImageBitmap(showAvatarlist.get(position).getBitmap());
		TextView itemimageViewtag = (TextView) relativeLayout
				.findViewById(R.id.itemimageViewtag); 
		itemimageViewtag.setText(showAvatarlist.get(position).getUrl());
		return relativeLayout;
	}

}
