/*
 * Simple text-entry screen: it shows an OK button above an EditText prefilled from the "text"
 * extra. Pressing OK returns the edited text under the same "text" key with RESULT_OK, and leaving
 * any other way returns RESULT_CANCELED with no data.
 */
package com.talrolia.akari;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MyActivity extends Activity implements View.OnClickListener {

	private Button btnOK;
	private EditText et;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトル非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 戻り値の初期設定
		setResult(RESULT_CANCELED);

		// Without extras the field starts empty.
		Bundle extras = getIntent().getExtras();
		String str = "";
		if (extras != null) {
			str = extras.getString("text");
		}

		// コンテンツViewにLinearLayoutを設定(他のレイアウトでおｋ)
		LinearLayout linear = new LinearLayout(this);
		linear.setBackgroundColor(Color.WHITE);
		linear.setOrientation(LinearLayout.VERTICAL);
		setContentView(linear);

		// ボタン生成
		btnOK = new Button(this);
		btnOK.setText("OK");
		// The activity itself handles the click; onClick compares the clicked view with btnOK.
		btnOK.setOnClickListener(this);
		setLLParams(btnOK);
		linear.addView(btnOK);

		// EditText生成
		et = new EditText(this);
		et.setText(str);
		setLLParams(et);
		linear.addView(et);
	}

	/**
	 * クリック時処理
	 */
	@Override
	public void onClick(View view) {
		// 各ボタンからの判断
		if (view == btnOK) {
			// 戻り値の設定
			Intent intent = new Intent();
			intent.putExtra("text", et.getText().toString());
			// 正常処理として戻り値を設定
			setResult(RESULT_OK, intent);
			// 自分自身の開放
			finish();
		}
	}

	/**
	 * LinearLayoutのパラメータを設定
	 *
	 * @param view 対象のView
	 */
	private static void setLLParams(View view) {
		// Width and height both wrap their content inside the vertical layout.
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
