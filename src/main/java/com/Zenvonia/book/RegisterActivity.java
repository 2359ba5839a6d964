/*
 * Second registration step. It receives the verified phone number from RegisterBeforActivity under
 * the "phonenumber" extra, then checks the nickname and both password fields. On success, the
 * Register thread posts all four values to UserService.registerPost and sends the status code to
 * the handler as what 1. A 200 saves the phone number and password for LoginActivity's auto-login
 * and opens LoginActivity after a second; a 400 reports that the number is already registered.
 */
package com.Zenvonia.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.ExitApplication;
import com.Zenvonia.util.PreferencesService;
import com.hanlinshushe.R;

@SuppressLint("HandlerLeak")
public class RegisterActivity extends Activity {

	private Button rightBarButton;
	private EditText registertwopassword, registertwopasswordalgin, registertwoNickName;
	private PreferencesService service;
	/**
	 * Doubles as the login username when the credentials are saved after success.
	 */
	String phoneNumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		Intent intent = getIntent();
		// getExtras must be non-null, so this screen must be started with the "phonenumber" extra.
		phoneNumber = intent.getExtras().getString("phonenumber");
		registertwoNickName = (EditText) findViewById(R.id.registertwoNickName);
		registertwopassword = (EditText) findViewById(R.id.registertwopassword);
		registertwopasswordalgin = (EditText) findViewById(R.id.registertwopasswordalgin);
		service = new PreferencesService(this);
		rightBarButton = (Button) findViewById(R.id.rightBarButton);
		ExitApplication.getInstance().addActivity(this);
	}

	/**
	 * Checks run in order: network, blank nickname, empty password, empty repeat, length, match.
	 * For example, "abc12" fails the six-character check before the two fields are compared.
	 */
	public void onClickRegister(View v) {
		if (!DataApplication.detect(this)) {
			Toast.makeText(RegisterActivity.this, "网络未开启", Toast.LENGTH_LONG).show();
			return;
		}
		if (DataApplication.IsNullOrWhiteSpace(registertwoNickName.getText().toString())) {
			Toast.makeText(RegisterActivity.this, "昵称不能为空", Toast.LENGTH_LONG).show();
			registertwoNickName.requestFocus();
			return;
		}
		if (registertwopassword.getText().toString() == null || "".equals(registertwopassword.getText().toString())) {
			Toast.makeText(RegisterActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
			registertwopassword.requestFocus();
			return;
		}
		if (registertwopasswordalgin.getText().toString() == null || "".equals(registertwopasswordalgin.getText().toString())) {
			Toast.makeText(RegisterActivity.this, "重复密码不能为空", Toast.LENGTH_LONG).show();
			registertwopasswordalgin.requestFocus();
			return;
		}
		if (registertwopassword.getText().toString().length() < 6) {
			Toast.makeText(RegisterActivity.this, "密码 必须至少包含 6 个字符", Toast.LENGTH_LONG).show();
			registertwopassword.requestFocus();
			return;
		}
		// On a mismatch both fields are cleared, so the user must type both again.
		if (!registertwopassword.getText().toString().equals(registertwopasswordalgin.getText().toString())) {
			Toast.makeText(RegisterActivity.this, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
			registertwopassword.requestFocus();
			registertwopassword.setText("");
			registertwopasswordalgin.setText("");
			return;
		}
		// Hiding the button blocks a second submit until case 1 shows it again.
		rightBarButton.setVisibility(View.GONE);
		new Register().start();

	}

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 注册判断
				case 1:
					// The button comes back for every result code, including failures.
					rightBarButton.setVisibility(View.VISIBLE);
					try {
						// A null result fails unboxing at the comparison. The outer catch swallows
						// that, so the only visible effect is the restored button.
						Integer register = (Integer) msg.obj;
						Log.v("code", register + "");
						if (register == 200) {
							Toast.makeText(RegisterActivity.this, "注册成功!马上登录", Toast.LENGTH_LONG).show();
							// Saving the phone number as the username is what makes LoginActivity
							// prefill and log in automatically.
							service.save(phoneNumber, registertwopassword.getText().toString());
							// The one-second delay runs on a separate thread, so the success toast
							// shows before LoginActivity starts.
							new Thread() {
								@Override
								public void run() {
									try {
										Thread.sleep(1000);
										startActivity(new Intent(RegisterActivity.this, LoginActivity.class));
									} catch (Exception e) {
										
									}
								}
								
							}.start();
						}
						else if (register == 400) {
							Toast.makeText(RegisterActivity.this, "该手机号已被注册", Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(RegisterActivity.this, "注册失败请从新注册", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						
					}

					break;
				default:
					break;
			}
		}

	};

	public class Register extends Thread {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new UserService().registerPost(phoneNumber, registertwoNickName.getText()
					.toString(), registertwopassword.getText().toString(), registertwopasswordalgin
					.getText().toString());
			handler.sendMessage(msg);
		}

	}

}
