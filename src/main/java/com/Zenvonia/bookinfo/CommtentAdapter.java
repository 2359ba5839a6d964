/*
 * A BaseAdapter that turns a list of Commtent into commtentitem rows for both BookInfoActivity and
 * ReviewAndCommtentActivity. getView reuses convertView when it can, writes each comment's id and
 * user id into TextViews that the activities' click handlers read back later, and then sets the
 * like button, the avatar from assets, the name, the content and the date. The liked state lives
 * only in the click listener made for each bind, so it is lost whenever a row is rebound.
 */
package com.Zenvonia.bookinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Zenvonia.domain.BookBean;
import com.Zenvonia.domain.Commtent;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.service.BookService;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 书评定义一个适配器
 * 
 * */
public class CommtentAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Null when the two-argument constructor is used.
	 */
	private BookBean bookBean;
	ImageView bookinfoimage;

	public CommtentAdapter(Context context, List<Commtent> commtents,
			BookBean bookBean) {
		this.context = context;
		this.commtents = commtents;
		this.bookBean = bookBean;
	}

	public CommtentAdapter(Context context, List<Commtent> commtents) {
		this.context = context;
		this.commtents = commtents;
	}

	// 定义一个数据集合
	public List<Commtent> commtents;

	public List<Commtent> getCommtents() {
		return commtents;
	}

	public void setCommtents(List<Commtent> commtents) {
		this.commtents = commtents;
	}

	@Override
	public int getCount() {

		return commtents.size();
	}

	@Override
	public Object getItem(int position) {
		return commtents.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		LinearLayout commtentview;
		// A recycled row keeps its old content, so every view below is reset or overwritten on
		// each bind.
		if (convertView == null)
			commtentview = (LinearLayout) View.inflate(context,R.layout.commtentitem, null);
		else
			commtentview = (LinearLayout) convertView;

		final TextView commtentid=(TextView)commtentview.findViewById(R.id.commtentid);
		commtentid.setText(commtents.get(position).getId());
		
		ImageView somepraise=(ImageView)commtentview.findViewById(R.id.somepraise);
		// Reset to the unliked icon on every bind so a recycled row does not show another
		// comment's like.
		somepraise.setBackgroundResource(R.drawable.zan);
		somepraise.setOnClickListener(new View.OnClickListener() {
			// A fresh listener with flag false is made on each bind. The first tap sends a like,
			// the second only swaps the icon back without any request, and the third sends another
			// like.
			boolean flag = false;
			
			@Override
			public void onClick(View v) {
				ImageView imageview = (ImageView) v;
				if (!flag) {
					imageview.setBackgroundResource(R.drawable.xin);// 点赞成功

					new Thread() {
						public void run() {
							List<Parameter> parameters = new ArrayList<Parameter>();
							// The id is read from the row's TextView when the tap happens, so it
							// is whichever comment that row shows at that moment.
							parameters.add(new Parameter("ReviewId",commtentid.getText().toString()));
							new UserService().postSomepraise(parameters);
						};
					}.start();

					flag = true;
				} else {
					imageview.setBackgroundResource(R.drawable.zan);// 取消点赞
					flag = false;

				}
			}
		});
		
		//获得你评论的用户的头像
		ImageView avatar=(ImageView)commtentview.findViewById(R.id.commtentAvatar);
		// The placeholder is set first so a recycled row never keeps the previous comment's
		// avatar.
		avatar.setImageResource(R.drawable.zanwutupian);
		Bitmap bitMap = null;// 头像位图
		try { 
			// Avatars are asset file names such as "3.png" from ShowAvatarActivity. A blank name
			// or a missing asset leaves the layout's default picture.
			if(!DataApplication.IsNullOrWhiteSpace(commtents.get(position).getAvatar())){//头像不为空的情况
				InputStream in = context.getAssets().open(commtents.get(position).getAvatar());
				bitMap = BitmapFactory.decodeStream(in);
				in.close();
				if(bitMap!=null){
					// Avatars are scaled to 65 by 65 through DataApplication.zoomImg before being
					// shown.
					bitMap = DataApplication.zoomImg(bitMap,65,65);
					avatar.setImageBitmap(bitMap);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		TextView commtentUserid = (TextView) commtentview.findViewById(R.id.commtentUserid);
		commtentUserid.setText(commtents.get(position).getUserid());

		TextView commtentusername = (TextView) commtentview.findViewById(R.id.commtentusername);
		commtentusername.setText(commtents.get(position).getUsername());
		// A row whose username equals the current user's nickname is labelled "我". A null NickName
		// throws here.
		if (DataApplication.NickName.equals(commtents.get(position).getUsername())) {
			commtentusername.setText("我");
		}

		TextView commtentcontent = (TextView) commtentview.findViewById(R.id.commtentcontent);
		commtentcontent.setText(commtents.get(position).getContent());

		TextView commtenttime = (TextView) commtentview.findViewById(R.id.commtenttime);
		// Times pass through DataApplication.dateReplace, the same formatting BookInfoActivity
		// uses for publication dates.
		commtenttime.setText(DataApplication.dateReplace(commtents.get(position).getTime()));
		return commtentview;
	}


	// 获得网络上的图片
	public class MyAsyncTaskGetBitmap extends
			AsyncTask<String, String, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			return new BookService().getPictureByUrl(bookBean.getImages());
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bookinfoimage.setImageBitmap(result);

			} else {
				bookinfoimage.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.zanwutupian));
			}
		}

	}
}
