/*
 * A log search screen whose keyword is typed or read from a photo, and which opens
 * DeviceLogDetailActivity with that keyword. The right-hand button of the ExEditText starts the
 * search. onActivityResult runs OCRUtils on a returned image, fills the field and deletes the
 * file. A broadcast receiver closes the screen when the bottom bar is clicked or a login is
 * required.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.controls.ExEditText;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.OCRUtils;

import java.io.File;

public class DeviceLogActivity extends Activity
{
	private ExEditText edtDeviceSearch = null;
	private BottomBarReceiver bottomBarReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicelog);

		initTitleView();
		
		new BottomMenuBar(this, -1, -1);
		
		((ExEditText) findViewById(R.id.edtDeviceSearch)).setOnButtonClickListener(new ExEditText.OnButtonClickListener()
		{
			@Override
			public void buttonClick(int intType)
			{
				// Clicks on other button types of the edit box are ignored.
				if (intType == ExEditText.EDIT_BUTTON_RIGHT)
				{
					if (edtDeviceSearch.getText().toString().trim().length() > 0)
					{
						Intent intent = new Intent();
						// The untrimmed text is passed on, although the emptiness check above
						// trims it.
						intent.putExtra("KeyWord", edtDeviceSearch.getText().toString());
						intent.setClass(DeviceLogActivity.this, DeviceLogDetailActivity.class);
						startActivity(intent);
					}
					else
					{
						CommonUtils.showToast(DeviceLogActivity.this, "请输入关键字");
					}
				}
			}
		});
		
		// Assigned after the listener is registered, which works because the listener reads this
		// field only on a click, after onCreate has returned.
		edtDeviceSearch = (ExEditText) findViewById(R.id.edtDeviceSearch);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.endy.genshu.bottombar.clicked");
		intentFilter.addAction("com.endy.genshu.system.needlogin");
		bottomBarReceiver = new BottomBarReceiver();
		registerReceiver(bottomBarReceiver, intentFilter);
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
				DeviceLogActivity.this.finish();
			}
		});
		findViewById(R.id.btnTitleRight).setBackgroundResource(R.drawable.title_flipper_head_clean);
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// 8257: request code of the photo capture that returns the image path
		if (requestCode == ConstVarientUtils.Camera_TakePicture_return_Msg && resultCode == RESULT_OK)
		{
			// On RESULT_OK, the data intent must carry extras with an "ImagePath" string.
			Bundle bundle = data.getExtras();
			String strPic = bundle.getString("ImagePath");

			if (strPic.trim().length() > 0)
			{
				OCRUtils ocrUtils = new OCRUtils(DeviceLogActivity.this);
				String strText = ocrUtils.getStringFromImage(strPic);
				// When no text is recognised, the field keeps its current content. Otherwise the
				// trimmed text replaces it and the cursor moves to its end.
				if (strText.trim().length() > 0)
				{
					edtDeviceSearch.setText(strText.trim());
					edtDeviceSearch.setSelection(strText.trim().length());
				}
				
				// The photo is deleted whether or not any text was recognised.
				File f = new File(strPic);
				f.delete();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(bottomBarReceiver);
		super.onDestroy();
	}
	
	private class BottomBarReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			DeviceLogActivity.this.finish();
		}
	}
}
