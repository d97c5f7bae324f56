/*
 * Shows a local page for the stored user: the password-change page when a user name is stored, and
 * the login page otherwise. Both pages can reach the stored UserInfo from script as "UserInfo".
 * The back key closes the activity directly.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.utils.UserInfo;
import com.dranerix.utils.WebViewInitUtils;

public class SigninActivity  extends Activity
{
	private WebView        webViewDetail	    = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);
		
		//初始化标题栏
		initTitleView();
		//取得控件
		webViewDetail = (WebView)findViewById(R.id.webViewDetail);
        UserInfo UserData = new UserInfo(this);
        // Registered before any page loads, so whichever page is chosen below can reach the stored
        // user from script.
        webViewDetail.addJavascriptInterface(UserData, "UserInfo");
		//配置webview
		WebViewInitUtils webViewInitUtils = new WebViewInitUtils(this,webViewDetail,false);
		
        // The choice is made once in onCreate, so a login done inside the page does not switch to
        // the password page until the activity is opened again.
        if(UserData.getUserName().trim().length() > 0)
        {
	        webViewInitUtils.loadUrl("file:///android_asset/func_html/chpwd.html");
        }else
        {
        	webViewInitUtils.loadUrl("file:///android_asset/func_html/login.html");
        }
	}
	
	private void initTitleView()
	{
		//设置标题
		((TextView)findViewById(R.id.txtTitleView)).setText(getString(R.string.signin_activity_title));
		//初始化标题栏按钮
		Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//返回事件
				SigninActivity.this.finish();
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
			// Unlike the other web screens, back closes at once even after the page has navigated.
			this.finish();
    		return true;
    	}
    	
    	// Keys other than back are reported as not handled.
    	return false;
	}	
}
