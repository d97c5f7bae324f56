/*
 * Shows a server web page of device commands for a category chosen from a title-bar popup.
 * openUrlInfo posts the category number and the stored credentials through WebViewInitUtils, and
 * it runs both at start-up and on each popup selection. The back key steps back through the web
 * history before it closes the screen.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.AdviceActionItem;
import com.dranerix.controls.AdviceTitlePopup;
import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.UserInfo;
import com.dranerix.utils.WebViewInitUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceCommandActivity extends Activity
{
	private WebView							webViewDetail 			= null;
	private WebViewInitUtils 				webViewInitUtils 		= null;
	
	private AdviceTitlePopup				adviceTitlePopup		= null;
	
	/**
	 * A zero-based popup position that is sent as ml_id plus one, so the first entry gives "1" and
	 * the fifth gives "5". Starting at 0 loads the first category on open.
	 */
	private int								intCurItemID			= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicecommand);
		
		initTitleView();
		
		new BottomMenuBar(this, -1, -1);
		
		webViewDetail = (WebView) findViewById(R.id.webViewDetail);
		// Must be built before openUrlInfo runs at the end of onCreate.
		webViewInitUtils = new WebViewInitUtils(this, webViewDetail, false);
		
		initPopWindow();
		
		openUrlInfo();
	}

	private void initPopWindow()
	{
		// The order of the five actions matters, because each position maps straight to an ml_id.
		adviceTitlePopup = new AdviceTitlePopup(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.command_popwindows_item1), R.drawable.slide_leftpanel_item_ico9));
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.command_popwindows_item2), R.drawable.slide_leftpanel_item_ico10));
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.command_popwindows_item3), R.drawable.slide_leftpanel_item_ico4));
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.command_popwindows_item4), R.drawable.slide_leftpanel_item_ico5));
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.command_popwindows_item5), R.drawable.slide_leftpanel_item_ico12));
		
		adviceTitlePopup.setItemOnClickListener(new AdviceTitlePopup.OnItemOnClickListener()
		{
			@Override
			public void onItemClick(AdviceActionItem item, int position)
			{
				// Set before the reload so that openUrlInfo reads the new position.
				intCurItemID = position;
				openUrlInfo();
			}
		});
	}

	private void initTitleView()
	{
		((TextView) findViewById(R.id.txtTitleView)).setText(
				this.getString(R.string.device_item_command));
		
		Button btn = (Button) findViewById(R.id.btnTitleLeft);
		btn.setBackgroundResource(R.drawable.btn_back_head_separator);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DeviceCommandActivity.this.finish();
			}
		});
		
		btn = (Button) findViewById(R.id.btnTitleRight);
		btn.setBackgroundResource(R.drawable.btn_flipper_head_separator);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				adviceTitlePopup.show(v);
			}
		});
	}

	private void openUrlInfo()
	{
		UserInfo userInfo = new UserInfo(this);
		List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
		lstPostParam.add(new BasicNameValuePair("ml_id", String.valueOf(intCurItemID + 1)));
		// When logged out, empty un and pwd are still sent, so the server always gets the same
		// three parameters.
		if (userInfo.getUserName().trim().length() > 0)
		{
			lstPostParam.add(new BasicNameValuePair("un", userInfo.getUserName()));
			lstPostParam.add(new BasicNameValuePair("pwd", userInfo.getUserPsw()));
		}
		else
		{
			lstPostParam.add(new BasicNameValuePair("un", ""));
			lstPostParam.add(new BasicNameValuePair("pwd", ""));
		}
		webViewInitUtils.checkAndLoadUrl("http://203.0.113.16/genshu/ml_list.php", lstPostParam);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes the back key. Any other key returns false without reaching super.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (webViewDetail.canGoBack())
				webViewDetail.goBack();
			else
				finish();
			return true;
		}
		return false;
	}
}
