/*
 * Loads a server search page for the KeyWord extra, posted as "keyword" through WebViewInitUtils.
 * The back key steps through the web history first and closes the screen once there is no page to
 * go back to.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.WebViewInitUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeviceLogDetailActivity extends Activity
{
	private WebView							webViewDetail = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicelogdetail);

		initTitleView();
		
		new BottomMenuBar(this, -1, -1);
		
		webViewDetail = (WebView) findViewById(R.id.webViewDetail);
		WebViewInitUtils webViewInitUtils = new WebViewInitUtils(this, webViewDetail, false);
		
		Intent intent = this.getIntent();
		String strKeyword = "";
		if (intent != null)
			strKeyword = intent.getStringExtra("KeyWord");
		List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
		lstPostParam.add(new BasicNameValuePair("keyword", strKeyword));
		webViewInitUtils.checkAndLoadUrl("http://203.0.113.16/genshu/rzh_query.php", lstPostParam);
	}

	private void initTitleView()
	{
		((TextView) findViewById(R.id.txtTitleView)).setText(
				this.getString(R.string.device_item_log));
		
		Button btn = (Button) findViewById(R.id.btnTitleLeft);
		btn.setBackgroundResource(R.drawable.btn_back_head_separator);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DeviceLogDetailActivity.this.finish();
			}
		});
		findViewById(R.id.btnTitleRight).setBackgroundResource(R.drawable.title_flipper_head_clean);
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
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
