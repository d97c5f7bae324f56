/*
 * Shows the device warning screen: it sets the layout, sets up the title bar, then attaches a
 * BottomMenuBar with -1 for both number arguments. The title shows the warning item string, the
 * left button closes the activity, and the right button gets a background while the separator
 * beside it is hidden.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;

public class DeviceWarningActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initTitleView, since the views it looks up exist only once this layout
		// is set.
		setContentView(R.layout.activity_devicewarning);
		
		initTitleView();
		
		//生成自定义底部菜单条
		new BottomMenuBar(
				this, 
				-1, 
				-1);
	}
	
	/**
	 * 初始化标题栏控件
	 */
	private void initTitleView() {
		//初始化标题
		TextView txtTitle = (TextView)findViewById(R.id.txtTitleView);
		txtTitle.setText(this.getString(R.string.device_item_warning));
		
		//标题栏左边“返回”按钮
		Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
        	public void onClick(View v) {
        		finish();
        	}
        });

		//右边按钮设置背景，右边分隔线不可视
		findViewById(R.id.btnTitleRight).setBackgroundResource(R.drawable.title_flipper_head_clean);
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
	}
}
