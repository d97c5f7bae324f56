/*
 * Shows a chart image from external storage with tappable note regions loaded from a local
 * database, and shows the HTML note of a tapped region in a WebView panel. onCreate reads the
 * chart id and image name from the launching intent, decodes the image, then fills the parallel
 * arrays rectAreas and strInfos from the note table, using the same row position for both.
 * intCurChartNum tracks the shown note, and the left and right buttons step it cyclically. Toolbar
 * buttons toggle a favorites row, or record a praise row and post it over HTTP with the reply
 * handled by MyHandler; a praise sets mNeedReturnResult so that closing returns RESULT_OK.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dranerix.controls.ImageMultView;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.DBHelper;
import com.dranerix.utils.UserInfo;
import com.dranerix.utils.WebViewInitUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudInfoActivity extends Activity {
	private WebView webViewDetail = null;
	/**
	 * Stays -1 when the launching intent carries no "ChartID" extra, so the note and favorites
	 * queries then match chart_id -1.
	 */
	private int intChartID = -1;
	private String strChartPath = "";
	private ImageMultView imgCloudChart = null;
	private View viewCloudMessage = null;
	/**
	 * Filled together by initCloudData: entry i of rectAreas is the tap area whose HTML is entry i
	 * of strInfos.
	 */
	private RectF [] rectAreas;
	private String [] strInfos;
	/**
	 * Index into rectAreas and strInfos of the note last shown; -1 until a region is tapped or a
	 * left/right button is pressed.
	 */
	private int intCurChartNum = -1;
	private Bitmap bmpChart = null;
	/**
	 * Prefix put in place of the "replace_note_image_path/" placeholder in note HTML, so embedded
	 * images load from the chart folder.
	 */
	private String strReplacePath = "";
	private WebViewInitUtils webViewInitUtils;
	private BottomBarReceiver bottomBarReceiver = null;
	private MyHandler myHandler = null;
	/**
	 * Set only after a new praise row is inserted; the back button and back key then report
	 * RESULT_OK to the caller.
	 */
	private boolean mNeedReturnResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloud_info);

		Intent intent = this.getIntent();
		if (intent != null) {
			intChartID = intent.getIntExtra("ChartID", intChartID);
			strChartPath = intent.getStringExtra("ImageName");
		}

		// 初始化数据
		String strSdCard = Environment.getExternalStorageDirectory().toString()
				+ "/";
		strReplacePath = "file://" + strSdCard + "genshu/chart/";

		// finish() only schedules closing, so the rest of onCreate still runs after a failed load.
		if (!initCloudChart(strChartPath)) {
			CommonUtils.showToast(this, "未找到所需的资源文件！");
			this.finish();
		}
		if (!initCloudData(intChartID)) {
			CommonUtils.showToast(this, "未找到所需的数据信息！");
			this.finish();
		}
		viewCloudMessage = findViewById(R.id.viewCloudMessage);
		// 初始化WebView
		webViewDetail = (WebView) findViewById(R.id.webViewDetail);
		webViewInitUtils = new WebViewInitUtils(this, webViewDetail, true);
		// 初始化按钮
		initBtnView();
		// 注册广播
		IntentFilter intentFilter = new IntentFilter();
		// Any broadcast with this action reaches BottomBarReceiver, which closes this screen.
		intentFilter.addAction("com.endy.genshu.bottombar.clicked");

		bottomBarReceiver = new BottomBarReceiver();
		// Registered here and unregistered in onDestroy; the two calls must stay paired for the
		// same receiver instance.
		registerReceiver(bottomBarReceiver, intentFilter);

		// Created on the main thread, so HTTP results posted to it are handled where dialogs and
		// views may be touched.
		myHandler = new MyHandler();

	}

	/**
	 * 初始化按钮
	 */
	private void initBtnView() {
		// Only hides the note panel; the activity stays open.
		findViewById(R.id.btnCloudToolBarClose).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (viewCloudMessage.getVisibility() == View.VISIBLE)
							viewCloudMessage.setVisibility(View.GONE);
					}
				});

		// Each toolbar button and its surrounding view share one listener, so a tap on either does
		// the same thing.
		findViewById(R.id.btnCloudToolBack).setOnClickListener(
				onCloudToolBackClickListener);
		findViewById(R.id.viewCloudToolBack).setOnClickListener(
				onCloudToolBackClickListener);

		findViewById(R.id.btnCloudToolFavorites).setOnClickListener(
				onCloudToolFavoritesClickListener);
		findViewById(R.id.viewCloudToolFavorites).setOnClickListener(
				onCloudToolFavoritesClickListener);

		findViewById(R.id.btnCloudToolPraise).setOnClickListener(
				onCloudToolPraiseClickListener);
		findViewById(R.id.viewCloudToolPraise).setOnClickListener(
				onCloudToolPraiseClickListener);

		findViewById(R.id.btnCloudToolShare).setOnClickListener(
				onCloudToolShareClickListener);
		findViewById(R.id.viewCloudToolShare).setOnClickListener(
				onCloudToolShareClickListener);

		findViewById(R.id.btnCloudToolContact).setOnClickListener(
				onCloudToolContactClickListener);
		findViewById(R.id.viewCloudToolContact).setOnClickListener(
				onCloudToolContactClickListener);

		// Left and right step backwards or forwards through the notes in note_id order and load
		// the chosen note's HTML.
		findViewById(R.id.btnCloudDetailLeft).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadWebViewInfo(true);
					}
				});

		findViewById(R.id.btnCloudDetailRight).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadWebViewInfo(false);
					}
				});

		// Sets the starting favorites icon: the filled icon when a favorites row already exists
		// for this chart.
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.createDataBase();// 创建数据库
		Cursor cursor = dbHelper.query("favorites", new String[] { "chart_id" },
				"chart_id=?", new String[] { String.valueOf(intChartID) },
				null, null, null);
		if (cursor.getCount() > 0) {
			findViewById(R.id.btnCloudToolFavorites).setBackgroundResource(
					R.drawable.cloud_tool_bar_favorites3);
		}
		cursor.close();
		dbHelper.close();
	}

	// 关闭按钮点击
	private View.OnClickListener onCloudToolBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The result intent carries no extras; RESULT_OK alone tells the caller that a praise
			// was added.
			if (mNeedReturnResult) {
				Intent intent = new Intent();
				CloudInfoActivity.this.setResult(RESULT_OK, intent);
			}
			CloudInfoActivity.this.finish();
		}
	};

	private View.OnClickListener onCloudToolContactClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// The contact screen receives the same chart id this screen was opened with.
			intent.putExtra("ChartID", intChartID);
			intent.setClass(CloudInfoActivity.this, ContactGenshuActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener onCloudToolShareClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("ShareInfo",
					getResources().getString(R.string.alert_share_info));
			intent.setClass(CloudInfoActivity.this, BottomPopupActivity.class);
			startActivity(intent);
		}
	};

	// 点赞按钮点击
	private View.OnClickListener onCloudToolPraiseClickListener = new View.OnClickListener() {
		// Kept as a field so the confirm button's listener can dismiss the same dialog.
		private AlertDialog alertDialog;

		@Override
		public void onClick(View v) {
			DBHelper dbHelper = new DBHelper(CloudInfoActivity.this);
			dbHelper.createDataBase();// 创建数据库
			Cursor cursor = dbHelper.query("zan", new String[] { "chart_id" },
					"chart_id=?", new String[] { String.valueOf(intChartID) },
					null, null, null);
			String strAlert = getResources().getString(
					R.string.alert_have_praise);

			// Records a praise only when no "zan" row exists for this chart. Otherwise it shows
			// the already-praised message held in strAlert.
			if (cursor.getCount() == 0) {
				// 获取UserInfo
				UserInfo userInfo = new UserInfo(CloudInfoActivity.this);
				// Requires a non-blank user name; the name is also sent to the server as "un".
				if (userInfo.getUserName().trim().length() > 0) {
					mNeedReturnResult = true;
					// 插入单条记录
					ContentValues cv = new ContentValues();
					cv.put("chart_id", intChartID);
					cv.put("zan_id", intChartID);
					// The local row is written before the HTTP reply arrives, so any later tap
					// takes the already-praised branch whatever the server answers.
					dbHelper.insert(cv, "zan");
					// 调用http接口
					List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
					lstPostParam.add(new BasicNameValuePair("chart_id",
							String.valueOf(intChartID)));
					lstPostParam.add(new BasicNameValuePair("un", userInfo
							.getUserName()));
					// The "ChartPraise" identifier is what MyHandler matches to recognise this
					// reply.
					CommonUtils.doPostAction(myHandler,
							"http://203.0.113.16/genshu/count_zan.php", "ChartPraise",
							lstPostParam);
				} else {
					CommonUtils.showToast(CloudInfoActivity.this, "用户尚未登录！");
				}
			} else {
				alertDialog = new AlertDialog.Builder(CloudInfoActivity.this)
						.create();
				alertDialog.show();

				// The dialog is shown first so that the custom layout set on its window replaces
				// the default content.
				alertDialog.getWindow().setContentView(
						R.layout.control_alertdialog);
				((TextView) alertDialog.getWindow().findViewById(
						R.id.txtAlertContent)).setText(strAlert);
				alertDialog.getWindow().findViewById(R.id.btnAlertCancel)
						.setVisibility(View.GONE);
				alertDialog.getWindow().findViewById(R.id.btnAlertConfirm)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();
							}
						});
			}
			cursor.close();
			dbHelper.close();
		}
	};

	// 收藏按钮点击
	private View.OnClickListener onCloudToolFavoritesClickListener = new View.OnClickListener() {
		private AlertDialog favoritesAlertDialog;

		@Override
		public void onClick(View v) {
			DBHelper dbHelper = new DBHelper(CloudInfoActivity.this);
			dbHelper.createDataBase();// 创建数据库
			Cursor cursor = dbHelper.query("favorites",
					new String[] { "chart_id" }, "chart_id=?",
					new String[] { String.valueOf(intChartID) }, null, null,
					null);
			String strAlert = getResources().getString(
					R.string.alert_have_favorites);

			// Toggles the favorite. With no row it inserts one and shows the filled icon; with a
			// row it deletes all rows for this chart and shows the empty icon.
			if (cursor.getCount() == 0) {
				// 插入单条记录
				ContentValues cv = new ContentValues();
				cv.put("chart_id", intChartID);
				cv.put("fav_id", intChartID);
				dbHelper.insert(cv, "favorites");
				strAlert = getResources().getString(
						R.string.alert_favorites_successful);
				findViewById(R.id.btnCloudToolFavorites).setBackgroundResource(
						R.drawable.cloud_tool_bar_favorites3);
			} else {
				dbHelper.delete("favorites", "chart_id=?",
						new String[] { String.valueOf(intChartID) });
				strAlert = getResources().getString(
						R.string.alert_unfavorites_successful);
				findViewById(R.id.btnCloudToolFavorites).setBackgroundResource(
						R.drawable.cloud_tool_bar_favorites1);
			}
			cursor.close();
			dbHelper.close();

			// Built after the database is closed, and only reports the toggle result chosen above.
			favoritesAlertDialog = new AlertDialog.Builder(
					CloudInfoActivity.this).create();
			favoritesAlertDialog.show();

			favoritesAlertDialog.getWindow().setContentView(
					R.layout.control_alertdialog);

			((TextView) favoritesAlertDialog.getWindow().findViewById(
					R.id.txtAlertContent)).setText(strAlert);
			favoritesAlertDialog.getWindow()
					.findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);
			favoritesAlertDialog.getWindow().findViewById(R.id.btnAlertConfirm)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							favoritesAlertDialog.dismiss();// 关闭对话框
						}
					});
		}
	};

	/**
	 * Steps once, and if the note reached is a "callphone" entry, steps once more in the same
	 * direction so the phone entry is skipped. For example, with three notes and current 0,
	 * "right" gives 1, and if note 1 is a callphone entry, 2.
	 */
	private void loadWebViewInfo(boolean isLeft) {
		calcCurChartNum(isLeft);
		if (strInfos[intCurChartNum].indexOf("callphone") >= 0) {
			calcCurChartNum(isLeft);
		}
		webViewInitUtils
				.checkAndLoadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=100%; height=100%; initial-scale=0.5; target-densitydpi=high-dpi\" /><style>*{font-size:20px; color:#000} p{width:90%; margin-left:5%} img{width:100%}</style></head><body>"
						+ strInfos[intCurChartNum] + "</body></html>");

	}

	/**
	 * Wraps at both ends using the note count. With three notes, going left from 0 gives -1 and
	 * then 2; going right from 2 gives 3 and then 0.
	 */
	private void calcCurChartNum(boolean isLeft) {
		if (isLeft) {
			intCurChartNum--;
			if (intCurChartNum < 0) {
				intCurChartNum = rectAreas.length - 1;
			}
		} else {
			intCurChartNum++;
			if (intCurChartNum >= rectAreas.length) {
				intCurChartNum = 0;
			}
		}
	}

	/**
	 * Returns false when the chart has no notes, which makes onCreate finish the activity. Rows
	 * are read in note_id order, so the left and right navigation follows that order.
	 */
	private boolean initCloudData(int intChartId) {
		boolean bolResult = true;
		// 初始化云图有效字段
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.createDataBase();// 创建数据库
		Cursor cursor = dbHelper.query("note", new String[] { "note_left",
				"note_top", "note_width", "note_height", "note_desc_html" },
				"chart_id=?", new String[] { String.valueOf(intChartId) },
				null, null, "note_id");
		int intCount = cursor.getCount();

		if (intCount > 0) {
			rectAreas = new RectF[intCount];
			strInfos = new String[intCount];
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Converts the stored left, top, width and height into RectF edges. For example,
				// left 10, top 20, width 30, height 40 gives the rectangle (10, 20, 40, 60).
				rectAreas[cursor.getPosition()] = new RectF(
						cursor.getInt(0),
						cursor.getInt(1),
						cursor.getInt(0) + cursor.getInt(2),
						cursor.getInt(1) + cursor.getInt(3));

				strInfos[cursor.getPosition()] = cursor.getString(4)
						.replace("replace_note_image_path/", strReplacePath);
				cursor.moveToNext();
			}
		}
		cursor.close();
		dbHelper.close();

		// rectAreas is assigned only when at least one row exists, so null here means no notes
		// were found.
		if (rectAreas == null || rectAreas.length <= 0) {
			bolResult = false;
		}
		return bolResult;
	}

	/**
	 * Takes a file name relative to the genshu/chart folder. Only a missing file makes it return
	 * false.
	 */
	private boolean initCloudChart(String strFilePath) {
		boolean result = true;
		imgCloudChart = (ImageMultView) findViewById(R.id.imgCloudChart);

		try {
			String strSdCard = Environment.getExternalStorageDirectory()
					.toString();
			strFilePath = strSdCard + "/" + "genshu/chart/" + strFilePath;

			FileInputStream fileInputStream = new FileInputStream(new File(
					strFilePath));

			BitmapFactory.Options option = new BitmapFactory.Options();
			bmpChart = BitmapFactory
					.decodeStream(fileInputStream, null, option);
			imgCloudChart.setImageBitmap(bmpChart);
			imgCloudChart.setMaxZoom(4f);
			// Taps are reported through onChartValidClickListener, which tests them against
			// rectAreas.
			imgCloudChart.setOnValidClickListener(onChartValidClickListener);

			try {
				fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Maps a tap to the first note rectangle that contains it; taps outside every rectangle do
	 * nothing. A match updates intCurChartNum so the left and right buttons continue from it.
	 */
	private ImageMultView.OnValidClickListener onChartValidClickListener = new ImageMultView.OnValidClickListener() {
		private AlertDialog alertCallDialog;

		public void validClick(float floatX, float floatY) {
			for (int intNum = 0; intNum < rectAreas.length; intNum++) {
				if (rectAreas[intNum].contains(floatX, floatY)) {
					intCurChartNum = intNum;
					// 有效点，检测是否为callphone
					if (strInfos[intCurChartNum].indexOf("callphone") >= 0) {
						alertCallDialog = new AlertDialog.Builder(
								CloudInfoActivity.this).create();
						alertCallDialog.show();

						alertCallDialog.getWindow().setContentView(
								R.layout.control_alertdialog);
						((TextView) alertCallDialog.getWindow().findViewById(
								R.id.txtAlertContent)).setText(getResources()
								.getString(R.string.alert_call_help));
						alertCallDialog.getWindow()
								.findViewById(R.id.btnAlertCancel)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										alertCallDialog.dismiss();
									}
								});
						alertCallDialog
								.getWindow()
								.findViewById(R.id.btnAlertConfirm)
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// ACTION_CALL places the call directly instead of opening
										// the dialer, which requires the CALL_PHONE permission.
										Intent intent = new Intent(
												"android.intent.action.CALL",
												Uri.parse("tel:4005550100"));
										startActivity(intent);
										alertCallDialog.dismiss();// 关闭对话框
									}
								});
					} else {
						// 加载后详细信息
						webViewInitUtils
								.checkAndLoadData("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><meta name=\"viewport\" content=\"width=100%; height=100%; initial-scale=0.5; target-densitydpi=high-dpi\" /><style>*{font-size:20px; color:#000} p{width:90%; margin-left:5%} img{width:100%}</style></head><body>"
										+ strInfos[intNum] + "</body></html>");
						// The panel is shown only after its content has been handed to the WebView
						// helper.
						viewCloudMessage.setVisibility(View.VISIBLE);
					}
					// Stops at the first match, so overlapping regions resolve to the lowest
					// index.
					return;
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		// 释放掉Bitmap内存
		if (bmpChart != null && !bmpChart.isRecycled()) {
			bmpChart.recycle();
		}
		// 注销广播
		this.unregisterReceiver(bottomBarReceiver);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press closes an open note panel; a later press leaves the screen,
		// returning RESULT_OK when a praise was added. Other keys return false so they are not
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewCloudMessage.getVisibility() == View.VISIBLE) {
				viewCloudMessage.setVisibility(View.GONE);
			} else {
				if (mNeedReturnResult) {
					Intent intent = new Intent();
					CloudInfoActivity.this.setResult(RESULT_OK, intent);
				}
				CloudInfoActivity.this.finish();
			}
			return true;
		}
		return false;
	}

	// 监听广播接收
	private class BottomBarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closes the screen on any broadcast it receives, whatever extras the intent carries.
			CloudInfoActivity.this.finish();
		}
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages are skipped if the handling thread has been interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:
					Bundle bundle = msg.getData();
					// 点赞结果处理
					if (bundle.getString("Identifier") == "ChartPraise") {
						String strResult = bundle.getString("value");
						Log.i("endy", "return=" + strResult);
						if (strResult.toUpperCase().indexOf("OK") >= 0) {
							praiseAlertDialog = new AlertDialog.Builder(
									CloudInfoActivity.this).create();
							praiseAlertDialog.show();

							praiseAlertDialog.getWindow().setContentView(
									R.layout.control_alertdialog);
							((TextView) praiseAlertDialog.getWindow()
									.findViewById(R.id.txtAlertContent))
									.setText(getResources()
											.getString(
													R.string.alert_praise_successful));
							praiseAlertDialog.getWindow()
									.findViewById(R.id.btnAlertCancel)
									.setVisibility(View.GONE);
							praiseAlertDialog.getWindow()
									.findViewById(R.id.btnAlertConfirm)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													praiseAlertDialog.dismiss();// 关闭对话框
												}
											});
						}
					}
					break;
				case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
					// Network errors from any request posted to this handler share this one toast.
					CommonUtils.showToast(CloudInfoActivity.this, "网络访问不正确，请确认网络连接。");
					break;
				}
			}
		}
	}

	/**
	 * Declared on the activity so the handler's dialog and its confirm listener can both reach the
	 * same dialog.
	 */
	private AlertDialog praiseAlertDialog;
}
