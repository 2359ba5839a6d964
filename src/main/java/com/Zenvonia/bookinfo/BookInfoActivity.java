/*
 * Shows one book's details and its reviews for the id in the "bookid" extra. onCreate starts two
 * worker threads at once: GetBookInfo sends the book with what = 1 and GetBookCommtent sends the
 * review list with what = 2, and the handler fills the views on the main thread. The cover
 * download starts only from case 1, once bookBean is known, because MyAsyncTaskGetBitmap reads its
 * image URL from bookBean. Tapping a review copies the values the adapter wrote into that row's
 * TextViews into extras and opens ReviewAndCommtentActivity.
 */
package com.Zenvonia.bookinfo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.book.ReviewAndCommtentActivity;
import com.Zenvonia.domain.BookBean;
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
 * 图书的详细信息
 * 
 * */
@SuppressLint("HandlerLeak")
public class BookInfoActivity extends Activity {
	private TextView bookinfotitle;
	private TextView bookinfoauthor;
	private TextView bookinfopubdate;
	private TextView bookinfopublisher;
	private TextView bookinfoAvg;
	private ImageView bookinfosanjiaoxing;
	private RatingBar bookinfograde;
	private ImageView bookinfoimage;
	private ProgressBar bookinfoloadnews_progress;
	private CommtentAdapter commtentAdapter;
	private ListView bookReviewListView;
	/**
	 * Stays null until the handler's case 1 receives a non-null book.
	 */
	private BookBean bookBean = null;
	List<Parameter> parameters;
	/**
	 * Empty until case 1 sets it, so a row tapped before the book loads passes "" as imagesurl.
	 */
	private String bookimage = "";
	private String bookid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookinfo);
		Bundle bundle = this.getIntent().getExtras();
		bookid = bundle.getString("bookid");

		bookinfotitle = (TextView) findViewById(R.id.bookinfotitle);
		bookinfoauthor = (TextView) findViewById(R.id.bookinfoauthor);
		bookinfopubdate = (TextView) findViewById(R.id.bookinfopubdate);
		bookinfopublisher = (TextView) findViewById(R.id.bookinfopublisher);
		bookinfograde = (RatingBar) findViewById(R.id.bookinfograde);
		bookinfoimage = (ImageView) findViewById(R.id.bookinfoimage);
		bookinfoAvg = (TextView) findViewById(R.id.bookinfoAvg);
		bookinfosanjiaoxing = (ImageView) findViewById(R.id.bookinfosanjiaoxing);
		bookinfoloadnews_progress = (ProgressBar) findViewById(R.id.bookinfoloadnews_progress);

		// The two loads run in parallel, and their messages can reach the handler in either order.
		new GetBookInfo().start();

		new GetBookCommtent().start();

		bookReviewListView = (ListView) findViewById(R.id.bookReviewListView);
		bookReviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row ids and user ids are read back from TextViews that CommtentAdapter.getView
				// filled, not from the adapter's list.
				TextView commtentid = (TextView) view
						.findViewById(R.id.commtentid);
				TextView commtentUserid = (TextView) view
						.findViewById(R.id.commtentUserid);
				TextView commtentusername = (TextView) view
						.findViewById(R.id.commtentusername);
				TextView commtentcontent = (TextView) view
						.findViewById(R.id.commtentcontent);
				TextView commtenttime = (TextView) view
						.findViewById(R.id.commtenttime);

				Intent intent = new Intent(BookInfoActivity.this,
						ReviewAndCommtentActivity.class);

				intent.putExtra("commtentusername", commtentusername.getText()
						.toString());
				intent.putExtra("commtentcontent", commtentcontent.getText()
						.toString());
				intent.putExtra("commtenttime", commtenttime.getText()
						.toString());

				intent.putExtra("BookId", bookid);
				intent.putExtra("imagesurl", bookimage);
				// ReviewAndCommtentActivity compares this UserId with the current user to decide
				// whether replying is allowed.
				intent.putExtra("ReviewId", commtentid.getText().toString());// reviewid
				intent.putExtra("UserId", commtentUserid.getText().toString());// userid
				startActivity(intent);

			}

		});
		ExitApplication.getInstance().addActivity(this);
	}

	// 根据图书的ID获得书评
	public class GetBookCommtent extends Thread {
		public void run() {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = new BookService().getBookInfoCommtent(bookid);
			handler.sendMessage(msg);
		}
	}

	// 对书评进行点赞
	public class PostSomepraise extends Thread {
		public void run() {
			List<Parameter> parameters = new ArrayList<Parameter>();
			parameters.add(new Parameter("ReviewId", bookBean.getReviewsid()));
			Message msg = new Message();
			msg.what = 4;
			msg.obj = new UserService().postSomepraise(parameters);
			handler.sendMessage(msg);
		}
	}

	// 根据图书的ID获得图书的所有信息
	public class GetBookInfo extends Thread {
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new UserService().getBookInfo(bookid);
			handler.sendMessage(msg);
		}
	}

	public void onClickBack(View view) {
		finish();
	}

	/**
	 * Sets MainActivity's shared tab pager to page 1, finishes, then starts MainActivity.
	 */
	public void onClickShake(View view) {
		MainActivity.mTabPager.setCurrentItem(1);
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	// 获得网络上的图片
	public class MyAsyncTaskGetBitmap extends
			AsyncTask<String, String, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			// Only executed from case 1 after the null check, so bookBean is set by the time this
			// runs.
			return new BookService().getPictureByUrl(bookBean.getImages());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bookinfoimage.setImageBitmap(result);

			} else {
				bookinfoimage.setImageDrawable(getResources().getDrawable(
						R.drawable.zanwutupian));
			}
		}
	}

	// 更新页面
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				bookBean = (BookBean) msg.obj;
				if (bookBean != null) {
					bookinfotitle.setText("《" + bookBean.getTitle() + "》");
					bookinfoauthor.setText(bookBean.getAuthor());
					bookinfopublisher.setText(bookBean.getPublisher());
					bookinfopubdate.setText(DataApplication.dateReplace(bookBean.getPubdate()));
					// The average is on a 10-point scale and the bar has 5 stars, so "8.6" becomes
					// 4.3; a non-numeric average throws NumberFormatException.
					bookinfograde.setRating(Float.valueOf(bookBean.getAverage()) / 2);
					bookinfograde.setVisibility(View.VISIBLE);
					bookinfoAvg.setText(bookBean.getAverage() + "分");
					bookinfosanjiaoxing.setVisibility(View.VISIBLE);
					// The cover download is started here, and bookimage is set afterwards for
					// later row clicks.
					new MyAsyncTaskGetBitmap().execute("");
					bookimage = bookBean.getImages();
				}
				break;
			case 2:
				List<Commtent> commtent = (List<Commtent>) msg.obj;
				// Passes bookBean as it stands when the reviews arrive, which is null if the
				// reviews came back before the book.
				commtentAdapter = new CommtentAdapter(BookInfoActivity.this,
						commtent, bookBean);
				bookReviewListView.setAdapter(commtentAdapter);
				break;

			}
			// Runs after either message, so the progress bar disappears when the first of the two
			// loads finishes.
			bookinfoloadnews_progress.setVisibility(View.GONE);
		};
	};
}
