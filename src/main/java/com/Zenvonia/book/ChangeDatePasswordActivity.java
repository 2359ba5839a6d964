/*
 * Password change form. onClickSavePassword checks the three fields in a fixed order and stops at
 * the first failure with a toast and focus on that field. Once all checks pass, a worker thread
 * sends OldPassword, NewPassword and ConfirmPassword through UserService.changePassword and posts
 * the integer result as message 1. The handler treats 200 as success, showing a toast and saving
 * the new password through PreferencesService. Any other code shows a failure toast.
 */
package com.Zenvonia.book;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.Zenvonia.domain.Parameter;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.PreferencesService;
import com.hanlinshushe.R;

import java.util.ArrayList;
import java.util.List;

public class ChangeDatePasswordActivity extends Activity {

	private EditText oldpassword;
	private EditText newpassword;
	private EditText newpasswordalgin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatepassword);
		oldpassword = (EditText) findViewById(R.id.oldpassword);
		newpassword = (EditText) findViewById(R.id.newpassword);
		newpasswordalgin = (EditText) findViewById(R.id.newpasswordalgin);
	}

	public void onClickBack(View view) {
		finish();
	}

	public void onClickSavePassword(View view) {
		// The checks run in this order: each field is non-empty, the new password is at least 6
		// characters, and the two new entries match.
		if (oldpassword.getText().toString() == null
				|| "".equals(oldpassword.getText().toString())) {
			Toast.makeText(ChangeDatePasswordActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();
			oldpassword.requestFocus();
		} else if (newpassword.getText().toString() == null
				|| "".equals(newpassword.getText().toString())) {
			Toast.makeText(ChangeDatePasswordActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
			newpassword.requestFocus();
		} else if (newpasswordalgin.getText().toString() == null
				|| "".equals(newpasswordalgin.getText().toString())) {
			Toast.makeText(ChangeDatePasswordActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
			newpasswordalgin.requestFocus();
		} else if (newpassword.getText().toString().length() < 6) {
			Toast.makeText(ChangeDatePasswordActivity.this,
					"密码 必须至少包含 6 个字符", Toast.LENGTH_LONG).show();
			newpassword.requestFocus();
		} else if (!newpassword.getText().toString()
				.equals(newpasswordalgin.getText().toString())) {
			Toast.makeText(ChangeDatePasswordActivity.this,"两次输入的密码不一致", Toast.LENGTH_LONG).show();
			newpassword.requestFocus();
			// On a mismatch both new-password fields are cleared and the old password is kept.
			newpassword.setText("");
			newpasswordalgin.setText("");
		}else{
			// 重新提交时不带上一次的参数
			final List<Parameter> parameters = new ArrayList<Parameter>();
			parameters.add(new Parameter("OldPassword", oldpassword.getText().toString()));
			parameters.add(new Parameter("NewPassword", newpassword.getText().toString()));
			parameters.add(new Parameter("ConfirmPassword", newpasswordalgin.getText().toString()));
			
		new Thread(){
			public void run() {
				Message msg = new Message();
				msg.what = 1;
				// Each tap sends its own parameter list, so a second tap before the reply arrives
				// leaves the first request's list alone.
				msg.obj = new UserService().changePassword(parameters);
				handler.sendMessage(msg);
				
			};
		}.start();
		}
		

	}

	Handler handler = new Handler() {

		// Runs on the main thread, where the handler was created, so toasts and reading the
		// EditText here are allowed.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				Integer code = (Integer) msg.obj;
				// Comparing an Integer with an int literal unboxes it, so this compares values
				// rather than object identity.
				if (code == 200) {
					Toast.makeText(getApplicationContext(),"修改成功", Toast.LENGTH_SHORT).show();
					// The new password is read from the field when the reply arrives, so any edit
					// made after the tap is what gets saved.
					new PreferencesService(ChangeDatePasswordActivity.this).save(DataApplication.USERNAME, newpassword.getText().toString());
				}else{
					Toast.makeText(getApplicationContext(),"密码不正确", Toast.LENGTH_SHORT).show();
				}
				
				break;

			}

		};
	};

}
