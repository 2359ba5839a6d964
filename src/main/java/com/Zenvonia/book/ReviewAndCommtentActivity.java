/*
 * Shows one book review whose text, author, time and picture URL arrive as Intent extras, and lets
 * the user like it or reply to it. onCreate fills the header from the extras and starts two
 * background loads: a Thread that fetches the review's comments and an AsyncTask that fetches the
 * picture. Both worker paths hand results back on the main thread, the comment fetch through the
 * handler with what = 1 and the AsyncTask through onPostExecute. Sending a reply posts on a worker
 * and then sends what = 2, and the handler reacts by clearing the input and starting the comment
 * fetch again, whatever the post returned. Liking posts the review id and changes the button's
 * background at once, without waiting for a reply.
 */
package com.Zenvonia.book;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Zenvonia.bookinfo.CommtentAdapter;
import com.Zenvonia.domain.Commtent;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.service.BookService;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.ExitApplication;
import com.hanlinshushe.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 书评和评论信息Activity
 * */
public class ReviewAndCommtentActivity extends Activity {
	private Button reviewSomepraise;
	private Button reviewCommtentSend;
	private TextView reviewcommtentname;
	private TextView reviewcommtenttitle;
	private TextView reviewcommtenttime;
	private TextView reviewcommtenconntent;
	private TextView notreviewcommtent;
	private ImageView reviewcommtentImage;
	private ImageView sanjiaoxing;
	private CommtentAdapter commtentAdapter;
	private EditText reviewcommtentcontent;
	private ListView reviewcommtentlistView;
	/**
	 * Replaced as a whole by the list the handler receives in case 1; it starts empty until then.
	 */
	private List<Commtent> commtents = new ArrayList<Commtent>();
	private String reviewid;
	private String bookid;
	/**
	 * Read from the "UserId" extra, which BookInfoActivity fills from the tapped row's user id; it
	 * is compared with the current user and sent as "UserId" with each reply.
	 */
	private String userid;
	private String imagesurl="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviewcommtent);
		// Keeps the soft keyboard closed when the screen opens, even though the layout contains an
		// EditText.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();// 获得传递的信息
		// These extras are put in by BookInfoActivity's row click; onCreate needs the extras
		// present, and userid must be non-null because it is dereferenced further down.
		reviewid = bundle.getString("ReviewId");
		bookid = bundle.getString("BookId");
		userid = bundle.getString("UserId");
		//书评、评论的图片
		imagesurl=bundle.getString("imagesurl");
		
		Log.v("imagesurl", imagesurl);
		notreviewcommtent = (TextView) findViewById(R.id.notreviewcommtent);
		sanjiaoxing = (ImageView) findViewById(R.id.reviewsanjiaoxing);
		
		reviewcommtenconntent = (TextView) findViewById(R.id.reviewcommtenconntent);
		// The header is the reviewer's name followed by 的书评, so a name "Ann" shows as "Ann的书评".
		reviewcommtenconntent.setText(bundle.getString("commtentusername")+"的书评");

		reviewSomepraise = (Button) findViewById(R.id.reviewSomepraise);

		reviewCommtentSend = (Button) findViewById(R.id.reviewCommtentSend);

		reviewcommtenttitle = (TextView) findViewById(R.id.reviewcommtenttitle);
		// A scrolling movement method lets a long review scroll inside its TextView, and turning
		// off fading keeps the scrollbar visible.
		reviewcommtenttitle.setMovementMethod(ScrollingMovementMethod
				.getInstance());
		reviewcommtenttitle.setScrollbarFadingEnabled(false);
		// Two tab characters indent the first line of the review.
		reviewcommtenttitle.setText("\t\t" + bundle.getString("commtentcontent"));

		reviewcommtentname = (TextView) findViewById(R.id.reviewcommtentname);
		reviewcommtentname.setText(bundle.getString("commtentusername"));

		reviewcommtenttime = (TextView) findViewById(R.id.reviewcommtenttime);
		reviewcommtenttime.setText(bundle.getString("commtenttime"));
		
		reviewcommtentcontent = (EditText) findViewById(R.id.reviewcommtentcontent);
		reviewcommtentImage=(ImageView)findViewById(R.id.reviewcommtentImage);
		
