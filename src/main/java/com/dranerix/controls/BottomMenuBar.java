/*
 * Attaches one shared click listener to the five bottom-bar buttons of the hosting Activity, and
 * marks the current page button and menu button as selected. The context must be an Activity whose
 * layout already holds all five buttons, because they are looked up in the constructor. A click on
 * any button other than the current page broadcasts the clicked view id under "ViewID".
 */
package com.dranerix.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dranerix.genshu.R;

public class BottomMenuBar {
	private Context mContext = null;
	private int currentSelectID = -1;
	private int currentSelectMenuID = -1;

	public BottomMenuBar(Context context, int curID, int intMenuID) {
		mContext = context;
		currentSelectID = curID;
		currentSelectMenuID = intMenuID;
		initMenuButton();
	}

	private View.OnClickListener onBarItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (currentSelectID != v.getId()) {
				Intent intent = new Intent();
				intent.setAction("com.endy.genshu.bottombar.clicked");
				intent.putExtra("ViewID", v.getId());
				mContext.sendBroadcast(intent);

				// After broadcasting, every page except the home page finishes itself, so the home
				// Activity stays open while other pages close.
				if (currentSelectID != R.id.btnHome) {
					Activity activity = (Activity) mContext;
					activity.finish();
				}
			}
		}
	};

	private void initMenuButton() {
		// 控制底部菜单按钮的功能
		((Activity) mContext).findViewById(R.id.btnChart).setOnClickListener(
				onBarItemClickListener);
		((Activity) mContext).findViewById(R.id.btnHome).setOnClickListener(
				onBarItemClickListener);
		((Activity) mContext).findViewById(R.id.btnShopping)
				.setOnClickListener(onBarItemClickListener);
		((Activity) mContext).findViewById(R.id.btnAdvice).setOnClickListener(
				onBarItemClickListener);
		((Activity) mContext).findViewById(R.id.btnDevice).setOnClickListener(
				onBarItemClickListener);
		// Ids of zero or below mean nothing is preselected, and that lookup is skipped.
		if (currentSelectID > 0) {
			((Activity) mContext).findViewById(currentSelectID).setSelected(
					true);
		}
		if (currentSelectMenuID > 0){
			((Activity) mContext).findViewById(currentSelectMenuID).setSelected(
					true);
		}
	}

}
