/*
 * Looks up the book behind a scan result, shows its details and reviews, and lets the user post a
 * review. onCreate starts GetBookInfo on a worker thread, and every worker reports back through
 * handler using a what code: 1 for book info, 2 for the post result, 3 for the review list. Case 1
 * stores bookBean and then starts the image task and GetBookCommtent, so both depend on that field
 * already being set. flag decides whether the bottom button opens the review box or goes back to
 * the scanner.
 */
package com.Zenvonia.scan;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.bookinfo.CommtentAdapter;
import com.Zenvonia.domain.BookBean;
import com.Zenvonia.domain.Commtent;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.service.BookService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.ExitApplication;
import com.hanlinshushe.R;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "ShowToast", "HandlerLeak" })
public class BookEnteringInfoActivity extends Activity {

	// Links the scanner launched in onClickBack with the branch in onActivityResult that handles
	// its answer.
	private static final int SCANNING_REQUEST_CODE = 1;

	private ImageView bookimage;// 书本图片
	private TextView booktitle, bookauthor, bookpublisher, bookpubdate,
			bookaverage;// 书本标题，作者，出版社，出版时间，评价
	// Scan text read from the launching intent in onCreate and passed to BookService.getBookInfo.
	private String number = "";
	// Written only by handler case 1 on the main thread; the review, image and comment workers
	// read it after that point.
	private BookBean bookBean;
	private ListView bookEnteringlistView;// 评论列表
	private Button bookConfirm;// 确认按钮或者返回按钮
	private CommtentAdapter commtentAdapter;// 评论列表适配器
	private RatingBar Bookenteringinfograde;// 书本平均评分星级显示
	private EditText bookenteringConntent;
	private TextView notFontBookinfo;
	private RelativeLayout relativeLayout;
	private ImageView bookenteringsanjiaoxing;
	private TextView notbookenteringinfo;
	// True: the bottom button reveals the review box. Set false when the book is not found or
	// after a post, after which the button reopens the scanner.
	private boolean flag = true;
	private RelativeLayout bookenteringbookinforelativeLayout2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookenteringinfo);
		bookimage = (ImageView) findViewById(R.id.bookimage);
		booktitle = (TextView) findViewById(R.id.booktitle);
		bookauthor = (TextView) findViewById(R.id.bookauthor);
		bookpublisher = (TextView) findViewById(R.id.bookpublisher);
		bookpubdate = (TextView) findViewById(R.id.bookpubdate);
		bookaverage = (TextView) findViewById(R.id.bookaverage);
		bookEnteringlistView = (ListView) findViewById(R.id.bookEnteringlistView);
		bookConfirm = (Button) findViewById(R.id.bookConfirm);
		Bookenteringinfograde = (RatingBar) findViewById(R.id.bookenteringinfograde);
		bookenteringConntent = (EditText) findViewById(R.id.bookenteringConntent);
		notFontBookinfo = (TextView) findViewById(R.id.notFontBookinfo);
		notbookenteringinfo = (TextView) findViewById(R.id.notbookenteringinfo);
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayoutbuttom);
		bookenteringsanjiaoxing = (ImageView) findViewById(R.id.bookenteringsanjiaoxing);
		bookenteringbookinforelativeLayout2 = (RelativeLayout) findViewById(R.id.bookenteringbookinforelativeLayout2);
		Intent intent = getIntent();
		// The launching intent must carry extras holding a "result" string, because getExtras() is
		// dereferenced directly.
		number = intent.getExtras().getString("result");
		// 开始获取书本信息线程
		new GetBookInfo().start();
		// 将activity加入容器是为了界面跳转时候统一管理关闭
		ExitApplication.getInstance().addActivity(this);// 使此界面加入到Activity管理实例
	}

	// 点击发布评论
	public void onClickSendCommtent(View v) {
		// 如果输入框没有输入评论则提示：说两句嘛
		if ("".equals(bookenteringConntent.getText().toString())) {
			// Only an exactly empty input is rejected, so text made of spaces is still posted.
			Toast.makeText(getApplicationContext(), "说两句嘛!", Toast.LENGTH_SHORT)
					.show();
		} else if (bookBean != null) {// 否则发布评论
			// Each post gets its own form, so a second tap doesn't add to the one being sent.
			final List<Parameter> parameters = new ArrayList<Parameter>();
			// Appending "" turns the shared coordinates into strings for the request body.
			parameters.add(new Parameter("longitude", DataApplication.Longitude
					+ ""));
			parameters.add(new Parameter("latitude", DataApplication.Latitude
					+ ""));
			// Uses the id of the book that handler case 1 stored; until then sending does nothing.
			parameters.add(new Parameter("BookId", bookBean.getId()));
			parameters.add(new Parameter("Review", bookenteringConntent
					.getText().toString()));
			// The post runs off the main thread; its status code comes back as message 2 and is
			// handled there.
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = new BookService().postUserBook(parameters);
					handler.sendMessage(msg);

				};
			}.start();
		}
	}

	// 确认按钮
	public void onClickConfirm(View v) {
		// 如果flag为真则显示发表评论的输入框
		if (flag) {
			// The button stays hidden until case 2 shows it again with new text.
			relativeLayout.setVisibility(View.VISIBLE);
			bookConfirm.setVisibility(View.GONE);
		} else {// 否则跳转到扫描界面
			onClickBack(null);
		}
	}

	// 打开扫描界面
	public void onClickBack(View view) {
		Intent intent = new Intent();
		intent.setClass(BookEnteringInfoActivity.this,
				CaptureActivity.class);
		// If the scanner is already in the task, CLEAR_TOP closes the activities above it instead
		// of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);

	}

	// 返回主界面
	public void onClickShake(View view) {
		// close current activity
		finish();
		// finish() only marks this activity to close, so the next line still runs and opens the
		// main screen.
		this.startActivity(new Intent(this, MainActivity.class));
	}

	// 返回键监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means a held key acts only once. Returning true consumes the event,
		// so the default back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			finish();
			this.startActivity(new Intent(
					this, MainActivity.class));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/* 接收从扫描界面返回的处理结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:// 扫描界面的requestCode
			// A cancelled scan does nothing and leaves the current book shown.
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// 获取扫描二维码之后返回的结果
				Intent intent = new Intent(BookEnteringInfoActivity.this,
						BookEnteringInfoActivity.class);
				// A new scan opens a fresh instance of this screen with the new result instead of
				// reloading this one.
				intent.putExtra("result", bundle.getString("result"));
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	// 获取本书评论
	public class GetBookCommtent extends Thread {
		public void run() {
			Message msg = new Message();
			msg.what = 3;
			// Started only from the handler after bookBean is set, either after case 1 finds a
			// book or after a post.
			msg.obj = new BookService().getBookInfoCommtent(bookBean.getId());
			handler.sendMessage(msg);
		};
	}

	//界面加载时候获取本书信息
	public class GetBookInfo extends Thread {
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			// Returns null when the lookup fails, which handler case 1 treats as an unrecognised
			// book.
			msg.obj = new BookService().getBookInfo(number);
			handler.sendMessage(msg);
		};
	}

	// 异步获取图片
	public class MyAsyncTaskGetBitmap extends AsyncTask<String, String, Bitmap> {

		// 运行在子线程中
		@Override
		protected Bitmap doInBackground(String... params) {
			// The argument given to execute is ignored; the URL comes from the loaded bookBean.
			return new BookService().getPictureByUrl(bookBean.getImages());
		}

		// 运行在主线程中
		@Override
		protected void onPostExecute(Bitmap result) {
			// Gets null when the download or decode failed, which clears the image view.
			bookimage.setImageBitmap(result);
		}

	}
	// 消息处理机制    
	Handler handler = new Handler() {
		// Created in a field initializer on the main thread, so handleMessage runs on the UI
		// thread and can touch views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			//获取图书信息
			case 1:
				//获取线程返回的图书信息
				bookBean = (BookBean) msg.obj;
				// Null means getBookInfo failed somewhere between the request and the JSON
				// parsing.
				if (bookBean != null) {
					//隐藏“未能识别的图书信息”的提示信息
					notFontBookinfo.setVisibility(View.GONE);
					//给图书标题赋值
					booktitle.setText("《" + bookBean.getTitle() + "》");
					//给作者赋值
					bookauthor.setText(bookBean.getAuthor());
					//给出版社赋值
					bookpublisher.setText(bookBean.getPublisher());
					//将本书平均评分星条改为可见
					Bookenteringinfograde.setVisibility(View.VISIBLE);
					//将列表正下方的小三角形设置为可见
					bookenteringsanjiaoxing.setVisibility(View.VISIBLE);
					//若果图书出版社信息为空则显示”暂无信息“
					if (bookBean.getPublisher() == null) {
						// Replaces the text set a few lines above when there is no publisher.
						bookpublisher.setText("出版社:暂无信息");
					}
					//如果出版时间不为空，则显示出版时间
					if (bookBean.getPubdate() != null) {
						bookpubdate.setText("出版时间:"
								+ DataApplication.dateReplace(bookBean
										.getPubdate()));
					}else{//否则显示”暂无信息“
						bookpubdate.setText("出版时间:暂无信息");
					}
					//给平均评分赋值
					bookaverage.setText(bookBean.getAverage() + "分");
					//将评分星级调到给定的等级
					Bookenteringinfograde.setRating(Float
							.valueOf(bookBean.getAverage()) / 2);
					//将星条改为可见
					Bookenteringinfograde.setVisibility(View.VISIBLE);
					//开启异步下载本书图片
					new MyAsyncTaskGetBitmap().execute("");
					//开启线程获取本书评论
					new GetBookCommtent().start();
				} else {//图书信息不存在
					//将图书信息部分布局隐藏
					bookenteringbookinforelativeLayout2.setVisibility(View.INVISIBLE);
					//将”未能识别的图书信息“可见
					notFontBookinfo.setVisibility(View.VISIBLE);
					//更改最下方按钮文字为：“重新扫描”
					bookConfirm.setText("重新扫描");
					// A review box opened before the lookup answered closes, and the button shows.
					relativeLayout.setVisibility(View.GONE);
					bookConfirm.setVisibility(View.VISIBLE);
					//更改标签的值
					flag = false;
				}
				// Leaving case 1 with flag false turns the button into a rescan button.
				break;
				//发表评论
			case 2:
				//获取返回值
				Integer code = (Integer) msg.obj;
				//如果返回的是201则显示“添加成功”
				if (code == 201) {
					Toast.makeText(getApplicationContext(), "添加成功",
							Toast.LENGTH_SHORT).show();
				}else{//否则提示”数据库中已经有这本书了“
					Toast.makeText(getApplicationContext(), "数据库中已经有这本书了",
							Toast.LENGTH_SHORT).show();
				}
				//隐藏发表评论的文本框
				relativeLayout.setVisibility(View.GONE);
				//显示最下方的按钮
				bookConfirm.setVisibility(View.VISIBLE);
				//将按钮文字设置为：“再添加一本”
				bookConfirm.setText("再添加一本");
				//改变flag，使按钮点击后跳转到扫描界面
				flag = false;
				//开启获取评论的线程
				new GetBookCommtent().start();
				// Refreshes the list so the newly posted review can appear.
				break;
				//获取评论信息
			case 3:
				// getBookInfoCommtent always returns a list, empty when it fails, so size() is
				// safe here.
				List<Commtent> commtents = (List<Commtent>) msg.obj;
				//如果有评论内容，则将满足要求的内容绑定给列表适配器
				if (commtents.size() > 0) {
					commtentAdapter = new CommtentAdapter(
							getApplicationContext(), commtents);
					//将适配器绑定给列表
					bookEnteringlistView.setAdapter(commtentAdapter);
					//将页面中小三角形可见
					bookenteringsanjiaoxing.setVisibility(View.VISIBLE);
					//将”暂无评论“信息不可见
					notbookenteringinfo.setVisibility(View.GONE);
				} else {
					//将”暂无评论“信息可见
					notbookenteringinfo.setVisibility(View.VISIBLE);
					//将页面中小三角形不可见
					bookenteringsanjiaoxing.setVisibility(View.GONE);
				}
				break;
			}
		};
	};
}
