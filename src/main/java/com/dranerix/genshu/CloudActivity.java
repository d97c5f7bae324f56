/*
 * Shows charts from the local database for one top-level type as an expandable list in three
 * orderings, and fetches a chart's notes and images from a server on request. The side menu picks
 * the type, and initCloudDataAdapter rebuilds the three group and child data sets before
 * openCloudData attaches the one named by intCurTitleBtn. Tapping a row whose notes are already
 * stored opens the info screen. Otherwise a confirm dialog adds the row's map to itemCurMaps and
 * posts a request, and its reply and each saved image arrive on MyHandler. When the expected
 * images are counted, or the row is cancelled or fails, saveChartNote stores the notes if the row
 * is still marked as downloading, flags the chart in all views and drops it from itemCurMaps.
 */
package com.dranerix.genshu;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.controls.CloudListItemAdapter;
import com.dranerix.controls.slidingui.BaseSlidingFragmentActivity;
import com.dranerix.controls.slidingui.LeftFragment;
import com.dranerix.controls.slidingui.SlideItemAdapter;
import com.dranerix.controls.slidingui.SlidingMenu;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.DBHelper;
import com.dranerix.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudActivity extends BaseSlidingFragmentActivity {
	private static final String TAG = "CloudActivity";
	protected SlidingMenu mSlidingMenu;
	private TextView txtTitleView = null;
	private ImageView imgCloudNormal = null, imgCloudNewest = null, imgCloudBest = null;
	/**
	 * Normal view: one group map per second-level type, holding type2_name, and at the same index
	 * a child list of chart maps. These lists are cleared and refilled in place, then passed to
	 * updateListItemAdapter.
	 */
	private List<Map<String, Object>> mNormalGroup = new ArrayList<Map<String, Object>>();
	private List<List<Map<String, Object>>> mNormalChild = new ArrayList<List<Map<String, Object>>>();
	/**
	 * Newest and best views each have one group with an empty name, and their single child list
	 * holds every chart of the type.
	 */
	private List<Map<String, Object>> mNewestGroup = new ArrayList<Map<String, Object>>();
	private List<List<Map<String, Object>>> mNewestChild = new ArrayList<List<Map<String, Object>>>();
	private List<Map<String, Object>> mBestGroup = new ArrayList<Map<String, Object>>();
	private List<List<Map<String, Object>>> mBestChild = new ArrayList<List<Map<String, Object>>>();
	/**
	 * cloudListAdapter is set on each child click to the adapter of the current view; the dialog
	 * and the download replies call notifyDataSetChanged on it.
	 */
	private CloudListItemAdapter cloudListNormalAdapter = null, cloudListNewestAdapter = null,
			cloudListBestAdapter = null, cloudListAdapter = null;
	private ExpandableListView lstCloudItem = null;
	/**
	 * Current view: 1 normal, 2 best, 3 newest. The button handler maps the newest buttons to 3
	 * and the best buttons to 2, and the starting value 1 shows the normal view.
	 */
	private int intCurTitleBtn = 1;
	/**
	 * Chart last opened in the info screen, read by onActivityResult to raise its count.
	 */
	private int intCurSelChartID = 0;
	/**
	 * Side menu index of the type shown; the database type1_id is this plus one, so index 0 loads
	 * type1_id 1.
	 */
	private int intInitType = 0;
	private BottomBarReceiver bottomBarReceiver = null;
	private MyHandler myHandler = null;
	/**
	 * Row maps whose download was confirmed and is not yet finished. While this list is non-empty,
	 * view switching is refused, and handlers find entries by comparing chart_id as text.
	 */
	private List<Map<String, Object>> itemCurMaps = new ArrayList<Map<String, Object>>();
	private Map<String, Object> itemCurMap = null;
	/**
	 * Set before opening the search or update screen, so that onResume reloads once on return.
	 */
	private boolean openSearchActivity = false;
	/**
	 * X of the last finger lift on the list, in list coordinates; the child click handler compares
	 * it with the row width to spot a tap on the right-hand button area.
	 */
	private float clickXPos = 0F;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		if (intent != null) {
			// Keeps the default 0 when the extra is absent. It is read before the menu is built
			// because the menu's init callback uses it to select the item and load the data.
			intInitType = intent.getIntExtra("InitType", intInitType);
		}
		initSlidingMenu();
		setContentView(R.layout.activity_cloud);

		myHandler = new MyHandler();
		lstCloudItem = (ExpandableListView) findViewById(R.id.lstCloudItem);
		lstCloudItem.setOnChildClickListener(onCloudItemClickListener);
		// Returning false leaves the event to the list, so child clicks still fire, and the lift
		// is recorded before the click callback runs.
		lstCloudItem.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					clickXPos = event.getX();
				}
				return false;
			}
		});
		initTitleView();
		new BottomMenuBar(this, R.id.btnChart, R.id.menuChart);
		initCloudTitleButtons();
		
		// The bottom bar broadcast ends this screen; the receiver is unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.endy.genshu.bottombar.clicked");
		bottomBarReceiver = new BottomBarReceiver();
		this.registerReceiver(bottomBarReceiver, intentFilter);
	}

	private void initTitleView() {
		txtTitleView = (TextView) findViewById(R.id.txtTitleView);
		findViewById(R.id.btnTitleLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mSlidingMenu.showMenu(true);
			}
		});
		findViewById(R.id.btnTitleRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openSearchActivity = true;
				CommonUtils.openActivity(CloudActivity.this, CloudSearchActivity.class);
			}
		});
	}

	/**
	 * Each view has both a button and a surrounding view wired to the same listener, so a tap on
	 * either switches views.
	 */
	private void initCloudTitleButtons() {
		imgCloudNormal = (ImageView) findViewById(R.id.imgCloudNormal);
		imgCloudNewest = (ImageView) findViewById(R.id.imgCloudNewest);
		imgCloudBest = (ImageView) findViewById(R.id.imgCloudBest);
		findViewById(R.id.btnCloudNormal).setOnClickListener(onBtnClickListener);
		findViewById(R.id.btnCloudNewest).setOnClickListener(onBtnClickListener);
		findViewById(R.id.btnCloudBest).setOnClickListener(onBtnClickListener);
		findViewById(R.id.viewCloudNormal).setOnClickListener(onBtnClickListener);
		findViewById(R.id.viewCloudNewest).setOnClickListener(onBtnClickListener);
		findViewById(R.id.viewCloudBest).setOnClickListener(onBtnClickListener);
	}

	private void initSlidingMenu() {
		final DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Menu sizes scale with screen width: at 720 px wide the shadow is 18 px and 90 px of the
		// content stays visible while the menu is open.
		final int mScreenWidth = dm.widthPixels;

		setBehindContentView(R.layout.control_leftpanel);

		final FragmentTransaction mFragementTransaction = getSupportFragmentManager().beginTransaction();
		final LeftFragment mFrag = new LeftFragment();
		mFragementTransaction.replace(R.id.main_left_fragment, mFrag);
		mFragementTransaction.commit();
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(0);
		mSlidingMenu.setShadowWidth(mScreenWidth / 40);
		mSlidingMenu.setBehindOffset(mScreenWidth / 8);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setTouchModeAbove(0);
		mSlidingMenu.setShadowDrawable(R.drawable.slidingmenu_shadow);
		mSlidingMenu.setSecondaryShadowDrawable(R.drawable.right_shadow);
		mSlidingMenu.setFadeEnabled(true);
		mSlidingMenu.setBehindScrollScale(0.333f);
		// Runs when the menu adapter is ready: it selects the saved type, loads its data and takes
		// the title from the item's ItemText entry.
		mFrag.setOnMenuItemInitListener(new LeftFragment.OnMenuItemInitListener() {
			@Override
			public void menuItemInit(SlideItemAdapter slideItemAdapter) {
				slideItemAdapter.setSelectItemIndex(intInitType);
				initCloudDataAdapter(intInitType + 1);
				txtTitleView.setText(((HashMap) slideItemAdapter.getItem(intInitType)).get("ItemText").toString());
			}
		});
		mFrag.setOnMenuItemSelectChangedListener(new LeftFragment.OnMenuItemSelectChangedListener() {
			@Override
			public void menuItemSelectChanged(String strSelectText, int intSelectValue) {
				// Menu value 10 opens the update screen instead of loading a type. intInitType is
				// kept and a reload is asked for, so onResume reloads the previous type.
				if (intSelectValue == 10) {
					openSearchActivity = true;
					CommonUtils.openActivity(CloudActivity.this, CloudUpdateActivity.class);
				} else {
					txtTitleView.setText(strSelectText);
					// Loads the type for this menu value before storing it, so a value of 2 loads
					// type1_id 3 and is kept for later reloads.
					initCloudDataAdapter(intSelectValue + 1);
					intInitType = intSelectValue;
				}
				// Closes the menu after either choice.
				mSlidingMenu.toggle(true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Data is reloaded only when coming back from search or the update screen, which can have
		// changed the local data.
		if (openSearchActivity) {
			openSearchActivity = false;
			initCloudDataAdapter(intInitType + 1);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open side menu first and finishes the screen only when the menu is
		// closed; other keys are reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mSlidingMenu.isMenuShowing()) {
				mSlidingMenu.toggle(true);
			} else {
				finish();
			}
			return true;
		}
		return false;
	}
	
	@Override
    protected void onDestroy() {
        this.unregisterReceiver(bottomBarReceiver);
        super.onDestroy();
    }
	
	// 底部菜单栏点击接收类
    private class BottomBarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

	/**
	 * Rebuilds all three views so that switching later needs no query, then reattaches the view in
	 * intCurTitleBtn, which keeps the user's tab across type changes.
	 */
	private void initCloudDataAdapter(int intType) {
		initCloudNormalDataAdapter(intType);
		initCloudNewestDataAdapter(intType);
		initCloudBestDataAdapter(intType);
		openCloudData(intCurTitleBtn);
	}

	/**
	 * A newly set adapter shows its groups collapsed, so each group is expanded to show every
	 * chart at once.
	 */
	private void openCloudData(int intCatogary) {
		intCurTitleBtn = intCatogary;
		switch (intCurTitleBtn) {
		case 1:
			lstCloudItem.setAdapter(cloudListNormalAdapter);
			for (int i = 0; i < mNormalGroup.size(); i++) {
				lstCloudItem.expandGroup(i);
			}
			break;
		case 2:
			lstCloudItem.setAdapter(cloudListBestAdapter);
			for (int i = 0; i < mBestGroup.size(); i++) {
				lstCloudItem.expandGroup(i);
			}
			break;
		case 3:
			lstCloudItem.setAdapter(cloudListNewestAdapter);
			for (int i = 0; i < mNewestGroup.size(); i++) {
				lstCloudItem.expandGroup(i);
			}
			break;
		}
	}

	// 根据用户选择显示云图列表数据
	private void initCloudNormalDataAdapter(int intType) {
		// Opens its own database helper for this call and closes it after both queries and the
		// adapter update.
		DBHelper dbHelper = new DBHelper(CloudActivity.this);
		dbHelper.createDataBase();
		initCloudTypeNormalData(dbHelper, intType);
		initCloudDetailNormalData(dbHelper, intType);
		if (cloudListNormalAdapter == null) {
			cloudListNormalAdapter = new CloudListItemAdapter(this, mNormalGroup, mNormalChild, true);
		} else {
			cloudListNormalAdapter.updateListItemAdapter(mNormalGroup, mNormalChild);
		}
		dbHelper.close();
	}

	private void initCloudTypeNormalData(DBHelper dbHelper, int intType) {
		// Lists only second-level types that have at least one chart of this type, ordered by
		// type2_id. The child lists are built in the same order, so group i lines up with child
		// list i when each chart's type2_id has a type2 row under the same type1_id.
		Cursor cursor = dbHelper.query("type2", new String[] { "type2_name" },
				"type1_id=? and type2_id in (select distinct type2_id from chart where type1_id=?)",
				new String[] { String.valueOf(intType), String.valueOf(intType) }, null, null, "type2_id");
		mNormalGroup.clear();
		// An empty result leaves the group list empty.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("type2_name", cursor.getString(0));
				mNormalGroup.add(map);
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	private void initCloudDetailNormalData(DBHelper dbHelper, int intType) {
		// Ordering by type2_id and then chart_id makes each second-level type one run of rows.
		Cursor cursor = dbHelper.query("chart", new String[] { "chart_id", "type2_id", "chart_name", "chart_desc",
				"chart_score", "chart_zan", "chart_file" }, "type1_id=?", new String[] { String.valueOf(intType) },
				null, null, "type2_id,chart_id");
		mNormalChild.clear();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Rows are cut into child lists at each change of type2_id: ids 1, 1, 2 give [[row1,
			// row2], [row3]].
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			int intTypeValue = cursor.getInt(1);
			while (!cursor.isAfterLast()) {
				if (intTypeValue != cursor.getInt(1)) {
					intTypeValue = cursor.getInt(1);
					mNormalChild.add(list);
					list = new ArrayList<Map<String, Object>>();
				}
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("chart_id", cursor.getInt(0));
				map.put("chart_name", cursor.getString(2));
				map.put("chart_desc", cursor.getString(3));
				map.put("chart_score", cursor.getFloat(4));
				// chart_zan is the stored count plus one if any local zan row exists for this
				// chart; for example, 5 stored plus a local row shows 6.
				int intNum = 0;
				Cursor cursorTmp = dbHelper.query("zan", new String[] { "chart_id" }, "chart_id=?",
						new String[] { String.valueOf(cursor.getInt(0)) }, null, null, null);
				if (cursorTmp.getCount() > 0) {
					intNum++;
				}
				cursorTmp.close();
				map.put("chart_zan", cursor.getInt(5) + intNum);
				map.put("chart_file", cursor.getString(6));
				// chart_needdownload is true when no note rows are stored locally for the chart,
				// and checkHasNotes opens another helper for each row.
				map.put("chart_needdownload", !checkHasNotes(cursor.getInt(0)));
				list.add(map);
				cursor.moveToNext();
			}
			// Adds the final run, which the loop never closes.
			mNormalChild.add(list);
		}
		cursor.close();
	}

	private void initCloudNewestDataAdapter(int intType) {
		DBHelper dbHelper = new DBHelper(CloudActivity.this);
		dbHelper.createDataBase();
		initCloudTypeNewestData(dbHelper, intType);
		initCloudDetailNewestData(dbHelper, intType);
		if (cloudListNewestAdapter == null) {
			cloudListNewestAdapter = new CloudListItemAdapter(this, mNewestGroup, mNewestChild, false);
		} else {
			cloudListNewestAdapter.updateListItemAdapter(mNewestGroup, mNewestChild);
		}
		dbHelper.close();
	}

	private void initCloudTypeNewestData(DBHelper dbHelper, int intType) {
		// Newest and best lists are flat, so a single unnamed group carries all charts.
		mNewestGroup.clear();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type2_name", "");
		mNewestGroup.add(map);
	}

	private void initCloudDetailNewestData(DBHelper dbHelper, int intType) {
		// Uses the same row mapping as the normal view, ordered by chart_id descending and held in
		// one child list.
		Cursor cursor = dbHelper.query("chart", new String[] { "chart_id", "type2_id", "chart_name", "chart_desc",
				"chart_score", "chart_zan", "chart_file" }, "type1_id=?", new String[] { String.valueOf(intType) },
				null, null, "chart_id desc");
		mNewestChild.clear();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			while (!cursor.isAfterLast()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("chart_id", cursor.getInt(0));
				map.put("chart_name", cursor.getString(2));
				map.put("chart_desc", cursor.getString(3));
				map.put("chart_score", cursor.getFloat(4));
				int intNum = 0;
				Cursor cursorTmp = dbHelper.query("zan", new String[] { "chart_id" }, "chart_id=?",
						new String[] { String.valueOf(cursor.getInt(0)) }, null, null, null);
				if (cursorTmp.getCount() > 0) {
					intNum++;
				}
				cursorTmp.close();
				map.put("chart_zan", cursor.getInt(5) + intNum);
				map.put("chart_file", cursor.getString(6));
				map.put("chart_needdownload", !checkHasNotes(cursor.getInt(0)));
				list.add(map);
				cursor.moveToNext();
			}
			mNewestChild.add(list);
		}
		cursor.close();
	}

	private void initCloudBestDataAdapter(int intType) {
		DBHelper dbHelper = new DBHelper(CloudActivity.this);
		dbHelper.createDataBase();
		initCloudTypeBestData(dbHelper, intType);
		initCloudDetailBestData(dbHelper, intType);
		if (cloudListBestAdapter == null) {
			cloudListBestAdapter = new CloudListItemAdapter(this, mBestGroup, mBestChild, false);
		} else {
			cloudListBestAdapter.updateListItemAdapter(mBestGroup, mBestChild);
		}
		dbHelper.close();
	}

	private void initCloudTypeBestData(DBHelper dbHelper, int intType) {
		mBestGroup.clear();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type2_name", "");
		mBestGroup.add(map);
	}

	private void initCloudDetailBestData(DBHelper dbHelper, int intType) {
		// Ordered by the stored chart_zan descending; the local zan bonus added below does not
		// affect the order.
		Cursor cursor = dbHelper.query("chart", new String[] { "chart_id", "type2_id", "chart_name", "chart_desc",
				"chart_score", "chart_zan", "chart_file" }, "type1_id=?", new String[] { String.valueOf(intType) },
				null, null, "chart_zan desc");
		mBestChild.clear();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			while (!cursor.isAfterLast()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("chart_id", cursor.getInt(0));
				map.put("chart_name", cursor.getString(2));
				map.put("chart_desc", cursor.getString(3));
				map.put("chart_score", cursor.getFloat(4));
				int intNum = 0;
				Cursor cursorTmp = dbHelper.query("zan", new String[] { "chart_id" }, "chart_id=?",
						new String[] { String.valueOf(cursor.getInt(0)) }, null, null, null);
				if (cursorTmp.getCount() > 0) {
					intNum++;
				}
				cursorTmp.close();
				map.put("chart_zan", cursor.getInt(5) + intNum);
				map.put("chart_file", cursor.getString(6));
				map.put("chart_needdownload", !checkHasNotes(cursor.getInt(0)));
				list.add(map);
				cursor.moveToNext();
			}
			mBestChild.add(list);
		}
		cursor.close();
	}

	// 检查当前云图的星注是否已下载
	private boolean checkHasNotes(int intChartID) {
		// True when at least one note row has this chart_id.
		boolean blnResult = false;
		DBHelper dbHelper = new DBHelper(CloudActivity.this);
		dbHelper.createDataBase();
		Cursor cursor = dbHelper.query("note", new String[] { "note_id" }, "chart_id=?",
				new String[] { String.valueOf(intChartID) }, null, null, null);
		int intCount = cursor.getCount();
		cursor.close();
		dbHelper.close();
		if(intCount > 0){
			blnResult= true;
		}
		return blnResult;
	}

	private ExpandableListView.OnChildClickListener onCloudItemClickListener = new ExpandableListView.OnChildClickListener() {
		private AlertDialog dialog;

		@Override
		public boolean onChildClick(ExpandableListView parent, final View v, int groupPosition, int childPosition,
				long id) {
			// Picks the adapter of the visible view and keeps it in cloudListAdapter for the
			// dialog and the download replies.
			switch (intCurTitleBtn) {
			case 1:
				cloudListAdapter = cloudListNormalAdapter;
				break;
			case 2:
				cloudListAdapter = cloudListBestAdapter;
				break;
			case 3:
				cloudListAdapter = cloudListNewestAdapter;
				break;
			}
			if (cloudListAdapter != null) {
				final Map<String, Object> itemMap = (Map<String, Object>) cloudListAdapter.getChild(groupPosition,
						childPosition);
				// Stored values are read back as text. chart_needdownload false means notes are
				// present, so the info screen opens with the image file name and chart id.
				if (!Boolean.valueOf(itemMap.get("chart_needdownload").toString())) {
					intCurSelChartID = Integer.valueOf(itemMap.get("chart_id").toString());
					Intent intent = new Intent();
					intent.putExtra("ImageName", itemMap.get("chart_file").toString());
					intent.putExtra("ChartID", intCurSelChartID);
					intent.setClass(CloudActivity.this, CloudInfoActivity.class);
					// The request code lets onActivityResult recognise a return from the info
					// screen.
					CloudActivity.this.startActivityForResult(intent, ConstVarientUtils.CloudActivity_Zan_Return_Msg);
				} else { // 点击下载提示
					// A second tap on a row already downloading sets begindown false; the next
					// saved image then hands the row to saveChartNote, which drops it without
					// storing notes.
					if (itemMap.get("begindown") != null && Boolean.valueOf(itemMap.get("begindown").toString())) {
						itemMap.put("begindown", false);
					} else {
						// Only taps in a right-hand square plus 10 px count: for a row 720 wide
						// and 100 high, x must exceed 610.
						if (clickXPos > (v.getWidth() - v.getHeight() - 10)) {
							// The row is kept in a field so the confirm listener can reach it.
							itemCurMap = itemMap;
							dialog = new AlertDialog.Builder(CloudActivity.this).create();
							dialog.show();
							dialog.getWindow().setContentView(R.layout.control_alertdialog);
							TextView view = (TextView) dialog.getWindow().findViewById(R.id.txtAlertContent);
							String string = getResources().getString(R.string.alert_cloud_download);
							// The index 0 to 2 picks the number formatted into the message: group
							// 0, child 1 gives 1*2%3=2, which selects 1.1.
							int i = (groupPosition + 1) * (childPosition + 1) % 3;
							view.setText(String.format(string, new float[] { 0.9f, 1.0f, 1.1f }[i]));
							dialog.getWindow().findViewById(R.id.btnAlertCancel)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											dialog.dismiss();
										}
									});
							dialog.getWindow().findViewById(R.id.btnAlertConfirm)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											// Confirming marks the row as downloading, redraws it
											// and posts the request; the row stays in itemCurMaps
											// until saveChartNote removes it.
											itemCurMaps.add(itemCurMap);
											itemCurMap.put("begindown", true);
											cloudListAdapter.notifyDataSetChanged();
											downloadChartInfo(Integer.valueOf(itemCurMap.get("chart_id").toString()));
											dialog.dismiss();
										}
									});
						} else {
							// Taps left of the button area only show a hint.
							CommonUtils.showToast(CloudActivity.this, "请点击右侧按钮下载此云图");
						}
					}
				}
			}
			// The click is always reported as handled.
			return true;
		}
	};

	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switching is refused while any download is pending, because replies update rows
			// through cloudListAdapter, which points at the adapter of the view in use when the
			// row was tapped.
			if (itemCurMaps.size() > 0) {
				CommonUtils.showToast(CloudActivity.this, "下载数据时请勿切换视图");
			} else {
				int intBtnID = 0;
				switch (v.getId()) {
				case R.id.btnCloudNormal:
				case R.id.viewCloudNormal:
					intBtnID = 1;
					break;
				case R.id.btnCloudNewest:
				case R.id.viewCloudNewest:
					intBtnID = 3;
					break;
				case R.id.btnCloudBest:
				case R.id.viewCloudBest:
					intBtnID = 2;
					break;
				}
				// Choosing the current view again does nothing; otherwise only the chosen view's
				// marker image is shown.
				if (intCurTitleBtn != intBtnID) {
					imgCloudNormal.setVisibility(View.GONE);
					imgCloudNewest.setVisibility(View.GONE);
					imgCloudBest.setVisibility(View.GONE);
					switch (v.getId()) {
					case R.id.btnCloudNormal:
					case R.id.viewCloudNormal:
						imgCloudNormal.setVisibility(View.VISIBLE);
						openCloudData(1);
						break;
					case R.id.btnCloudNewest:
					case R.id.viewCloudNewest:
						imgCloudNewest.setVisibility(View.VISIBLE);
						openCloudData(3);
						break;
					case R.id.btnCloudBest:
					case R.id.viewCloudBest:
						imgCloudBest.setVisibility(View.VISIBLE);
						openCloudData(2);
						break;
					}
				}
			}
		}
	};

	/**
	 * Created in onCreate with no looper given, so it runs on the main thread and may touch views
	 * and the shared lists.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg: {
					Bundle bundle = msg.getData();
					String strReturn = bundle.getString("Identifier");
					// Reply to downloadChartInfo: the Identifier is ChartDownload followed by the
					// chart id, so ChartDownload7 leaves 7.
					if (strReturn.indexOf("ChartDownload") >= 0) {
						strReturn = strReturn.replace("ChartDownload", "");
						String strResult = bundle.getString("value");
						// A reply without the notes array, such as an error text, ends the download
						// like a network error does.
						if (strResult.indexOf('[') < 0) {
							cancelChartDown(strReturn);
						} else {
							Map<String, Object> itemCur = null;
							for (Map<String, Object> itemMap : itemCurMaps) {
								// itemCur stays null when the row is no longer pending.
								if (itemMap.get("chart_id").toString().equals(strReturn.trim())) {
									itemCur = itemMap;
									break;
								}
							}
							// 返回内容：逗号分隔的图片名，随后是星注的JSON数组
							String strImages = strResult.substring(0, strResult.indexOf('['));
							String strChartInfo = strResult.substring(strResult.indexOf('['));
							// An empty image part still splits into one empty name. The directory
							// check rejects that name, so NeedDownload drops to 0 and the notes
							// are saved at once.
							String[] arrImage = strImages.split(",");
							if (itemCur != null) {
								// NeedDownload is the number of images expected and CurDownload
								// the number saved; ChartNodeInfo keeps the note JSON until
								// saveChartNote.
								itemCur.put("NeedDownload", arrImage.length);
								itemCur.put("CurDownload", 0);
								itemCur.put("ChartNodeInfo", strChartInfo);
							}
							cloudListAdapter.notifyDataSetChanged();
							String strSdCard = Environment.getExternalStorageDirectory().toString();
							String strFilePath = strSdCard + "/" + "genshu/chart/";
							File imgFileDir = new File(strFilePath);
							// If the folder is missing and cannot be made, nothing is fetched and
							// the row stays in itemCurMaps.
							if (!imgFileDir.exists() && !imgFileDir.mkdirs()) {
								Log.v("directory", "Can't create directory to save image.");
							} else {
								for (int intNum = 0; intNum < arrImage.length; intNum++) {
									if (!isInChartDir(imgFileDir, arrImage[intNum])) {
										Log.v(TAG, "Skip image outside chart directory: " + arrImage[intNum]);
										// A skipped image never replies, so it leaves the expected count.
										if (itemCur != null) {
											itemCur.put("NeedDownload", Integer.valueOf(itemCur.get("NeedDownload").toString()) - 1);
										}
										continue;
									}
									// Each image gets its own request, whose Identifier is
									// name;chartId, such as a.png;7. The save case splits it at
									// the semicolon, and the file is written to the chart folder
									// under the same name.
									HttpUtils httpImageUtils = new HttpUtils(myHandler);
									httpImageUtils.doStart(HttpUtils.HttpType.htImage, "http://203.0.113.16/genshu/chart/"
											+ arrImage[intNum], "", null, arrImage[intNum] + ";" + strReturn,
											strFilePath + arrImage[intNum]);
								}
								// With no image to fetch, no image reply comes to save the notes.
								if (itemCur != null && Integer.valueOf(itemCur.get("NeedDownload").toString()) == 0) {
									saveChartNote(strReturn);
								}
							}
						}
					}
					break;
				}
				case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
					CommonUtils.showToast(CloudActivity.this, "网络访问不正确，请确认网络连接。");
					// The pattern strips either identifier form down to the chart id: a.png;7 and
					// ChartDownload7 both give 7.
					cancelChartDown(msg.getData().getString("Identifier").replaceAll("^.*;|ChartDownload", ""));
					break;
				case ConstVarientUtils.HttpUtils_HttpResponse_GetBitmatOK_Save_Msg: {
					Bundle bundleBmp = msg.getData();
					String strBitmap = bundleBmp.getString("bitmap");
					// An empty path means nothing was written, so the reply is ignored.
					if (strBitmap.trim().length() > 0) {
						File imgFile = new File(strBitmap);
						int intCurDownload = 0, intNeedDownload = 0;
						if (imgFile.exists()) {
							String strIdentifier = bundleBmp.getString("Identifier");
							if (strIdentifier.trim().length() > 0) {
								String[] strValues = strIdentifier.split(";");
								String strCurChartID = strValues[1];
								Map<String, Object> itemCur = null;
								for (Map<String, Object> itemMap : itemCurMaps) {
									if (itemMap.get("chart_id").toString().equals(strCurChartID.trim())) {
										itemCur = itemMap;
										break;
									}
								}
								if (itemCur != null) {
									if (itemCur.get("NeedDownload") != null) {
										intNeedDownload = Integer.valueOf(itemCur.get("NeedDownload").toString());
									}
									if (itemCur.get("CurDownload") != null) {
										intCurDownload = Integer.valueOf(itemCur.get("CurDownload").toString());
									}
									// Counts this image, and the row redraws with the new
									// progress.
									itemCur.put("CurDownload", ++intCurDownload);
									cloudListAdapter.notifyDataSetChanged();
								}
								// Notes are saved once the count reaches the expected total. A row
								// cancelled by a second tap is handed over early, and
								// saveChartNote then only drops it.
								if (intCurDownload >= intNeedDownload
										|| (itemCur.get("begindown") != null && !Boolean.valueOf(itemCur.get(
												"begindown").toString()))) {
									saveChartNote(strCurChartID);
								}
							}
						}
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Resolves the joined path, including .. and links, and accepts it only under the folder
	 * followed by a separator. With folder /sdcard/genshu/chart, a.png passes, but ../x.png
	 * resolves to /sdcard/genshu/x.png and is rejected; a resolving error also rejects.
	 */
	private boolean isInChartDir(File dir, String strName) {
		try {
			String strDir = dir.getCanonicalPath() + File.separator;
			return new File(dir, strName).getCanonicalPath().startsWith(strDir);
		} catch (IOException e) {
			return false;
		}
	}

	// A failed download leaves the pending list without saving notes; the row can be downloaded
	// again and the view buttons unlock once nothing is pending.
	private void cancelChartDown(String strCurChartID) {
		// Marks every matching row as not downloading and clears its note JSON, so saveChartNote
		// only removes it from itemCurMaps.
		for (Map<String, Object> itemMap : itemCurMaps) {
			if (itemMap.get("chart_id").toString().equals(strCurChartID.trim())) {
				itemMap.put("begindown", false);
				itemMap.put("ChartNodeInfo", "");
			}
		}
		saveChartNote(strCurChartID);
		cloudListAdapter.notifyDataSetChanged();
	}

	/**
	 * The reply comes back to MyHandler with the Identifier ChartDownload plus the id.
	 */
	private void downloadChartInfo(int intChartID) {
		List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
		lstPostParam.add(new BasicNameValuePair("chart_id", String.valueOf(intChartID)));
		CommonUtils.doPostAction(myHandler, "http://203.0.113.16/genshu/yt_down.php", "ChartDownload" + intChartID,
				lstPostParam);
	}

	// 清理字符串中的特殊字符（主要是BOM字符）
	// 防范如： ?{\"chart_id\":\"1\",\"subjecti
	private String cleanPrefixString(String strUTF) {
		try {
			byte[] byteStr = strUTF.getBytes("utf8");
			if (byteStr.length - strUTF.length() == 2) {
				byte[] byteStrNew = new byte[byteStr.length - 3];
				for (int intNum = 3; intNum < byteStr.length; intNum++) {
					byteStrNew[intNum - 3] = byteStr[intNum];
				}
				strUTF = new String(byteStrNew);
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return strUTF;
	}

	/**
	 * Takes the first pending map with this chart id; ids not in itemCurMaps are ignored. Notes
	 * are stored only while begindown is true and the JSON text is non-empty.
	 */
	private void saveChartNote(String strCurChartID) {
		Map<String, Object> itemCur = null;
		int intIndex = -1;
		for (Map<String, Object> itemMap : itemCurMaps) {
			if (itemMap.get("chart_id").toString().equals(strCurChartID.trim())) {
				itemCur = itemMap;
				intIndex = itemCurMaps.indexOf(itemCur);
				break;
			}
		}
		if (itemCur != null) {
			String strChartInfo = itemCur.get("ChartNodeInfo").toString();
			if (itemCur.get("begindown") != null && Boolean.valueOf(itemCur.get("begindown").toString())) {
				try {
					if (strChartInfo.trim().length() > 0) {
						// Each array element becomes one note row, and the note_desc_file value
						// goes into the note_desc_html column.
						JSONArray jsonAData = new JSONArray(strChartInfo);
						if (jsonAData.length() > 0) {
							DBHelper dbHelper = new DBHelper(CloudActivity.this);
							dbHelper.createDataBase();
							for (int intNum = 0; intNum < jsonAData.length(); intNum++) {
								JSONObject jsonObject = jsonAData.getJSONObject(intNum);
								ContentValues cv = new ContentValues();
								cv.put("note_id", jsonObject.getInt("note_id"));
								cv.put("chart_id", jsonObject.getInt("chart_id"));
								cv.put("note_left", jsonObject.getInt("note_left"));
								cv.put("note_top", jsonObject.getInt("note_top"));
								cv.put("note_width", jsonObject.getInt("note_width"));
								cv.put("note_height", jsonObject.getInt("note_height"));
								cv.put("note_desc_html", jsonObject.getString("note_desc_file"));
								dbHelper.insert(cv, "note");
							}
							dbHelper.close();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Clears the download flag for this chart in every view's rows and refreshes all
				// three adapters.
				updateAllAdapter(Integer.parseInt(strCurChartID));
			}
			// intIndex is set here because itemCur was found in the loop above.
			itemCurMaps.remove(intIndex);
			// Sliding is enabled again once no download is pending.
			if (itemCurMaps.size() == 0) {
				this.mSlidingMenu.setSlidingEnabled(true);
			}
		}
	}

	/**
	 * Matches by chart id text, so the same chart is updated in every view where it appears.
	 */
	private void updateAllAdapter(int intCurChartID) {
		for (int intGroup = 0; intGroup < mNormalGroup.size(); intGroup++) {
			List<Map<String, Object>> childs = mNormalChild.get(intGroup);
			for (int intChild = 0; intChild < childs.size(); intChild++) {
				Map<String, Object> map = childs.get(intChild);
				if (map.get("chart_id").toString().equals(String.valueOf(intCurChartID))) {
					map.put("chart_needdownload", false);
				}
			}
		}
		for (int intGroup = 0; intGroup < mNewestChild.size(); intGroup++) {
			List<Map<String, Object>> childs = mNewestChild.get(intGroup);
			for (int intChild = 0; intChild < childs.size(); intChild++) {
				Map<String, Object> map = childs.get(intChild);
				if (map.get("chart_id").toString().equals(String.valueOf(intCurChartID))) {
					map.put("chart_needdownload", false);
				}
			}
		}
		for (int intGroup = 0; intGroup < mBestChild.size(); intGroup++) {
			List<Map<String, Object>> childs = mBestChild.get(intGroup);
			for (int intChild = 0; intChild < childs.size(); intChild++) {
				Map<String, Object> map = childs.get(intChild);
				if (map.get("chart_id").toString().equals(String.valueOf(intCurChartID))) {
					map.put("chart_needdownload", false);
				}
			}
		}
		cloudListNormalAdapter.updateListItemAdapter(mNormalGroup, mNormalChild);
		cloudListBestAdapter.updateListItemAdapter(mBestGroup, mBestChild);
		cloudListNewestAdapter.updateListItemAdapter(mNewestGroup, mNewestChild);
	}

	/**
	 * Adds one to the shown count for the chart in all three views; no stored row is changed here.
	 */
	private void updateAllAdapterForZan(int intCurChartID) {
		for (int intGroup = 0; intGroup < mNormalGroup.size(); intGroup++) {
			List<Map<String, Object>> childs = mNormalChild.get(intGroup);
			for (int intChild = 0; intChild < childs.size(); intChild++) {
				Map<String, Object> map = childs.get(intChild);
				if (map.get("chart_id").toString().equals(String.valueOf(intCurChartID))) {
					map.put("chart_zan", Integer.valueOf(map.get("chart_zan").toString()) + 1);
				}
			}
		}
		for (int intGroup = 0; intGroup < mNewestGroup.size(); intGroup++) {
			List<Map<String, Object>> childs = mNewestChild.get(intGroup);
			for (int intChild = 0; intChild < childs.size(); intChild++) {
				Map<String, Object> map = childs.get(intChild);
				if (map.get("chart_id").toString().equals(String.valueOf(intCurChartID))) {
					map.put("chart_zan", Integer.valueOf(map.get("chart_zan").toString()) + 1);
				}
			}
		}
		for (int intGroup = 0; intGroup < mBestGroup.size(); intGroup++) {
			List<Map<String, Object>> childs = mBestChild.get(intGroup);
			for (int intChild = 0; intChild < childs.size(); intChild++) {
				Map<String, Object> map = childs.get(intChild);
				if (map.get("chart_id").toString().equals(String.valueOf(intCurChartID))) {
					map.put("chart_zan", Integer.valueOf(map.get("chart_zan").toString()) + 1);
				}
			}
		}
		cloudListNormalAdapter.updateListItemAdapter(mNormalGroup, mNormalChild);
		cloudListBestAdapter.updateListItemAdapter(mBestGroup, mBestChild);
		cloudListNewestAdapter.updateListItemAdapter(mNewestGroup, mNewestChild);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the info screen counts as one more zan for the last opened
		// chart.
		if (requestCode == ConstVarientUtils.CloudActivity_Zan_Return_Msg && resultCode == RESULT_OK) {
			updateAllAdapterForZan(intCurSelChartID);
		}
	}
}
