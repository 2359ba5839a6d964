/*
 * Builds a grid of avatar pictures from assets named 1.png, 2.png and so on, up to 20.png, and
 * records the tapped one as DataApplication.Avatar. The stored value is the asset file name, which
 * CommtentAdapter later opens from assets to draw users' avatars. Choosing a picture or pressing
 * back both finish this screen and start AboutMeActivity.
 */
package com.Zenvonia.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.Zenvonia.domain.ShowAvatar;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;
import com.selrelio.adapter.ImageAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示系统提供的图片作为用户的头像
 * 
 * */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class ShowAvatarActivity extends Activity{
	private GridView showavatarGridView;
	private List<ShowAvatar> showAvatarlist;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showavatar);
		showAvatarlist=new ArrayList<ShowAvatar>();
		Bitmap bitmap = null;// 头像位图
		ShowAvatar showavatar=null;
		int i = 1;// 需要显示的图片
		// Loads 1.png to 20.png in order; the first IOException ends the loop, so if 8.png is
		// missing only 1.png to 7.png are shown.
		while (i<=20) {
			try {
				showavatar=new ShowAvatar();
				InputStream in = getAssets().open(i + ".png");
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
				showavatar.setBitmap(bitmap);
				// Keeps the asset file name, not the bitmap, as the value that is later saved and
				// reopened.
				showavatar.setUrl(i+".png");
				showAvatarlist.add(showavatar);
				i++;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		
		showavatarGridView=(GridView)findViewById(R.id.showavatarGridView);
		showavatarGridView.setAdapter(new ImageAdapter(this,showAvatarlist));
		showavatarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The chosen name is read from the row's itemimageViewtag text, not looked up in
				// showAvatarlist by position.
				TextView itemimageViewtag=(TextView)view.findViewById(R.id.itemimageViewtag);
				DataApplication.Avatar=itemimageViewtag.getText().toString();
				// Finishes and starts a fresh AboutMeActivity rather than only returning to the
				// previous screen.
				finish();
				ShowAvatarActivity.this.startActivity(new Intent(ShowAvatarActivity.this,AboutMeActivity.class));
				
			}
			
		});
	}
	
	// Back also opens a new AboutMeActivity after finishing.
	public void onClickBack(View view){
		finish();
		startActivity(new Intent(this,AboutMeActivity.class));
	}
}
