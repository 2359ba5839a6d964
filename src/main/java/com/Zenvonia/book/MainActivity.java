/*
 * Runs a two-page screen: page 0 is the user's shelf, a paged grid with book, star and praise
 * counts, and page 1 is a shake page that fetches a nearby book review, reveals its details after
 * an animation, and lets the user praise or comment on it. Every network call runs on a
 * short-lived background thread that posts a Message to the shared handler. The handler's what
 * code picks which views to update on the UI thread: 1 shelf page, 2 shaken book, 3 cover bitmap,
 * 5 comment result, 6 base counts, 7 comments, 10 deletion, 13 praise count, 14 follower count.
 * Case 2 starts the cover, comment, praise and follower requests, so all of them depend on
 * bookBean being set first. The flags canGuess, sign, isOver and somepraiseflag decide which
 * shake-page actions are allowed. A version check can start and bind a download service whose
 * callback can finish this activity.
 */
package com.Zenvonia.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Zenvonia.asyncimageloader.ImageAdapter;
import com.Zenvonia.bookinfo.BookInfoActivity;
import com.Zenvonia.bookinfo.CommtentAdapter;
import com.Zenvonia.domain.BookBean;
import com.Zenvonia.domain.Commtent;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.domain.UserBean;
import com.Zenvonia.scan.BookEnteringInfoActivity;
import com.Zenvonia.service.BookService;
import com.Zenvonia.service.DownloadService;
import com.Zenvonia.service.UserService;
import com.Zenvonia.shake.ShakeListener;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.ExitApplication;
import com.hanlinshushe.R;
import com.selrelio.app.XXApp;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class MainActivity extends Activity {
	// Index 0 holds the shelf view and index 1 the shake view, in the order the views list is
	// built in onCreate.
	public static ViewPager mTabPager;
	private View main;
	private View shake;
	private RelativeLayout shakefootrelativeLayout, shakeAllBookInfo, shakebuttomrelativeLayout2, listviewrelativeLayout1, shakeRelativelayoutRoot;// 书书籍信息//留言
	private GridView mybookGridView;
	private TextView count, praises, avg, username;
	public static TextView isMessages;
	private ImageView Avatar;
	private ImageAdapter mImageAdapter;
	// Holds every shelf page received in handler case 1. onCreate replaces it just before building
	// mImageAdapter, so the adapter and the handler share one list.
	private List<BookBean> bookBeans = new ArrayList<BookBean>();
	// 退出时间
	private long exitTime = 0;
	// Starts at -1, and MyScrollListener adds one before each fetch it starts.
	private int pageNows = -1;
	private boolean isFirstLoading = true;// 是否第一次加载评论
	// MyScrollListener sets this before a fetch and handler case 1 clears it. An empty page leaves
	// it true, so no further pages are requested once the server returns nothing.
	private boolean isLoading = false;// 是否在加载数据，防止上滑多次触发加载
	/*
	 * 摇一摇所需变量
	 */
	private boolean canGuess = false;// 判断摇一摇按钮是否可以点击
	ShakeListener mShakeListener = null;// 振动感应类
	ImageView shakeImage;// 中间书本
	// The most recently shaken book. Handler case 2 replaces it, and the follow-up threads, the
	// praise and comment actions and onClickshakeImageup all read it. It starts as an empty bean
	// so calls like getId() have an object before the first shake.
	BookBean bookBean = new BookBean();
	TextView shakeCommtent, Distance, shaketitle, shakepublisher, shakepubdate, shakeauthor, shakeAvg, messagenumber,
			somepraisenumber, nikename, bendijienumber;
	RatingBar shakefograde;
	private EditText commtentedit;
	private ListView shakeCommtentListView;
	// Y of the last ACTION_DOWN on the comment list, compared on ACTION_UP to detect a downward
	// swipe.
	private float mStartY;
	private Button shakeSomepraise;// 点赞按钮
	// True once onClickGuess has played the reveal animation. The next reset, from a shake or a
	// tap, plays animationreturn only when this is set.
	private boolean sign = false;
	// True when the next onClickZan should add a praise. It flips on each tap and goes back to
	// true on every new shake or tap reset.
	private boolean somepraiseflag = false;// 点赞标志
	Animation animation;// 屈
	Animation animationreturn;// 伸
	Bitmap imagebitmap;
	// Frees each shake sound's player once it has played.
	private final MediaPlayer.OnCompletionListener releaseSound = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};
	private ImageView shakejiantou;
	Vibrator mVibrator;

	// Set when the reveal animation ends in handler case 3. onClickshakeImageup opens details only
	// while this is true.
	private boolean isOver = false;// 动画是否结束

	// Created on the main thread, so every sendMessage from a worker thread runs handleMessage on
	// the UI thread, where views may be changed.
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				List<BookBean> tempbooks = (List<BookBean>) msg.obj;
				// The page is appended, not swapped in, so the grid grows with each fetch the
				// scroll triggers.
				bookBeans.addAll(tempbooks);
				mImageAdapter.setBookBeans(bookBeans);
				mImageAdapter.notifyDataSetChanged();
				isLoading = false;// 加载完数据
				// An empty page means there are no more books. Leaving isLoading true keeps
				// MyScrollListener from asking again.
				if (tempbooks.size() == 0) {
					isLoading = true;
				}
				break;
			case 2:
				// Everything below keys off this bean's id and review id, so it must be stored
				// before the worker threads start.
				bookBean = (BookBean) msg.obj;
				shakeCommtent.setText("\t\t" + bookBean.getCommtent());
				Distance.setText(bookBean.getDistance());
				nikename.setText(bookBean.getNickname());
				// Shows a fixed label instead of the nickname when the review belongs to the
				// logged-in user.
				if (DataApplication.NickName.equals(bookBean.getNickname())) {
					nikename.setText("我");
				}
				// onClickGuess stays off until case 3 has set the reveal for this book's cover.
				canGuess = false;
				// The cover goes to case 3, comments to case 7, the praise count to case 13 and
				// the follower count to case 14. These threads run in parallel, so their messages
				// may arrive in any order.
				new Thread() {
					public void run() {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = new BookService().getPictureByUrl(bookBean.getImages());
						handler.sendMessage(msg);
					};
				}.start();
				new GetBookCommtent().start();

				new Thread() {
					public void run() {
						Message msg = new Message();
						msg.what = 13;
						msg.obj = new UserService().getSomepraise(bookBean.getReviewsid());
						handler.sendMessage(msg);
					};
				}.start();
				// 异步线程获取书籍关注数目
				new Thread() {
					public void run() {
						List<UserBean> userlist = new UserService().getUserinfoByBookid(bookBean.getId());
						Message msg = new Message();
						msg.what = 14;
						// Only the list size comes back; case 14 shows it as a number.
						msg.obj = userlist.size();
						handler.sendMessage(msg);

					};
				}.start();
				break;
			case 3:
				imagebitmap = (Bitmap) msg.obj;
				// The bitmap is not shown yet. It is applied when the animation started by
				// onClickGuess ends, so the cover and details appear only after the reveal. Each
				// new cover replaces the animation's single listener and enables onClickGuess.
				canGuess = true;
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						shaketitle.setVisibility(View.VISIBLE);
						shakepublisher.setVisibility(View.VISIBLE);
						shakepubdate.setVisibility(View.VISIBLE);
						shakeauthor.setVisibility(View.VISIBLE);
						shakeAvg.setVisibility(View.VISIBLE);
						shakefograde.setVisibility(View.VISIBLE);

						shaketitle.setText(DataApplication.subString("《" + bookBean.getTitle() + "》"));// 书名
						shakepublisher.setText(DataApplication.subString("出版社:" + bookBean.getPublisher()));// 出版社
						shakepubdate.setText("出版时间:" + DataApplication.dateReplace(bookBean.getPubdate()));// 出版时间
						shakeauthor.setText(DataApplication.subString("作者:" + bookBean.getAuthor()));// 作者
						shakeAvg.setText(bookBean.getAverage() + "分");
						// Float.valueOf parses the average string, so "8.4" gives a rating of 4.2.
						// A non-numeric average throws NumberFormatException here.
						shakefograde.setRating(Float.valueOf(bookBean.getAverage()) / 2);
						shakeImage.setImageBitmap(imagebitmap);
						isOver = true;// 摇成功
					}
				});
				break;
			case 5:
				// Result code from postCommtent. A code of 400 shows a refusal toast, and any
				// other code reloads the comments through case 7.
				Integer result = (Integer) msg.obj;
				if (result == 400) {
					Toast.makeText(MainActivity.this, "不能评论自己的评论", Toast.LENGTH_SHORT).show();
				} else {
					// 更新评论列表
					new GetBookCommtent().start();
				}
				break;
			case 6:
				// Slot 0 is the book count, slot 1 the stars and slot 2 the praise count from
				// getBaseNumber. A blank slot leaves its view unchanged and only overwrites the
				// array entry.
				String[] baseNumbers = (String[]) msg.obj;
				if (DataApplication.IsNullOrWhiteSpace(baseNumbers[0])) {
					baseNumbers[0] = "0";
				} else {
					count.setText("共" + baseNumbers[0] + "本书");
				}
				if (DataApplication.IsNullOrWhiteSpace(baseNumbers[1])) {
					baseNumbers[1] = "0";
				} else {
					// 设置星星数目
					if (baseNumbers[1].length() > 3) {
						praises.setText(baseNumbers[1].substring(0, 3) + "星");
					} else {
						praises.setText(baseNumbers[1] + "星");
					}
				}
				if (DataApplication.IsNullOrWhiteSpace(baseNumbers[2])) {
					baseNumbers[2] = "0";
				} else {
					avg.setText("获" + baseNumbers[2] + "个赞");
				}
				break;
			case 7:
				commtent = (List<Commtent>) msg.obj;
				// 设置留言数目
				messagenumber.setText(commtent.size() + "");
				// The first load creates the adapter and the swipe listener. Later loads only hand
				// the new list to the existing adapter, which relies on isFirstLoading never going
				// back to true.
				if (isFirstLoading) {
					// 引入留言
					commtentAdapter = new CommtentAdapter(MainActivity.this.getApplicationContext(), commtent);
					shakeCommtentListView.setAdapter(commtentAdapter);// 引入适配器
					shakeCommtentListView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								mStartY = event.getY();// 获取开始位置Y（因为是纵向上滑者Y重要）
								break;
							case MotionEvent.ACTION_UP:
								// A finger released lower than where it went down counts as a
								// downward swipe. That hides the comment list and restores the
								// book info, the same view state a back press sets in onKeyDown.
								if (event.getY() > mStartY) {
									shakeCommtentListView.setVisibility(View.GONE);
									shakejiantou.setVisibility(View.GONE);
									shakeAllBookInfo.setVisibility(View.VISIBLE);
									shakefootrelativeLayout.setVisibility(View.VISIBLE);
									shakebuttomrelativeLayout2.setVisibility(View.GONE);
									commtentedit.setText("");
								}
								break;
							}
							// Returning false leaves the touch to the list, so it still scrolls.
							return false;
						}
					});
				} else {
					commtentAdapter.setCommtents(commtent);
					commtentAdapter.notifyDataSetChanged();
				}
				isFirstLoading = false;

				break;
			case 10:
				// Deletion result. Entries matching the stored bookid are removed locally without
				// reading msg.obj, then the counts are reloaded from the server unless the shelf
				// is now empty.
				for (int i = bookBeans.size() - 1; i >= 0; i--) {
					if (bookBeans.get(i).getId().equals(bookid)) {

						bookBeans.remove(i);
					}
				}
				mImageAdapter.setBookBeans(bookBeans);
				mImageAdapter.notifyDataSetChanged();
				// An empty shelf zeroes the counts locally instead of asking the server.
				if (bookBeans.size() == 0) {
					count.setText("共0本书");
					praises.setText("0星");
					avg.setText("获0个赞");
				} else {
					new Thread() {
						public void run() {
							Message msg = new Message();
							msg.what = 6;
							msg.obj = new UserService().getBaseNumber(DataApplication.USERID);
							handler.sendMessage(msg);

						};
					}.start();
				}
				break;
			case 13:
				somepraisenumber.setText(((Integer) msg.obj).intValue() + "");
				break;
			case 14:
				bendijienumber.setText(((Integer) msg.obj).intValue() + "");
				break;
			}
		}
	};
	private List<Commtent> commtent;
	private CommtentAdapter commtentAdapter;
	// Id of the book chosen by the last long press; case 10 removes entries carrying this id.
	private String bookid;

	// Builds both pages, wires every listener and starts the first count load. All view fields are
	// filled here before handleMessage can run, because messages are only handled after onCreate
	// returns on the same thread.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_weixin);
		mTabPager = (ViewPager) findViewById(R.id.tabpager);
		xxApp = (XXApp) getApplication();
		// 将布局文件转化成View以添加到ViewPager中
		LayoutInflater mLi = LayoutInflater.from(this);
		main = mLi.inflate(R.layout.activity_main, null);
		shake = mLi.inflate(R.layout.shake, null);
		// 留言箭头
		shakejiantou = (ImageView) shake.findViewById(R.id.shakejiantou);
		// 底部书本信息
		shakefootrelativeLayout = (RelativeLayout) shake.findViewById(R.id.shakefootrelativeLayout);
		shakeAllBookInfo = (RelativeLayout) shake.findViewById(R.id.shakeAllBookInfo);
		shakebuttomrelativeLayout2 = (RelativeLayout) shake.findViewById(R.id.shakebuttomrelativeLayout2);
		listviewrelativeLayout1 = (RelativeLayout) shake.findViewById(R.id.listviewrelativeLayout1);
		shakeRelativelayoutRoot = (RelativeLayout) shake.findViewById(R.id.shakeRelativelayoutRoot);
		// 判断键盘是否显示
		// 中间动态布局，用来截获
		RelativeLayout shakerelativeLayout = (RelativeLayout) shake.findViewById(R.id.shakerelativeLayout2);
		shakerelativeLayout.setOnTouchListener(new ShakeAreaOnTouchListener());
		// listview
		shakeCommtentListView = (ListView) shake.findViewById(R.id.shakeCommtentListView);
		// 每个页面的view数据
		final ArrayList<View> views = new ArrayList<View>();
		views.add(main);
		views.add(shake);

		// 填充ViewPager的数据适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {

				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));

				return views.get(position);
			}

		};
		mTabPager.setAdapter(mPagerAdapter);
		// 设置当前页
		String lastActivity = getIntent().getStringExtra("ACTIVITY_NAME_KEY");
		// Arriving from the login screen opens the shake page; otherwise the pager starts on the
		// shelf.
		if ("LoginActivity".equals(lastActivity)) {

			mTabPager.setCurrentItem(1);
		}

		// 提示消息
		isMessages = (TextView) main.findViewById(R.id.isMessages);
		// 判断是否有消息
		if (DataApplication.isMessage != 0) {

			isMessages.setVisibility(View.VISIBLE);
		}

		// 在listview获取焦点时，隐藏booktext
		// 先判断键盘是否弹出
		shakeRelativelayoutRoot = (RelativeLayout) shake.findViewById(R.id.shakeRelativelayoutRoot);
		shakeRelativelayoutRoot.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// Difference between the window's root height and this layout's height.
						// Above 100 pixels the soft keyboard is taken to be open and the list area
						// is hidden; otherwise it is shown again.
						int heightDiff = shakeRelativelayoutRoot.getRootView().getHeight()
								- shakeRelativelayoutRoot.getHeight();
						if (heightDiff > 100) {

							// 键盘弹了出来
							listviewrelativeLayout1.setVisibility(View.GONE);
						} else {

							// 键盘撤下去了
							listviewrelativeLayout1.setVisibility(View.VISIBLE);

						}
					}
				});

		// 加载头像
		count = (TextView) main.findViewById(R.id.count);
		praises = (TextView) main.findViewById(R.id.praises);
		avg = (TextView) main.findViewById(R.id.avg);
		username = (TextView) main.findViewById(R.id.username);
		username.setText(DataApplication.USERNAME);
		if (!DataApplication.IsNullOrWhiteSpace(DataApplication.NickName)) {
			username.setText(DataApplication.NickName);
		}
		Avatar = (ImageView) main.findViewById(R.id.Avatar);
		try {
			// 判断是否为空
			if (!DataApplication.IsNullOrWhiteSpace(DataApplication.Avatar)) {
				Bitmap bitmap;
				InputStream in = getAssets().open(DataApplication.Avatar);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				if (bitmap != null) {
					Avatar.setImageBitmap(bitmap);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// 加载书籍
		bookBeans = new ArrayList<BookBean>();

		mybookGridView = (GridView) main.findViewById(R.id.mybookGridView);
		mImageAdapter = new ImageAdapter(this, mybookGridView, bookBeans);
		mybookGridView.setAdapter(mImageAdapter);
		// 添加滑动监听
		mybookGridView.setOnScrollListener(new MyScrollListener());
		mybookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Each grid cell keeps its book id in a TextView, which is read here and passed as
				// the bookid extra.
				TextView itemimageViewtag = (TextView) view.findViewById(R.id.itemimageViewtag);

				Intent intent = new Intent(MainActivity.this, BookInfoActivity.class);
				intent.putExtra("bookid", itemimageViewtag.getText().toString());
				startActivity(intent);
			}
		});
		// 添加长按监听，用来删除书籍
		mybookGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				TextView itemimageViewtag = (TextView) view.findViewById(R.id.itemimageViewtag);
				// Kept in a field so the dialog callback and later handler case 10 see the same
				// id.
				bookid = itemimageViewtag.getText().toString();
				Dialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle("删除信息？")
						.setMessage("您确定要删除这本书吗？").setIcon(R.drawable.ic_launcher)
						.setPositiveButton("删除", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								new Thread() {
									public void run() {
										Message msg = new Message();
										msg.what = 10;
										msg.obj = new UserService().deleteUserbook(bookid);
										handler.sendMessage(msg);

									};
								}.start();

							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create();
				dialog.show();
				return true;
			}
		});

		// 加载动画
		animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.translate);
		animation.setFillAfter(true);
		animationreturn = AnimationUtils.loadAnimation(MainActivity.this, R.anim.translatereturn);
		animationreturn.setFillAfter(true);
		// findviewByID
		shakefograde = (RatingBar) shake.findViewById(R.id.shakefograde);
		bendijienumber = (TextView) shake.findViewById(R.id.bendijienumber);
		shakeImage = (ImageView) shake.findViewById(R.id.shakeImage);
		shakeCommtent = (TextView) shake.findViewById(R.id.shakeCommtent);
		shaketitle = (TextView) shake.findViewById(R.id.shaketitle);
		shakepublisher = (TextView) shake.findViewById(R.id.shakepublisher);
		shakepubdate = (TextView) shake.findViewById(R.id.shakepubdate);
		shakeauthor = (TextView) shake.findViewById(R.id.shakeauthor);
		shakeAvg = (TextView) shake.findViewById(R.id.shakeAvg);
		messagenumber = (TextView) shake.findViewById(R.id.messagenumber);
		somepraisenumber = (TextView) shake.findViewById(R.id.somepraisenumber);
		// 点赞按钮
		shakeSomepraise = (Button) shake.findViewById(R.id.shakeSomepraise);

		commtentedit = (EditText) shake.findViewById(R.id.commtentedit);

		Distance = (TextView) shake.findViewById(R.id.Distance);
		nikename = (TextView) shake.findViewById(R.id.nikename);

		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			public void onShake() {
				// Shakes count only while the shake page is shown and this activity is on top of
				// the task, so shakes on the shelf or on other screens are ignored.
				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				if (mTabPager.getCurrentItem() == 1 && MainActivity.class.getName().equals(cn.getClassName())) {

					// 在这里进行摇一摇后的逻辑
					if (sign) {
						shakeImage.startAnimation(animationreturn);// 初始化中央图片
						isOver = false;// 点击过后再次失效
					}
					sign = false;
					somepraiseflag = true;
					shakefootrelativeLayout.setVisibility(View.VISIBLE);
					shakeAllBookInfo.setVisibility(View.VISIBLE);
					shakebuttomrelativeLayout2.setVisibility(View.GONE);
					shakeCommtentListView.setVisibility(View.GONE);
					shakejiantou.setVisibility(View.GONE);
					shaketitle.setVisibility(View.GONE);
					shakepublisher.setVisibility(View.GONE);
					shakepubdate.setVisibility(View.GONE);
					shakeauthor.setVisibility(View.GONE);
					shakeAvg.setVisibility(View.GONE);
					shakefograde.setVisibility(View.GONE);
					commtentedit.setText("");
					shakeSomepraise.setBackgroundResource(R.drawable.zan);
					shakeImage.setImageResource(R.drawable.caibook);// 中央图片设置为问号
					// Listening pauses during the request so a single shake does not fire several
					// requests. The delayed runnable below restarts it after 1000 ms.
					mShakeListener.stop();
					// 播放摇一摇音效
					try {
						new Thread() {

							public void run() {
								// MediaPlayer.create returns a player that is already prepared, so
								// start can follow at once.
								MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.shake);
								mp.setOnCompletionListener(releaseSound);
								mp.start();
							}
						}.start();
					} catch (Exception e) {
					}
					new GetShakeBook().start();
					// 一秒后停止振动并重新开始监听摇动
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {

							mVibrator.cancel();
							mShakeListener.start();
						}
					}, 1000);
				}
			}
		});

		// 判断是否有网络，没有网络
		if (!DataApplication.detect(this)) {
			Toast.makeText(this, "网络未开启", Toast.LENGTH_LONG).show();
		}
		// 加载基本信息：书量，赞数，收获数
		new Thread() {
			public void run() {
				Message msg = new Message();
				msg.what = 6;
				msg.obj = new UserService().getBaseNumber(DataApplication.USERID);
				handler.sendMessage(msg);
			};
		}.start();
		// A server version newer than the installed one offers an update download.
		if (DataApplication.serverVersions > XXApp.currentVersionCode) {
			showUpdateDialog();
		}
		// Registered with ExitApplication, whose exit() the back key calls on a quick second
		// press.
		ExitApplication.getInstance().addActivity(this);

	}

	// Takes a View so it can be used as a click handler; this one and onClickFanYiFan select pager
	// page 0 and page 1.
	public void onClickStackRoom(View v) {
		mTabPager.setCurrentItem(0);
	}

	public void onClickFanYiFan(View v) {
		mTabPager.setCurrentItem(1);

	}

	public void onClickSeting(View v) {
		startActivity(new Intent(MainActivity.this, AboutMeActivity.class));

	}

	// Plays the reveal once per loaded book. Handler case 3 sets canGuess and this clears it, and
	// sign records that the next reset must play animationreturn.
	public void onClickGuess(View v) {
		if (canGuess) {

			shakeImage.startAnimation(animation);
			canGuess = false;
			sign = true;

		}
	}

	/*
	 * 跳转到书的具体信息界面
	 */
	public void onClickshakeImageup(View v) {

		// Opens details only for a loaded book whose reveal animation has finished.
		if (bookBean.getId() != null && !"".equals(bookBean.getId())) {
			if (isOver) {
				Intent intent = new Intent(MainActivity.this, BookInfoActivity.class);
				intent.putExtra("bookid", bookBean.getId());
				startActivity(intent);
			}
		}

	}

	// 二维码扫描
	private static final int SCANNING_REQUEST_CODE = 1;

	// Scan results come back under request code 1, and the scanned text in the result extra goes
	// to BookEnteringInfoActivity. A cancelled scan does nothing.
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();

				// 启动结果信息的Aciivity
				Intent intent = new Intent(MainActivity.this, BookEnteringInfoActivity.class);
				intent.putExtra("result", bundle.getString("result"));
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * 点击添加书籍按钮，跳转到二维码扫描。
	 */
	public void onClickAddNewBook(View v) {
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, CaptureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNING_REQUEST_CODE);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On the shake page, back first closes the comment panel and then returns to the shelf.
		// Elsewhere, two presses within 2000 ms exit. A press at 10000 ms shows the toast and one
		// at 11500 ms exits, while one at 12500 ms only shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			if (mTabPager.getCurrentItem() == 1 && MainActivity.class.getName().equals(cn.getClassName())) {
				if (shakeCommtentListView.getVisibility() == View.VISIBLE) {
					shakeCommtentListView.setVisibility(View.GONE);
					shakejiantou.setVisibility(View.GONE);
					shakeAllBookInfo.setVisibility(View.VISIBLE);
					shakefootrelativeLayout.setVisibility(View.VISIBLE);
					shakebuttomrelativeLayout2.setVisibility(View.GONE);
					commtentedit.setText("");
				} else {
					mTabPager.setCurrentItem(0);
				}

			} else if (System.currentTimeMillis() - exitTime > 2000) {

				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();

				exitTime = System.currentTimeMillis();
			} else {

				ExitApplication.getInstance().exit();
			}
			// The key is consumed in every branch, so the default back handling never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Releasing a touch on the central area works like a shake: it resets the page and asks for a
	// new book. It skips the top-activity check, the vibrator and the pause of the shake listener.
	class ShakeAreaOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:

				if (sign) {
					shakeImage.startAnimation(animationreturn);// 初始化中央图片
					isOver = false;// 点击过后再次失效
				}
				sign = false;// 回收动画
				somepraiseflag = true;
				shakefootrelativeLayout.setVisibility(View.VISIBLE);
				shakeAllBookInfo.setVisibility(View.VISIBLE);
				shakebuttomrelativeLayout2.setVisibility(View.GONE);
				shakeCommtentListView.setVisibility(View.GONE);
				shakejiantou.setVisibility(View.GONE);
				shaketitle.setVisibility(View.GONE);
				shakepublisher.setVisibility(View.GONE);
				shakepubdate.setVisibility(View.GONE);
				shakeauthor.setVisibility(View.GONE);
				shakeAvg.setVisibility(View.GONE);
				shakefograde.setVisibility(View.GONE);
				commtentedit.setText("");
				shakeSomepraise.setBackgroundResource(R.drawable.zan);
				shakeImage.setImageResource(R.drawable.caibook);// 中央图片设置为问号

				// 播放摇一摇音效
				try {
					new Thread() {
						public void run() {
							MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.shake);
							mp.setOnCompletionListener(releaseSound);
							mp.start();
						}
					}.start();
				} catch (Exception e) {
				}
				new GetShakeBook().start();
				break;
			default:
				break;
			}
			// Returns true to claim ACTION_DOWN, because without it the ACTION_UP this listener
			// acts on would not be delivered.
			return true;
		}
	}

	/*
	 * 摇到一本书籍留言
	 */
	public void onClickMessager(View v) {

		// Opens the comment panel only after a book has been shaken.
		if (!DataApplication.IsNullOrWhiteSpace(bookBean.getId())) {
			shakejiantou.setVisibility(View.VISIBLE);
			shakefootrelativeLayout.setVisibility(View.GONE);
			shakeAllBookInfo.setVisibility(View.GONE);
			shakebuttomrelativeLayout2.setVisibility(View.VISIBLE);
			shakeCommtentListView.setVisibility(View.VISIBLE);
			listviewrelativeLayout1.setVisibility(View.VISIBLE);

		}

	}

	/*
	 * 留言布局中的发送请求
	 */
	public void onClickSendCommtent(View v) {
		// Sends the current review id, book id, text and the bean's user id. The result code goes
		// to handler case 5.
		final String content = commtentedit.getText().toString();
		new Thread() {
			public void run() {
				List<Parameter> parameters = new ArrayList<Parameter>();
				parameters.add(new Parameter("ReviewId", bookBean.getReviewsid()));
				parameters.add(new Parameter("BookId", bookBean.getId()));
				parameters.add(new Parameter("Content", content));
				parameters.add(new Parameter("UserId", bookBean.getUserid()));
				Message msg = new Message();
				msg.what = 5;
				msg.obj = new UserService().postCommtent(parameters);
				handler.sendMessage(msg);
			};
		}.start();
		commtentedit.setText("");

	}

	/**
	 * 点赞
	 * 
	 * @param v
	 */
	public void onClickZan(View v) {
		// Toggles the praise locally. The first tap posts a praise and adds one to the shown
		// count, and the next tap only subtracts one and restores the icon, without a server call:
		// 5 becomes 6, then 5 again. The count text must be an integer or parseInt throws.
		if (!DataApplication.IsNullOrWhiteSpace(bookBean.getId())) {
			int temp = Integer.parseInt(somepraisenumber.getText().toString());
			if (somepraiseflag) {
				new Thread() {
					public void run() {
						List<Parameter> parameters = new ArrayList<Parameter>();
						parameters.add(new Parameter("ReviewId", bookBean.getReviewsid()));
						Message msg = new Message();
						msg.what = 4;
						msg.obj = new UserService().postSomepraise(parameters);
						handler.sendMessage(msg);
					};
				}.start();
				// 点赞加一
				temp = temp + 1;
				shakeSomepraise.setBackgroundResource(R.drawable.xin);
				somepraiseflag = false;
			} else {
				temp = temp - 1;
				shakeSomepraise.setBackgroundResource(R.drawable.zan);
				somepraiseflag = true;
			}
			somepraisenumber.setText(temp + "");
		}
	}

	// 点击本地借人数，查看附近拥有这本书的人
	public void onClickBorrow(View v) {
		if (!DataApplication.IsNullOrWhiteSpace(bookBean.getId())) {
			Intent intent = new Intent(MainActivity.this, BorrowActivity.class);
			intent.putExtra("bookid", bookBean.getId());
			startActivity(intent);
		}
	}

	/*
	 * 消息界面
	 */
	public void onClickMessage(View v) {
		startActivity(new Intent(MainActivity.this, RecentChatActivity.class));
	}

	// isDestroy starts true and onStop clears it, so the download service is started here only
	// before the first stop, and only if a download was requested.
	@Override
	protected void onResume() {
		super.onResume();
		if (isDestroy && xxApp.isDownload()) {
			Intent it = new Intent(this, DownloadService.class);
			startService(it);
			// 开启下载服务
			bindService(it, conn, BIND_AUTO_CREATE);
		}
		System.out.println(" notification  onresume");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Same service start as in onResume, for when an intent reaches the existing instance.
		if (isDestroy && xxApp.isDownload()) {
			Intent it = new Intent(this, DownloadService.class);
			startService(it);
			// 开启下载服务
			bindService(it, conn, BIND_AUTO_CREATE);
		}
		System.out.println(" notification  onNewIntent");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println(" notification  onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clears the flag that onResume, onNewIntent and the update dialog check before starting
		// the download service.
		isDestroy = false;
		System.out.println(" notification  onStop");
	}

	// Unbinds only if a connection was made, and stops the service only if the binder reports it
	// was cancelled.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 当activity销毁时解绑service
		if (isBinded) {
			System.out.println(" onDestroy   unbindservice");
			unbindService(conn);
		}
		if (binder != null && binder.isCanceled()) {
			System.out.println(" onDestroy  stopservice");
			Intent it = new Intent(this, DownloadService.class);
			stopService(it);
		}
	}

	private boolean isDestroy = true;
	private DownloadService.DownloadBinder binder;
	private boolean isBinded;
	private XXApp xxApp;

	// isBinded tracks the connection so onDestroy unbinds only when a bind succeeded.
	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

			isBinded = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			// The callback is registered before start() so results from the started task reach it.
			binder = (DownloadService.DownloadBinder) service;
			System.out.println("服务启动!!!");
			isBinded = true;
			// 添加下载进度回调
			binder.addCallback(callback);

			// 执行下载任务
			binder.start();
		}
	};

	// The service reports either the string "finish", which closes this activity, or an Integer
	// progress value that is forwarded to mHandler as a message code. Any other type makes the
	// cast throw ClassCastException.
	private ICallbackResult callback = new ICallbackResult() {

		@Override
		public void OnBackResult(Object result) {

			if ("finish".equals(result)) {

				MainActivity.this.finish();
			} else {

				mHandler.sendEmptyMessage((Integer) result);
			}
		}
	};

	/**
	 * 下载服务的结果回调接口
	 */
	public interface ICallbackResult {

		/**
		 * The result is either "finish" or an Integer, as handled by callback.
		 */
		void OnBackResult(Object result);
	}

	// Receives progress values as empty messages whose what field is the number itself.
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

		};
	};

	/**
	 * 显示版本更新对话框
	 */
	private void showUpdateDialog() {
		// Choosing download sets the flag first so the isDownload check below passes. The same
		// flag lets onResume and onNewIntent start the service later.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("检测到新版本");
		builder.setMessage("是否下载更新?");
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				xxApp.setDownload(true);

				if (isDestroy && xxApp.isDownload()) {
					Intent it = new Intent(MainActivity.this, DownloadService.class);
					startService(it);
					// 开启下载服务
					bindService(it, conn, BIND_AUTO_CREATE);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				return;
			}
		});
		builder.show();
	}

	/*
	 * 分页获取用户书籍线程
	 */
	public class GetUserBooks extends Thread {
		/**
		 * Reads pageNows when the thread runs and posts that page to handler case 1.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = new UserService().getUserBooks(pageNows);
			handler.sendMessage(msg);

		}
	}

	/*
	 * 摇一摇请求线程
	 */
	public class GetShakeBook extends Thread {
		/**
		 * Uses the longitude and latitude last stored in DataApplication; the result goes to
		 * handler case 2.
		 */
		public void run() {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = new UserService().shakeBookInfo(DataApplication.Longitude, DataApplication.Latitude);
			handler.sendMessage(msg);
		};
	}

	/*
	 * 得到书籍留言信息
	 */
	public class GetBookCommtent extends Thread {
		/**
		 * Reads bookBean's review id when the thread runs, so it always follows the latest shaken
		 * book. The result goes to case 7.
		 */
		public void run() {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = new BookService().getBookReview(bookBean.getReviewsid());
			handler.sendMessage(msg);
		};
	}

	public class MyScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// A fetch starts when the last item is visible: with 12 items, 0 first visible and 12
			// visible, 0 + 12 == 12. isLoading then blocks repeat fetches until case 1 clears it.
			if (firstVisibleItem + visibleItemCount == totalItemCount && isLoading == false) {

				mImageAdapter.showImage(firstVisibleItem, visibleItemCount);
				// 加载拉下的数据
				isLoading = true;
				// 下一页
				pageNows = pageNows + 1;
				new GetUserBooks().start();
			}
		}
	}
}
