/*
 * Binds each user in the held list to a row, reusing a recycled LinearLayout or inflating the
 * borrowitem layout. getCount, getItem and getView all read the same list field, which
 * setUserBeans can replace. For each row, getView fills the display name, avatar, id, user name,
 * signature and distance, resetting the avatar first so a reused row never keeps another user's
 * picture.
 */
package com.selrelio.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Zenvonia.domain.UserBean;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 借书人用户列表的Adapter
 */
public class BorrowUserListViewAdapter extends BaseAdapter {
	private Context context;
	private List<UserBean> userBeans;

	public BorrowUserListViewAdapter(Context context, List<UserBean> userBeans) {
		this.context = context;
		this.userBeans = userBeans;
	}

	public List<UserBean> getUserBeans() {
		return userBeans;
	}

	/**
	 * This only swaps the reference; the list view reads the new list the next time it asks for
	 * the count or a row.
	 */
	public void setUserBeans(List<UserBean> userBeans) {
		this.userBeans = userBeans;
	}

	@Override
	public int getCount() {
		return userBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return userBeans.get(position); // 获取某一位置的数据
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever items are inserted or removed.
		return position; // 获取唯一标识
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout linearLayout;
		// The cast assumes any recycled view is a row this adapter built from borrowitem, whose
		// root is a LinearLayout.
		if (convertView != null) {
			linearLayout = (LinearLayout) convertView;
		} else {
			linearLayout = (LinearLayout) View.inflate(context,
					R.layout.borrowitem, null);
		}
		TextView nikeName = (TextView) linearLayout
				.findViewById(R.id.borrowNikeName);

		// A null or whitespace-only nickname falls back to the user name, so the name field is
		// never left blank by a missing nickname.
		if (DataApplication.IsNullOrWhiteSpace(userBeans.get(position)
				.getNickname())) {
			nikeName.setText(userBeans.get(position).getUserName());
		} else {
			nikeName.setText(userBeans.get(position).getNickname());
		}
		ImageView avatar = (ImageView) linearLayout
				.findViewById(R.id.borrowAvatar);
		// The avatar path is opened from the app's assets; if it is blank or the decode fails, the
		// row shows the default image and no avatar path.
		avatar.setImageResource(R.drawable.zanwutupian);
		((TextView) linearLayout.findViewById(R.id.borrowitemavatar)).setText("");
		try {
			if (!DataApplication.IsNullOrWhiteSpace(userBeans.get(position)
					.getAvatar())) {
				// The avatar value is read as a path inside the app's assets, not as a file or a
				// URL.
				InputStream in = context.getAssets().open(userBeans.get(position).getAvatar());
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					// The decoded bitmap is scaled by zoomImg to 65 by 65 before it is shown; a
					// null decode skips this and keeps the default image.
					bitmap = DataApplication.zoomImg(bitmap, 65, 65);
					avatar.setImageBitmap(bitmap);
					((TextView) linearLayout
							.findViewById(R.id.borrowitemavatar))
							.setText(userBeans.get(position).getAvatar());

				}
			}
		} catch (IOException e1) {
			// A missing asset only logs, and the row keeps the defaults set above.
			e1.printStackTrace();
		}
		TextView userId = (TextView) linearLayout
				.findViewById(R.id.borrowUserId);
		userId.setText(userBeans.get(position).getUserid());
		TextView username = (TextView) linearLayout
				.findViewById(R.id.borrowusername);
		username.setText(userBeans.get(position).getUserName());
		TextView signature = (TextView) linearLayout
				.findViewById(R.id.borrowSignature);
		signature.setText(userBeans.get(position).getSignature());
		// The signature is set first and then overwritten, so a blank one shows the placeholder
		// text instead.
		if (DataApplication.IsNullOrWhiteSpace(userBeans.get(position)
				.getSignature())) {
			signature.setText("真抠门,啥都没写!");
		}
		TextView distance = (TextView) linearLayout
				.findViewById(R.id.borrowdistance);
		// The distance is concatenated as is; a distance of 3 gives "距您3KM".
		distance.setText("距您" + userBeans.get(position).getDistance() + "KM");

		return linearLayout;
	}

}
