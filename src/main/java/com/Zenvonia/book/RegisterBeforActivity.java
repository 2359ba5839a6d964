/*
 * First registration step. onClickSendPhone checks the phone number, requests a verification code
 * and sends the reply as what 2. The reply is shown in verificationcodeeditText with its first and
 * last characters removed. onClickNext submits the entered code and sends the status as what 1; a
 * 200 opens RegisterActivity with the phone number as the "phonenumber" extra.
 */
package com.Zenvonia.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.ExitApplication;
import com.hanlinshushe.R;

public class RegisterBeforActivity extends Activity {
	private EditText registerbeforphone, verificationcode, verificationcodeeditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerbefor);
		registerbeforphone = (EditText) findViewById(R.id.registerbeforphone);
		verificationcode = (EditText) findViewById(R.id.verificationcode);
		verificationcodeeditText = (EditText) findViewById(R.id.verificationcodeeditText);
		ExitApplication.getInstance().addActivity(this);
	}

	public void onClickSendPhone(View v){
	
       // An invalid number only shows a toast; no request is made.
       if(DataApplication.isMobileNum(registerbeforphone.getText().toString())){
    	   new Thread(){
    		   public void run() {
    			   Message msg = new Message();
    			   msg.what = 2;
    			   msg.obj = new UserService().GetVerificationCode(registerbeforphone.getText().toString());
    			   handler.sendMessage(msg);
    		   };
    	   }.start();
       }else{
    	   Toast.makeText(getApplicationContext(), "手机号码不正确", Toast.LENGTH_SHORT).show();
       }
	}
	public void onClickNext(View v){
		// Only a non-blank code is sent for checking.
		if(!DataApplication.IsNullOrWhiteSpace(verificationcode.getText().toString())){
			new Thread(){
				@Override
					public void run() {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = new UserService().SendVerificationCode(registerbeforphone.getText().toString(), verificationcode.getText().toString());
						handler.sendMessage(msg);
					}
			}.start();
		}else{
			Toast.makeText(getApplicationContext(), "请输入验证码", Toast.LENGTH_SHORT).show();
		}
	}
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// 注册判断
			case 1:
				Integer register = (Integer) msg.obj;

				// Only a 200 moves on to RegisterActivity; any other code is reported as an
				// incorrect verification code.
				if (register == 200) {
					Intent intent=new Intent(RegisterBeforActivity.this, RegisterActivity.class);
					intent.putExtra("phonenumber", registerbeforphone.getText().toString());
					startActivity(intent);
				}
				else {
					Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				
				String str = (String) msg.obj;
				// Drops the first and last characters; a six-character reply keeps its middle
				// four. Replies shorter than two characters make substring throw.
				str = str.substring(1, str.length()-1);
				verificationcodeeditText.setText(str);
				break;
			default:
				break;
			}
		}

	};

}
