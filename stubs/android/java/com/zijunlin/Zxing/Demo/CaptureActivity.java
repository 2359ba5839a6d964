/*
 * Stand-in for the barcode scanner screen (com.zijunlin.Zxing.Demo.CaptureActivity), which no
 * registry serves. The scanner reads the code through the camera; this screen takes it typed in a
 * text field (android.R.id.edit) and, on the button (android.R.id.button1), returns RESULT_OK
 * with the code in the extra "result". Back returns RESULT_CANCELED. Views are built in code.
 */
package com.zijunlin.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
	private EditText codeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		codeEdit = new EditText(this);
		codeEdit.setId(android.R.id.edit);
		codeEdit.setHint("请输入条形码(ISBN)");
		codeEdit.setSingleLine(true);
		Button button = new Button(this);
		button.setId(android.R.id.button1);
		button.setText("确定");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("result", codeEdit.getText().toString().trim());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(codeEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}
}
