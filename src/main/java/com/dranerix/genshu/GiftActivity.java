/*
 * Shows the shop page in a WebView for the stored user, with a title bar whose left button closes
 * the screen and a bottom menu with the shopping item passed in. The back key steps back through
 * the page history before it closes the activity.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.UserInfo;
import com.dranerix.utils.WebViewInitUtils;

public class GiftActivity  extends Activity
{
	private WebView        webViewDetail	    = null;
	private WebViewInitUtils webViewInitUtils   = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gift);
		
		//初始化标题栏
		initTitleView();
		//初始化底部菜单
		new BottomMenuBar(this,R.id.btnShopping,R.id.menuShopping);		
		//取得控件
		webViewDetail = (WebView)findViewById(R.id.webViewDetail);
		//配置webview
		webViewInitUtils = new WebViewInitUtils(this,webViewDetail,false);
		//加载商城
		UserInfo UserData = new UserInfo(this);
		// Uri.encode keeps characters in the name or password from splitting the query, e.g. "a
		// b&c" becomes "a%20b%26c".
		webViewInitUtils.checkAndLoadUrl(String.format("http://203.0.113.16/genshu/shopping.php?user=%s&pass=%s", Uri.encode(UserData.getUserName()),Uri.encode(UserData.getUserPsw())));
	}
	
	private void initTitleView()
	{
		//设置标题
		((TextView)findViewById(R.id.txtTitleView)).setText(getString(R.string.gift_activity_title));
		//初始化标题栏按钮
		Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//返回事件
				GiftActivity.this.finish();
			}
		});
		// The right button only gets a background and its separator line is hidden; no click
		// handler is attached to it.
		findViewById(R.id.btnTitleRight).setBackgroundResource(R.drawable.title_flipper_head_clean);
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// After following two links, two back presses return to the shop page and a third
			// closes the activity.
			if(webViewDetail.canGoBack())
			{
				webViewDetail.goBack();
			}else
			{
				this.finish();
			}

    		// Back is always consumed here, so the default back handling does not also run; other
    		// keys return false without calling the base handler.
    		return true;
    	}
    	
    	return false;
	}	
}
