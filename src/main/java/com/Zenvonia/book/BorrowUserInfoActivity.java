/*
 * Shows another user's profile from extras: nickname, user id, username and an avatar asset path.
 * On open, one thread fetches three summary values, which are handled as message 3. The user's
 * books load page by page whenever the list is scrolled to its end, and each page is handled as
 * message 1. The isLoading flag and the pageNows counter are shared by the scroll listener on the
 * UI thread and the GetUserBooks thread that reads the page. Tapping a book opens
 * BookInfoActivity, and the message button opens ChatActivity addressed by the username.
 */
package com.Zenvonia.book;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Zenvonia.bookinfo.BookInfoActivity;
import com.Zenvonia.domain.BookBean;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.ExitApplication;
import com.hanlinshushe.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.adapter.BorrowUserBookListViewAdapter;
import com.selrelio.util.XMPPHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BorrowUserInfoActivity extends Activity {
	private TextView borrowuserinfoName;
	private String name;
	private TextView borrowuserinfoid;
	private TextView borrowuserinfobookname;
	private TextView borrowuserinfocommtent;
	private ImageView borrowuserinfoimage;
	private ListView borrowuserinfolistview;
	private BorrowUserBookListViewAdapter borrowUserBookListViewAdapter;
	private ImageView borrowAvatar;
	private TextView borrowcount;
	private TextView borrowpraises;
	private TextView borrowavg;

	private List<BookBean> bookBeans = new ArrayList<BookBean>();

	/**
	 * Set to true when a page request starts and cleared when its reply is handled. An empty page
	 * leaves it set to true for good, which stops any further paging.
	 */
	private boolean isLoading = false;
	/**
	 * Starts at -1. The first load is triggered when the empty list reports the end reached; it
	 * sends page 0 because pageNows++ runs before the thread starts.
	 */
	private int pageNows = -1;
	private String userid;
	private String username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borrowuserinfo);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		name = bundle.getString("nikename");
		userid = bundle.getString("userid");
		username = bundle.getString("username");
		borrowcount = (TextView) findViewById(R.id.borrowcount);
		borrowpraises = (TextView) findViewById(R.id.borrowpraises);
		borrowavg = (TextView) findViewById(R.id.borrowavg);
		borrowAvatar = (ImageView) findViewById(R.id.borrowuserinfoAvatar);
		try {
			// decodeStream can return null for data it cannot decode. The null check then keeps
			// the layout's default image.
			if (!DataApplication.IsNullOrWhiteSpace(bundle.getString("avater"))) {
				InputStream in = getAssets().open(bundle.getString("avater"));
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					borrowAvatar.setImageBitmap(bitmap);
				}
			}

		} catch (IOException e1) {
			e1.printStackTrace();
		}
		borrowuserinfoimage = (ImageView) findViewById(R.id.borrowuserinfoimage);
		borrowuserinfocommtent = (TextView) findViewById(R.id.borrowuserinfocommtent);
		borrowuserinfoid = (TextView) findViewById(R.id.borrowuserinfobookid);
		borrowuserinfobookname = (TextView) findViewById(R.id.borrowuserinfobooktitle);
		borrowuserinfoName = (TextView) findViewById(R.id.userinfoName);
		borrowuserinfoName.setText(name);
		borrowuserinfolistview = (ListView) findViewById(R.id.userinfolistview);
		// The adapter receives the same bookBeans list that message 1 appends to, plus the
		// ListView itself.
		borrowUserBookListViewAdapter = new BorrowUserBookListViewAdapter(
				this, borrowuserinfolistview, bookBeans);
		borrowuserinfolistview.setAdapter(borrowUserBookListViewAdapter);
		borrowuserinfolistview.setOnScrollListener(new MyScrollListener());
		borrowuserinfolistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The book id comes from a TextView in the tapped row, so the adapter must fill
				// borrowuserinfobookid.
				TextView bookid = (TextView) view
						.findViewById(R.id.borrowuserinfobookid);
				Intent intent = new Intent(BorrowUserInfoActivity.this,
						BookInfoActivity.class);
				intent.putExtra("bookid", bookid.getText().toString());
				startActivity(intent);
			}
		});
		// The summary request runs once and does not depend on paging.
		new Thread() {
			@Override
			public void run() {

				Message msg = new Message();
				msg.what = 3;
				msg.obj = new UserService().getBaseNumber(userid);
				handler.sendMessage(msg);

			}

		}.start();

		ExitApplication.getInstance().addActivity(this);
	}

	public void onClickSendMessages(View view) {
		startChatActivity(username, name);
	}

	public void onClickBack(View view) {
		finish();

	}

	public void onClickShake(View view) {
		finish();
		MainActivity.mTabPager.setCurrentItem(1);
		startActivity(new Intent(this, MainActivity.class));
	}
	private void startChatActivity(String userJid, String userName) {
		// Adds a fixed server part to the username to form a JID. The Uri data carries the full
		// JID, and the extra holds what XMPPHelper.splitJidAndServer returns for it.
		userJid = userJid + "@203.0.113.10";
		Uri userNameUri = Uri.parse(userJid);
		Intent toChatIntent = new Intent(this, ChatActivity.class);
		toChatIntent.setData(userNameUri);
		toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME, 
		XMPPHelper.splitJidAndServer(userJid));
		startActivity(toChatIntent);
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				List<BookBean> tempbooks = (List<BookBean>) msg.obj;
				// Pages are appended on the UI thread to the same list the adapter reads, and then
				// the adapter is notified.
				bookBeans.addAll(tempbooks);
				borrowUserBookListViewAdapter.setBookBeans(bookBeans);
				borrowUserBookListViewAdapter.notifyDataSetChanged();
				isLoading = false;
				// For example, if page 3 returns no books, isLoading stays true and onScroll
				// returns early from then on.
				if (tempbooks.size() == 0) {
					isLoading = true;

				}
				break;
			case 3:
				// Index 0 is the book count, 1 is the star rating and 2 is the like count. A blank
				// value only sets its slot to "0" and leaves that TextView showing the layout's
				// text.
				String[] baseNumbers = (String[]) msg.obj;
				if (DataApplication.IsNullOrWhiteSpace(baseNumbers[0])) {
					baseNumbers[0] = "0";
				} else {
					borrowcount.setText("共" + baseNumbers[0] + "本书");
				}
				if (DataApplication.IsNullOrWhiteSpace(baseNumbers[1])) {
					baseNumbers[1] = "0";
				} else {
					// The rating is cut to three characters, so "4.6667" shows as "4.6星" and "4.5"
					// is shown as it is.
					if (baseNumbers[1].length() > 3) {
						borrowpraises.setText(baseNumbers[1].substring(0, 3) + "星");
					} else {
						borrowpraises.setText(baseNumbers[1] + "星");
					}

				}
				if (DataApplication.IsNullOrWhiteSpace(baseNumbers[2])) {
					baseNumbers[2] = "0";
				} else {
					borrowavg.setText("获" + baseNumbers[2] + "个赞");
				}
				break;

			}
		}

	};

	public class GetUserBooks extends Thread {

		public void run() {
			Message msg = new Message();
			msg.what = 1;
			// Reads pageNows on the worker thread after onScroll has already incremented it.
			msg.obj = new UserService().getUserBookByBorrow(pageNows, userid);
			handler.sendMessage(msg);

		}

	}

	public class MyScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// The end counts as reached when the last visible position plus one equals the item
			// count. For example, first 5 and visible 5 with a total of 10 matches.
			if (firstVisibleItem + visibleItemCount == totalItemCount) {

				if (isLoading) {
					// 正在加载历史数据，提前返回不让再加载
					return;
				}
				// Called with the currently visible range before the next page is requested.
				borrowUserBookListViewAdapter.showImage(firstVisibleItem,
						visibleItemCount);

				isLoading = true;
				pageNows++;
				new GetUserBooks().start();

			}

		}

	}

}
