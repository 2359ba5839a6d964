/*
 * Shows comment and like messages from a Cursor, overriding getView to do all inflation and
 * binding itself. Each row reads the date, message and from_me columns. The date is formatted by
 * TimeUtil, and the message is parsed as JSON for the sender's nickname, a type and an optional
 * title. A ViewHolder caches the three text views, stored on the row under a key derived from
 * from_me.
 */
package com.selrelio.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.hanlinshushe.R;
import com.selrelio.util.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论和点赞消息列表的适配器
 */

public class WinmsdAdapter extends SimpleCursorAdapter {

	private LayoutInflater mInflater;

	/**
	 * The layout 0 and null target ids are passed because the parent's own binding is bypassed;
	 * getView inflates and fills every row.
	 */
	public WinmsdAdapter(Context context, Cursor c, String[] from) {
		super(context, 0, c, from, null);
		mInflater = LayoutInflater.from(context);
	}

	private static class ViewHolder {
		TextView winmsdconntent;
		TextView winmsdtime;
		TextView winmsdname;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor c = getCursor();
		// The cursor has to be positioned before any column is read; each of the three columns
		// must exist, or the read fails.
		c.moveToPosition(position);
		long date = c.getLong(c.getColumnIndex("date"));
		String time = TimeUtil.getChatTime(date);
		String message = c.getString(c.getColumnIndex("message"));
		int fromMe = c.getInt(c.getColumnIndex("from_me"));
		ViewHolder holder;
		// 按消息方向分别缓存ViewHolder
		if (convertView == null
				|| convertView.getTag(2130837708 + fromMe) == null) {

			// For example, a row bound with from_me 0 has no holder under the from_me 1 key, so a
			// message with from_me 1 inflates a fresh row rather than reuse it.
			convertView = mInflater.inflate(R.layout.winmsd_item, null);
			holder = buildHolder(convertView);
			convertView.setTag(2130837708 + fromMe, holder);
			convertView.setTag(R.string.app_name, Integer.valueOf(2130837708 + fromMe));
		} else {
			holder = (ViewHolder) convertView.getTag(2130837708 + fromMe);
		}

		holder.winmsdtime.setText(time);
		// Name and content are cleared before parsing, so a recycled row never shows an earlier
		// message's text.
		holder.winmsdname.setText("");
		holder.winmsdconntent.setText("");
		try {
			JSONObject obj = new JSONObject(message);
			// A missing user object or Nickname field throws JSONException and skips the rest of
			// this block.
			String name = obj.getJSONObject("user").getString("Nickname");
			holder.winmsdname.setText(name);
			// Type 3 is a comment showing the title, type 0 a like; any other type leaves the
			// content blank.
			if (obj.getInt("type") == 3) {
				holder.winmsdconntent.setText("评论您:" + obj.getString("title"));
			} else if (obj.getInt("type") == 0) {
				holder.winmsdconntent.setText("给您点了个赞");
			}
		} catch (JSONException e) {
			// Bad JSON only logs; what it did not set stays blank.
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * The three lookups run once per inflated row; later binds reuse them through the tag.
	 */
	private ViewHolder buildHolder(View convertView) {
		ViewHolder holder = new ViewHolder();
		holder.winmsdconntent = (TextView) convertView
				.findViewById(R.id.winmsdconntent);
		holder.winmsdtime = (TextView) convertView.findViewById(R.id.winmsdtime);
		holder.winmsdname = (TextView) convertView.findViewById(R.id.winmsdname);

		return holder;
	}
}
