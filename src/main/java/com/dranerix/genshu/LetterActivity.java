/*
 * Shows the user's message list when a user name is stored, and a local login page otherwise. The
 * logged-in path posts the name and password to the list page through checkAndLoadUrl. The
 * logged-out path exposes the stored UserInfo to the page's script as "UserInfo" before loading
 * login.html. The back key walks the page history before it closes the activity.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LetterActivity  extends Activity
{
	private WebView        webViewDetail	    = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter);
		
		//初始化标题栏
		initTitleView();
		//取得控件
		webViewDetail = (WebView)findViewById(R.id.webViewDetail);
		//配置webview
		WebViewInitUtils webViewInitUtils = new WebViewInitUtils(this,webViewDetail,false);
		
		//检查用户信息
        UserInfo UserData = new UserInfo(this);
        // Because of the trim, a name made only of spaces counts as logged out.
        if(UserData.getUserName().trim().length() > 0)
        {
            //提交POST参数
	        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
	        //添加用户名
	        postParameters.add(new BasicNameValuePair("un", UserData.getUserName()));
	        //添加用户口令
	        postParameters.add(new BasicNameValuePair("pwd", UserData.getUserPsw()));
			//加载消息列表
        	webViewInitUtils.checkAndLoadUrl("http://203.0.113.16/genshu/msg_list.php",postParameters);
        }else
        {
        	//注册供登录页调用的接口
        	webViewDetail.addJavascriptInterface(UserData, "UserInfo");
        	//加载登录HTML
        	webViewInitUtils.loadUrl("file:///android_asset/func_html/login.html");
        }
	}
	
	private void initTitleView()
	{
		//设置标题
		((TextView)findViewById(R.id.txtTitleView)).setText(getString(R.string.letter_activity_title));
		//初始化标题栏按钮
		Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//返回事件
				LetterActivity.this.finish();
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
			// Pages opened from the list are undone one per back press before the screen closes.
			if(webViewDetail.canGoBack())
			{
				webViewDetail.goBack();
			}else
			{
				this.finish();
			}

    		// Back is always consumed here; other keys return false.
    		return true;
    	}
    	
    	return false;
	}	
}
