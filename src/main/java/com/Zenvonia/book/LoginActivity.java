/*
 * Runs the login screen: it starts and binds XXService, keeps DataApplication's latitude and
 * longitude current from a Baidu LocationClient, and fills the form from saved credentials. When
 * both saved fields are non-blank and the network is up, it logs in automatically. Login is a
 * chain of messages. IsExistUser posts the credentials and sends the token as what 1. A non-empty
 * token saves the credentials and starts GetUserInfo, which sends a UserBean as what 2. Case 2
 * copies the profile into DataApplication statics and calls mXxService.Login. The bound service
 * then reports through connectionStatusChanged, which opens MainActivity once it is CONNECTED.
 */
package com.Zenvonia.book;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.Zenvonia.domain.Parameter;
import com.Zenvonia.domain.UserBean;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.ExitApplication;
import com.Zenvonia.util.PreferencesService;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.hanlinshushe.R;
import com.selrelio.app.MyReceiver;
import com.selrelio.service.IConnectionStatusCallback;
import com.selrelio.service.XXService;
import com.selrelio.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class LoginActivity extends InstrumentedActivity implements IConnectionStatusCallback {
	/**
	 * Action placed on the bind intent built in bindXMPPService.
	 */
	public static final String LOGIN_ACTION = "com.selrelio.action.LOGIN";
	private Button loginButton;
	private TextView password, username, registertxt, forgetPasswordtxt;
	private PreferencesService service;
	/**
	 * Saved preference map; only the "username" and "password" keys are read, to prefill the form.
	 */
	Map<String, String> params;
	private ImageView splash;
	private ImageView welcome, title;

	/**
	 * Stopped and set to null in onDestroy only if it was still started.
	 */
	private LocationClient locationClient = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The service is started before it is bound, so it keeps running after onDestroy unbinds
		// it.
		Intent intent = new Intent(LoginActivity.this, XXService.class);
        startService(intent);
        bindXMPPService();
		service = new PreferencesService(this);
		params = service.getPreferences();
		setContentView(R.layout.login);

		locationClient = new LocationClient(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setPriority(LocationClientOption.NetWorkFirst);
		option.setProdName("LocationDemo");
		// Asks for a fresh fix every 5000 ms, so the statics below are overwritten about every
		// five seconds.
		option.setScanSpan(5000);
		locationClient.setLocOption(option);
		locationClient.start();

		// Each non-null fix overwrites the shared static coordinates; null fixes leave the last
		// values in place.
		locationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceivePoi(BDLocation poiLocation) {}

			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location != null) {
					DataApplication.Longitude = location.getLongitude();
					DataApplication.Latitude = location.getLatitude();
				}
			}
		});

		username = (TextView) findViewById(R.id.username);
		password = (TextView) findViewById(R.id.password);
		welcome = (ImageView) findViewById(R.id.welcome);
		splash = (ImageView) findViewById(R.id.splash);
		title = (ImageView) findViewById(R.id.title);
		loginButton = (Button) findViewById(R.id.loginButton);
		registertxt = (TextView) findViewById(R.id.registertxt);
		forgetPasswordtxt = (TextView) findViewById(R.id.forgetPasswordtxt);

		username.setText(params.get("username"));
		password.setText(params.get("password"));
		// Only warns; the form still loads, and the auto-login check below tests the network
		// again.
		if (!DataApplication.detect(this)) {
			Toast.makeText(LoginActivity.this, "网络未开启", Toast.LENGTH_LONG).show();
		}
		ExitApplication.getInstance().addActivity(this);
		// Auto-login needs a non-blank saved username, a non-blank saved password and a network.
		// The form is then hidden behind the splash, and IsExistUser sends the prefilled values.
		if (!DataApplication.IsNullOrWhiteSpace(username.getText().toString()) && DataApplication.detect(this) && !DataApplication.IsNullOrWhiteSpace(password.getText().toString())) {
			splash.setVisibility(View.VISIBLE);
			username.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			loginButton.setVisibility(View.GONE);
			registertxt.setVisibility(View.GONE);
			forgetPasswordtxt.setVisibility(View.GONE);
			new IsExistUser().start();
		}
		// The server version check runs on every create, whether or not a login starts.
		new Thread(){
			@Override
			public void run() {
				new UserService().getServerVersions();
			}
		}.start();
	}

	private void bindXMPPService() {
		Intent mServiceIntent = new Intent(this, XXService.class);
		mServiceIntent.setAction(LOGIN_ACTION);
		// BIND_AUTO_CREATE creates the service if it is not running; the binding is undone in
		// onDestroy.
		bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationClient != null && locationClient.isStarted()) {
			locationClient.stop();
			locationClient = null;
		}
		// The status callback is removed before unbinding, so the service stops reporting to a
		// destroyed activity.
		if (mXxService != null)
			mXxService.unRegisterConnectionStatusCallback();
		unbindService(mServiceConnection);
	}

	private XXService mXxService;
	/**
	 * The binder is cast to XXService.XXBinder, which works only for this in-process service.
	 * Registering here is what routes status changes to connectionStatusChanged.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mXxService = ((XXService.XXBinder) service).getService();
			mXxService.registerConnectionStatusCallback(LoginActivity.this);
		}

		public void onServiceDisconnected(ComponentName name) {
			mXxService.unRegisterConnectionStatusCallback();
		}
	};

	/**
	 * Checks run in order: network, then empty username, then empty password. Only an exact empty
	 * string is rejected here, so a value of spaces passes, unlike the IsNullOrWhiteSpace test
	 * used for auto-login.
	 */
	public void onClickloginButton(View v) {
		if (!DataApplication.detect(this)) {
			Toast.makeText(LoginActivity.this, "网络未开启", Toast.LENGTH_LONG).show();
			return;
		}
		if (username.getText().toString() == null || "".equals(username.getText().toString())) {
			Toast.makeText(LoginActivity.this, "用户名不能为空", Toast.LENGTH_LONG).show();
			username.requestFocus();
			return;
		}
		if (password.getText().toString() == null || "".equals(password.getText().toString())) {
			Toast.makeText(LoginActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
			password.requestFocus();
			return;
		}
		new IsExistUser().start();

	}

	public void onClickRegister(View v) {
		Intent intent = new Intent(LoginActivity.this, RegisterBeforActivity.class);
		startActivity(intent);
	}

	/**
	 * The message codes are 1 for the token from IsExistUser and 2 for the UserBean from
	 * GetUserInfo; both worker threads post here.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 登陆判断
				case 1:
					String token = (String) msg.obj;
					// A null or empty token means the server rejected the credentials, and the
					// form stays as it is.
					if (token == null || "".equals(token)) {
						Toast.makeText(LoginActivity.this, "用户名或密码错误", Toast.LENGTH_LONG).show();
					}
					else {
						DataApplication.TOKEN = token;
						Log.v("token", token);
						DataApplication.USERNAME = username.getText().toString();
						// Credentials are saved only after a token arrives, which is what lets the
						// next launch log in automatically.
						service.save(username.getText().toString(), password.getText().toString());
						new GetUserInfo().start();
					}
					break;
				case 2:
					UserBean users = (UserBean) msg.obj;
					DataApplication.USERID = users.getUserid();
					Log.v("id", DataApplication.USERID);
					DataApplication.PhoneNumber = users.getPhoneNumber();
					DataApplication.Avatar = users.getAvatar();
					DataApplication.Signature = users.getSignature();
					DataApplication.NickName = users.getNickname();
					// Pushes the profile just received, plus this device's push registration ID,
					// back to the server without waiting for the result.
					new Thread() {
						@Override
						public void run() {
							List<Parameter> params = new ArrayList<Parameter>();
							params.add(new Parameter("Nickname", DataApplication.NickName));
							params.add(new Parameter("Signature", DataApplication.Signature));
							params.add(new Parameter("PhoneNumber", DataApplication.PhoneNumber));
							params.add(new Parameter("Avatar", DataApplication.Avatar));
							params.add(new Parameter("RegistrationId", MyReceiver.getRegistrationID(getApplicationContext())));
							new UserService().updateUserInfo(params);
						}
					}.start();
					// 加载闪屏
					try {
						// One-second pause before the splash image is swapped for the welcome
						// image.
						Thread.sleep(1000);
						splash.setVisibility(View.GONE);
						welcome.setVisibility(View.VISIBLE);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Writes the "server" preference before the service is asked to log in.
					PreferenceUtils.setPrefString(LoginActivity.this, "server", "203.0.113.10");
					// Needs mXxService to be bound already; the outcome comes back through
					// connectionStatusChanged, not as a return value.
					mXxService.Login(username.getText().toString(), username.getText().toString());
					break;

				default:
					break;
			}
		}

	};

	/**
	 * Sends a password-grant request built from the current text fields, and posts the returned
	 * token as what 1.
	 */
	public class IsExistUser extends Thread {

		@Override
		public void run() {
			List<Parameter> params = new ArrayList<Parameter>();
			params.add(new Parameter("grant_type", "password"));
			params.add(new Parameter("username", username.getText().toString()));
			params.add(new Parameter("password", password.getText().toString()));
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new UserService().isExistUserPost(params);
			handler.sendMessage(msg);
		}

	}

	/**
	 * Fetches the profile after a token is stored, and posts the result as what 2.
	 */
	public class GetUserInfo extends Thread {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 2;
			message.obj = new UserService().getUserInfo("");
			handler.sendMessage(message);
		}

	}

	@Override
	public void connectionStatusChanged(int connectedState, String reason) {
		if (connectedState == XXService.CONNECTED) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("ACTIVITY_NAME_KEY", "LoginActivity");
			startActivity(intent);
			finish();
		} else if (connectedState == XXService.DISCONNECTED)
			Toast.makeText(LoginActivity.this, new StringBuilder(getString(R.string.request_failed)).append(reason), Toast.LENGTH_SHORT).show();
	}
}
