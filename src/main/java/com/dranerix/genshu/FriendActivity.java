/*
 * Shows a bundled local HTML page in a WebView under a title bar whose only working control is the
 * back button. The back key steps back through the WebView's history before closing the screen.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.WebViewInitUtils;

public class FriendActivity extends Activity {

	private WebView webViewDetail = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend);
		initTitleView();
		
		webViewDetail = (WebView)this.findViewById(R.id.webViewDetail);
		WebViewInitUtils webViewInitUtils = new WebViewInitUtils(this, webViewDetail, false);
		webViewInitUtils.loadUrl("file:///android_asset/func_html/friend.html");
		new BottomMenuBar(this, -1,-1);
	}
	
	private void initTitleView(){
		((TextView)findViewById(R.id.txtTitleView)).
			setText(this.getString(R.string.friend_activity_title));
		
		Button btnLeft = ((Button)findViewById(R.id.btnTitleLeft));
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				FriendActivity.this.finish();
			}});
		
		Button btnRight = ((Button)findViewById(R.id.btnTitleRight));
		// The right button gets a blank background and no listener, and its separator line is
		// hidden.
		btnRight.setBackgroundResource(R.drawable.title_flipper_head_clean);
		
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
	}
	
	@Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean flag = false ;
		   
		// The back key is always reported as handled; other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (webViewDetail.canGoBack())
				webViewDetail.goBack();
			else
			    FriendActivity.this.finish();
			flag = true;
		}
		return flag;
	}
}
