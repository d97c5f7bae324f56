/*
 * Shows a help page bundled with the app in a WebView, with a title bar whose left button closes
 * the screen and the shared bottom menu. The back key walks the page history before it closes the
 * activity.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.WebViewInitUtils;

public class HelpActivity  extends Activity
{
	private WebView        webViewDetail	    = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		//初始化标题栏
		initTitleView();
		
		//取得控件
		webViewDetail = (WebView)findViewById(R.id.webViewDetail);
		//配置webview
		WebViewInitUtils webViewInitUtils = new WebViewInitUtils(this,webViewDetail,false);
		//加载帮助页面
		webViewInitUtils.loadUrl("file:///android_asset/func_html/help.html");
		
		//初始化底部菜单
		new BottomMenuBar(this,-1,-1);
	}
	
	private void initTitleView()
	{
		//设置标题
		((TextView)findViewById(R.id.txtTitleView)).setText(getString(R.string.help_activity_title));
		//初始化标题栏按钮
		Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//返回事件
				HelpActivity.this.finish();
			}
		});
		findViewById(R.id.btnTitleRight).setBackgroundResource(R.drawable.title_flipper_head_clean);
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Links followed inside the help page are undone one per press, and only then does the
			// screen close.
			if(webViewDetail.canGoBack())
			{
				webViewDetail.goBack();
			}else
			{
				this.finish();
			}

    		// Back is consumed either way; other keys return false and are reported as not
    		// handled.
    		return true;
    	}
    	
    	return false;
	}	
}
