/*
 * Shows a guide screen that always ends with a result code: the go-home image sets RESULT_OK and
 * finishes, and the back key sets RESULT_CANCELED and finishes, so the starting activity decides
 * what happens next from that code.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * 点击欢迎页书籍区域后打开的引导页（MainActivity 请求码 4114）。
 * “进入首页”返回 RESULT_OK，主页面显示；返回键返回 RESULT_CANCELED，应用关闭。
 */
public class SplashGuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashguide);

		// 进入首页
		findViewById(R.id.imgGoHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// 返回键关闭引导页，主页面随之关闭
		setResult(RESULT_CANCELED);
		finish();
	}
}
