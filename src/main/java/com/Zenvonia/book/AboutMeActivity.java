/*
 * Shows the signed-in user's nickname, signature and avatar from DataApplication's static fields
 * and lets the nickname and signature be edited. Leaving by the back button or back key calls
 * sendUserInfo, which starts a chain of two worker threads and two handler messages. Message 1
 * arrives after the update call and triggers a fresh fetch of the user's info. Message 2 carries
 * that info, writes it back into DataApplication and returns to MainActivity. A global layout
 * listener hides the logout button while the window is shrunk, and logout clears the stored login
 * value and exits every activity registered with ExitApplication.
 */
package com.Zenvonia.book;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Zenvonia.domain.Parameter;
import com.Zenvonia.domain.UserBean;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.ExitApplication;
import com.Zenvonia.util.PreferencesService;
import com.hanlinshushe.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AboutMeActivity extends Activity {

	private EditText aboutNikeNameedit;
	private EditText aboutsignatureedit;
	private TextView abouttxt;
	private ImageView about_avatar;
	private Button logout;
	private RelativeLayout about_mainRelativelayout;
	private ProgressDialog myDialog;
	/**
	 * Never cleared, so each call to sendUserInfo appends three more entries to those already
	 * sent.
	 */
	private List<Parameter> params = new ArrayList<Parameter>();
	private PreferencesService service;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		// 进入页面时隐藏软键盘

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		aboutNikeNameedit = (EditText) findViewById(R.id.aboutNikeNameedit);
		aboutNikeNameedit.setText(DataApplication.NickName);
		aboutsignatureedit = (EditText) findViewById(R.id.aboutsignatureedit);
		aboutsignatureedit.setText(DataApplication.Signature);
		abouttxt = (TextView) findViewById(R.id.abouttxt);
		abouttxt.setMovementMethod(ScrollingMovementMethod.getInstance());
		abouttxt.setScrollbarFadingEnabled(false);
		about_avatar = (ImageView) findViewById(R.id.about_avatar);
		logout = (Button) findViewById(R.id.logout);
		try {
			// The avatar value is a path inside the app's assets. A null or empty value skips
			// loading and keeps the layout's image, and an asset that can't be opened only prints
			// the IOException.
			if (!"".equals(DataApplication.Avatar)&&DataApplication.Avatar!=null) {
				InputStream in = getAssets().open(DataApplication.Avatar);
				about_avatar.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		about_mainRelativelayout = (RelativeLayout) findViewById(R.id.about_mainRelativelayout);
		about_mainRelativelayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// 判断窗口可见区域大小

				int heightDiff = about_mainRelativelayout.getRootView().getHeight() - about_mainRelativelayout.getHeight();
				
				// 如果屏幕高度和Window可见区域高度差大于100,则表示键盘显示

				if(heightDiff > 100){
				logout.setVisibility(View.GONE);
				}else{
					
				logout.setVisibility(View.VISIBLE);
				}
			}
		});
		service = new PreferencesService(this);
		// Registering here lets the ExitApplication.exit() call in onClickLogOut close this screen
		// together with the others.
		ExitApplication.getInstance().addActivity(this);
	}

	public void onClickBack(View view) {
		sendUserInfo();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() is not called, so the back key does not close the screen at once.
		// It closes only when message 2 reaches finish().
		sendUserInfo();
	}

	public void onClickLogOut(View view) {
		// Stores an empty string under the USERNAME preference key before the login screen opens.
		service.save(DataApplication.USERNAME, "");
		startActivity(new Intent(this, LoginActivity.class));
		ExitApplication.getInstance().exit();
	}

	public void onClickChangePassword(View view) {
		startActivity(new Intent(this, ChangeDatePasswordActivity.class));
	}

	public void onClickShowAvatar(View view) {
		startActivity(new Intent(this, ShowAvatarActivity.class));

	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, where the handler was created, so touching views and the
			// dialog here is allowed.
			switch (msg.what) {
			case 1:

				new Thread() {
					public void run() {
						Message msg = new Message();
						msg.what = 2;
						msg.obj = new UserService().getUserInfo("");
						handler.sendMessage(msg);
					}
				}.start();

				break;

			case 2:
				UserBean user = (UserBean) msg.obj;
				// These static fields are what onCreate reads, so the next time this screen opens
				// it shows the values the server returned.
				DataApplication.NickName = user.getNickname();
				DataApplication.Signature = user.getSignature();
				DataApplication.Avatar = user.getAvatar();
				myDialog.dismiss();
				finish();
				// mTabPager is a static field on MainActivity. Setting it before starting
				// MainActivity makes the first tab (index 0) current.
				MainActivity.mTabPager.setCurrentItem(0);
				startActivity(new Intent(AboutMeActivity.this,
						MainActivity.class));

				break;
			}
		}

	};

	/**
	 * The progress dialog shown here is dismissed when message 2 is handled, just before the
	 * screen ends with finish().
	 */
	public void sendUserInfo() {
		myDialog = ProgressDialog.show(this, "", "更新中。。。。。", true);
		params.add(new Parameter("Nickname", aboutNikeNameedit.getText()
				.toString()));
		params.add(new Parameter("Signature", aboutsignatureedit.getText()
				.toString()));
		// The avatar is sent as already stored, because this screen has no way to edit it.
		params.add(new Parameter("Avatar", DataApplication.Avatar));
		new Thread() {

			public void run() {
				Message msg = new Message();
				msg.what = 1;
				// The result of updateUserInfo is not checked, so message 1 is sent whether or not
				// the update worked.
				new UserService().updateUserInfo(params);
				handler.sendMessage(msg);
			}
		}.start();
	}
}