		//书评不能给自己写评论
		if (userid.equals(DataApplication.USERID)) {
			reviewcommtentcontent.setText("不能给自己评论");
			reviewcommtentcontent.setEnabled(false);
			reviewCommtentSend.setEnabled(false);
		}
		reviewcommtentlistView = (ListView) findViewById(R.id.reviewcommtentlistView);
		new GetBookCommtent().start();
		
		new MyAsyncTaskGetBitmap().execute("");
		ExitApplication.getInstance().addActivity(this);
	}
	
	//获得网络上的图片
	public class MyAsyncTaskGetBitmap extends AsyncTask<String,String,Bitmap>{

		
		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs off the main thread; the params are ignored and the URL comes from the
			// imagesurl field set in onCreate.
			return new BookService().getPictureByUrl(imagesurl);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result means no picture came back, so the placeholder drawable is shown
			// instead.
			if(result!=null){
				reviewcommtentImage.setImageBitmap(result);
			
			}else{
				reviewcommtentImage.setImageDrawable(getResources().getDrawable(R.drawable.zanwutupian));
			}
		}

		
	}

	// 获得该书评下的评论
	public class GetBookCommtent extends Thread {
		/**
		 * The network call runs on this worker, and the list is passed to the handler with what =
		 * 1 so the views are only touched on the main thread.
		 */
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new BookService().getBookReview(reviewid);
			handler.sendMessage(msg);
		}
	}

	public void onClickBack(View view) {
		finish();
	}

	/**
	 * Moves MainActivity's shared tab pager to page 1 and then starts MainActivity.
	 */
	public void onClickShake(View view) {
		finish();
		MainActivity.mTabPager.setCurrentItem(1);
		startActivity(new Intent(this, MainActivity.class));
	}

	// 对该书评点赞
	public void onClickSomepraise(View view) {
		// The like request is fire-and-forget: its result is ignored, the heart background is set
		// straight away, and each tap sends another request.
		new Thread() {
			public void run() {
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("ReviewId", reviewid));
				new UserService().postSomepraise(parameters);
			};
		}.start();
		reviewSomepraise.setBackgroundResource(R.drawable.xin);
	}

	// 发送评论
	public void onClickSendCommtent(View view) {
		// Blank or whitespace-only input is stopped here, so no empty comment is posted.
		if (DataApplication.IsNullOrWhiteSpace
				(reviewcommtentcontent.getText().toString())) {
			Toast.makeText(getApplicationContext(), "亲!你什么都没写啊", Toast.LENGTH_SHORT).show();
			return;
		} else {
			new Thread() {
				public void run() {
					// The request carries the review id, book id, reply text and the userid extra.
					List<Parameter> parameters = new ArrayList<Parameter>();
					Log.v("reviewcommtentcontent", reviewcommtentcontent.getText()
							.toString());// 评论的内容
					parameters.add(new Parameter("ReviewId", reviewid));
					parameters.add(new Parameter("BookId", bookid));
					parameters.add(new Parameter("Content",
							reviewcommtentcontent.getText().toString()));
					parameters.add(new Parameter("UserId", userid));
					Message msg = new Message();
					msg.what = 2;
					// The post's result rides in msg.obj, but case 2 of the handler does not read
					// it.
					msg.obj = new UserService().postCommtent(parameters);
					handler.sendMessage(msg);
				};
			}.start();
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread for
	 * messages sent from the worker threads.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				commtents = (List<Commtent>) msg.obj;
				// A non-empty list gets a new adapter, hides the "no comments" label and shows the
				// triangle; an empty list shows the label and hides the triangle without replacing
				// any adapter set earlier.
				if (commtents.size() > 0) {
					commtentAdapter = new CommtentAdapter(
							ReviewAndCommtentActivity.this,commtents);
					reviewcommtentlistView.setAdapter(commtentAdapter);
					notreviewcommtent.setVisibility(View.GONE);
					sanjiaoxing.setVisibility(View.VISIBLE);
				}else{
					notreviewcommtent.setVisibility(View.VISIBLE);
					sanjiaoxing.setVisibility(View.GONE);
				}
				break;
			case 2:
				// Reloads the comments so the new reply appears, and clears the input box.
				new GetBookCommtent().start();
				reviewcommtentcontent.setText("");
				break;
			}

		};

	};
}
