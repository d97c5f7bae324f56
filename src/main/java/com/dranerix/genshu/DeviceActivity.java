/*
 * A device hub screen that links to the log search and command screens. It shows an information
 * overlay until the first tap, and that tap is remembered in shared preferences. A broadcast
 * receiver registered in onCreate and removed in onDestroy closes the screen when the bottom bar
 * is clicked or a login is required.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.CommonUtils;

public class DeviceActivity extends Activity
{
	private BottomBarReceiver bottomBarReceiver = null;

	private View.OnClickListener deviceInformationClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			findViewById(R.id.viewDeviceInformation).setVisibility(View.GONE);
			// Storing Opened=true makes onCreate hide the overlay on every later launch.
			SharedPreferences sharedPreferences = getSharedPreferences("Device_Info", Context.MODE_WORLD_READABLE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("Opened", true);
			editor.commit();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device);

		SharedPreferences sharedPreferences = getSharedPreferences("Device_Info", Context.MODE_PRIVATE);
		// Defaults to false, so on the first launch the overlay stays visible.
		boolean isOpened = sharedPreferences.getBoolean("Opened", false);
		if (isOpened)
		{
			findViewById(R.id.viewDeviceInformation).setVisibility(View.GONE);
		}

		initTitleView();
		
		// This screen passes its own button and menu ids, while the sub-screens pass -1.
		new BottomMenuBar(this, R.id.btnDevice, R.id.menuDevice);

		initListItem();

		// This registration must stay paired with the unregisterReceiver call in onDestroy,
		// because unregistering a receiver that was never registered throws
		// IllegalArgumentException.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.endy.genshu.bottombar.clicked");
		intentFilter.addAction("com.endy.genshu.system.needlogin");
		bottomBarReceiver = new BottomBarReceiver();
		registerReceiver(bottomBarReceiver, intentFilter);
	}

	private void initListItem()
	{
		findViewById(R.id.imgBtnDeviceLog).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CommonUtils.openActivity(DeviceActivity.this, DeviceLogActivity.class);
			}
		});

		findViewById(R.id.imgBtnDeviceCommand).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CommonUtils.openActivity(DeviceActivity.this, DeviceCommandActivity.class);
			}
		});

		// The overlay and its image share one listener, so a tap on either dismisses it and
		// records the flag.
		findViewById(R.id.viewDeviceInformation).setOnClickListener(deviceInformationClickListener);
		findViewById(R.id.imgDeviceInformation).setOnClickListener(deviceInformationClickListener);
	}

	private void initTitleView()
	{
		((TextView) findViewById(R.id.txtTitleView)).setText(
				this.getString(R.string.device_activity_title));

		Button btn = (Button) findViewById(R.id.btnTitleLeft);
		btn.setBackgroundResource(R.drawable.btn_back_head_separator);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DeviceActivity.this.finish();
			}
		});
		findViewById(R.id.btnTitleRight).setBackgroundResource(R.drawable.title_flipper_head_clean);
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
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
			// Any matching broadcast closes the screen, whatever its action.
			DeviceActivity.this.finish();
		}
	}
}
