/*
 * Lists the users linked to the book whose id arrives in the "bookid" intent extra. A
 * GetUserinfoByBookid thread fetches the list and posts it as message 1. The handler then either
 * binds a BorrowUserListViewAdapter or shows the "no data" view, and it hides the progress bar in
 * both cases. Tapping a row copies four texts from that row's views into extras and opens
 * BorrowUserInfoActivity.
 */
package com.Zenvonia.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Zenvonia.domain.UserBean;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.ExitApplication;
import com.hanlinshushe.R;
import com.selrelio.adapter.BorrowUserListViewAdapter;

import java.util.List;

@SuppressLint("HandlerLeak")
public class BorrowActivity extends Activity {

	private TextView borrwbookinfotitle;
	private ProgressBar borrwbookinfoloadnews_progress;
	private TextView nodate;
	private ListView borrwlistview;
	private BorrowUserListViewAdapter borrowUserListViewAdapter;
	private List<UserBean> userBeans;
	private String bookid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.borrowinfo);
		Intent intent = getIntent();
		// Requires the launching intent to carry extras with "bookid". getExtras() returns null
		// when there are none.
		bookid = intent.getExtras().getString("bookid");
		nodate = (TextView) findViewById(R.id.nodate);
		borrwbookinfotitle = (TextView) findViewById(R.id.borrwbookinfotitle);
		borrwbookinfotitle.setText("本地借搜索结果");
		borrwbookinfoloadnews_progress = (ProgressBar) findViewById(R.id.borrwbookinfoloadnews_progress);
		// The thread starts before borrwlistview is assigned. This works because its message is
		// handled on the main looper only after onCreate has returned.
		new GetUserinfoByBookid().start();
		borrwlistview = (ListView) findViewById(R.id.borrwlistview);
		ExitApplication.getInstance().addActivity(this);
	}

	public void onClickBack(View view) {
		finish();

	}

	public class GetUserinfoByBookid extends Thread {

		public void run() {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new UserService().getUserinfoByBookid(bookid);
			handler.sendMessage(msg);

		}
	}

	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 1:
					// A null list shows the no-data view. An empty list still gets an adapter with
					// no rows, and nodate stays hidden.
					userBeans = (List<UserBean>) msg.obj;
					// 创建数据适配器
					if (userBeans != null) {
						borrowUserListViewAdapter = new BorrowUserListViewAdapter(
								BorrowActivity.this, userBeans);
						borrwlistview.setAdapter(borrowUserListViewAdapter);
						borrwlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								Intent intent = new Intent(BorrowActivity.this,
										BorrowUserInfoActivity.class);
								// The values are read from the tapped row's TextViews, not from
								// userBeans, so the adapter must fill those four views. The extra
								// keys, including "avater", must match what BorrowUserInfoActivity
								// reads.
								intent.putExtra(
										"userid",
										((TextView) view.findViewById(R.id.borrowUserId))
												.getText().toString());
								intent.putExtra(
										"nikename",
										((TextView) view.findViewById(R.id.borrowNikeName))
												.getText().toString());
								intent.putExtra(
										"username",
										((TextView) view.findViewById(R.id.borrowusername))
												.getText().toString());
								intent.putExtra(
										"avater",
										((TextView) view
												.findViewById(R.id.borrowitemavatar))
												.getText().toString());
								startActivity(intent);

							}
						});
					} else {
						nodate.setVisibility(View.VISIBLE);
					}

					borrwbookinfoloadnews_progress.setVisibility(View.GONE);

					break;

				default:
					break;
				}

			} catch (Exception e) {
			}
		}

	};

	/**
	 * Closes this screen and brings MainActivity forward on its second tab (index 1).
	 */
	public void onClickShake(View view) {
		finish();
		MainActivity.mTabPager.setCurrentItem(1);
		startActivity(new Intent(this, MainActivity.class));
	}
}
