/*
 * Lets the user refresh the local chart database and chart packages from a server. On start it
 * counts local charts per type1_id and posts those counts, and the reply fills each row's
 * current-count and size labels. Either update button posts an update_all request, whose JSON
 * reply replaces chart rows. It also starts a chain of downloads through DownloadActivity: the
 * data package first, then per-type or all-chart packages, each launched from onActivityResult
 * when the previous one returns RESULT_OK. The fields strFileName, strTypeID and updateType carry
 * the chain's state between these calls, and a non-OK result ends the activity.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudUpdateActivity extends Activity {
	private MyHandler myHandler = null;
	private ProgressBar progressBarWebView;
	/**
	 * Comma-terminated list of 1-based type numbers still to download, such as "2,5,";
	 * downloadSubCharts removes one entry per call.
	 */
	private String strTypeID = "";
	private String strUrl;
	/**
	 * Name of the package currently being downloaded; onActivityResult reads it to pick the next
	 * step of the chain.
	 */
	private String strFileName;
	private String strSDCard;
	private String strFilePath;
	/**
	 * 1 after the partial-update button, 2 after the full-update button, 0 until either is
	 * pressed.
	 */
	private int updateType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cloudupdate);		
		initTitleView();
		new BottomMenuBar(this, -1, -1);
		this.initListItem();
		// Created before updateNeedUpdateItem runs, because that method posts with myHandler as
		// the reply target.
		myHandler = new MyHandler();
		progressBarWebView = (ProgressBar)findViewById(R.id.progressBarWebView);
		// Stays visible until the handler receives an OK or error reply.
		progressBarWebView.setVisibility(View.VISIBLE);
		updateNeedUpdateItem();
		strSDCard = Environment.getExternalStorageDirectory() + "/";
		strFilePath = strSDCard + "genshu/";
	}
	//统计本地各类图章数量并提交服务器
	private void updateNeedUpdateItem(){
		String strNumbers = "";
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.createDataBase();
		// Groups chart rows by type1_id in ascending type order, so column 0 holds each type's
		// count; a type with no rows produces no group.
		Cursor objCursor = dbHelper.query("chart", new String[]{"count(1)", "type1_id"}, null, null, "type1_id", null, "type1_id");
		if (objCursor.getCount() > 0){
			objCursor.moveToFirst();
			while (objCursor.isAfterLast() == false) {								
				// Builds a string such as "12,5,8,"; the trailing comma is stripped below to give
				// "12,5,8".
				strNumbers = strNumbers + objCursor.getInt(0)+ ",";
				objCursor.moveToNext();
			}
		}
		objCursor.close();
		dbHelper.close();
		if (strNumbers.trim().length() > 0){
			strNumbers = strNumbers.substring(0, strNumbers.length() - 1);
			List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
			lstPostParam.add(new BasicNameValuePair("type1_num", strNumbers));
			// The "type1_num" identifier comes back in the reply bundle so the handler can route
			// the answer to the count labels.
			CommonUtils.doPostAction(myHandler, "http://203.0.113.16/genshu/yt_update_num.php", "type1_num", lstPostParam);
		}
	}
	//初始化各下载按钮
	private void initListItem(){
		//部分更新
		findViewById(R.id.btnUpdatePart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBarWebView.setVisibility(View.VISIBLE);
				CommonUtils.doPostAction(myHandler, "http://203.0.113.16/genshu/yt_update_all.php", "update_all", null);
				strTypeID = "";
				// Rows are reached by offsetting from txtNeed0 in steps of 5, so this relies on
				// each row's generated view ids being five apart; checking rows 0 and 3 gives
				// "1,4,".
				for (int intNum = 0; intNum < 10; intNum++){
					if (((CheckBox)findViewById(R.id.txtNeed0 + intNum * 5)).isChecked()){
						strTypeID = strTypeID + (intNum + 1) + ",";
					}
				}
				// Set before the download starts so onActivityResult continues with per-type
				// packages once the data package returns.
				updateType = 1;
				downloadData();
			}
		});
		//全部更新
		findViewById(R.id.btnUpdateAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressBarWebView.setVisibility(View.VISIBLE);
				CommonUtils.doPostAction(myHandler, "http://203.0.113.16/genshu/yt_update_all.php", "update_all", null);
				// Makes onActivityResult follow the data package with the full chart archive.
				updateType = 2;
				downloadData();
			}
		});
	}
	//下载数据更新包
	private void downloadData(){
		// The data package is always fetched first; its successful return triggers the second
		// stage.
		strUrl = "http://203.0.113.16/genshu/ytdata.zip";
		strFileName = "ytdata.zip";	
		DownFile(strUrl, strFileName);
	}
	//下载所有图章数据
	private void downloadAllCharts(){
		strUrl = "http://charts.example/pub/charts/chart.zip";
		strFileName = "ytall.zip";
		// Clearing the list makes the downloadSubCharts call after this archive returns do
		// nothing, which ends the chain.
		strTypeID = "";
		DownFile(strUrl, strFileName);
	}
	//下载指定的图章包，按照strTypeID中指定的类别进行下载
	private void downloadSubCharts(){
		// An empty list ends the chain without starting another download.
		if (strTypeID.trim().length() > 0){
			// Takes the first entry and keeps the rest, e.g. "1,4," gives type "1" and leaves
			// "4,"; every entry must end with a comma for indexOf to find it.
			String strType = strTypeID.substring(0, strTypeID.indexOf(","));
			strTypeID = strTypeID.substring(strTypeID.indexOf(",") + 1);
			
			strUrl = "http://charts.example/pub/charts/yt" + strType + ".zip";
			strFileName = "yt" + strType + ".zip";
			DownFile(strUrl, strFileName);
		}
	}
	//初始化公用标题栏
	private void initTitleView(){
		((TextView)findViewById(R.id.txtTitleView)).setText(getString(R.string.cloudupdate_activity_title));
		//返回主菜单
		Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);	
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				CloudUpdateActivity.this.finish();
			}
		});
		//右侧按钮
		Button btnRightAdv = (Button)findViewById(R.id.btnTitleRight);
		btnRightAdv.setBackgroundResource(R.drawable.title_flipper_head_clean);
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
	}
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg: {
				Bundle bundleData = msg.getData();
				String strResult = bundleData.getString("value");
				if (strResult.trim().length() > 0){
					// Replies are routed by the Identifier given to doPostAction when the request
					// was made.
					if (bundleData.getString("Identifier") == "type1_num"){
						String[] arrResult = strResult.split(",");
						// The i-th value goes to row i; a reply "10,3" shows "10张" and 10 * 433 =
						// 4330 KB on row 0.
						for(int intNum=0;intNum < arrResult.length;intNum++){
							if (arrResult[intNum].trim().length() > 0){
								int intNumber = Integer.valueOf(arrResult[intNum]);
								((TextView)findViewById(R.id.txtCurNum0 + intNum * 5)).setText(String.format("%d张", intNumber));
								((TextView)findViewById(R.id.txtNeedSize0 + intNum * 5)).setText(String.format("%d KB", intNumber * 433));
							}
						}
					}else if (bundleData.getString("Identifier") == "update_all"){
						updateChartInfo(strResult, "");
					}else if (bundleData.getString("Identifier").indexOf("update_part") >= 0){
						// An identifier such as "update_part3" yields "3", which updateChartInfo
						// uses as an SQL in-list.
						String strType = bundleData.getString("Identifier").replace("update_part", "");
						updateChartInfo(strResult, strType);
					}
				}
				// Hidden after every OK reply, including an empty one.
				progressBarWebView.setVisibility(View.GONE);
				break;
			}
			case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
				progressBarWebView.setVisibility(View.GONE);
				CommonUtils.showToast(CloudUpdateActivity.this, "网络访问不正确，请确认网络连接。");
				break;
			default:
				break;
			}
		}
	}
	private void updateChartInfo(String strCharts, String strType){
		try{
			// A reply that is not a JSON array throws here and is caught at the end, leaving the
			// table unchanged.
			JSONArray jsonAData = new JSONArray(strCharts);	
			// An empty array deletes nothing, so the old rows stay.
			if (jsonAData.length() > 0){
				DBHelper dbHelper = new DBHelper(this);
				dbHelper.createDataBase();
				dbHelper.beginTransaction();
				try{
					// An empty type list wipes the whole table; a list such as "3,5" deletes only
					// types 3 and 5 before the new rows are inserted.
					if (strType.trim().length() == 0){
						dbHelper.delete("chart",null,null);
					}else{
						dbHelper.execSQL("delete from chart where type1_id in (" + strType + ")");
					}
			        for(int intNum=0;intNum < jsonAData.length();intNum++){ 
			        	JSONObject jsonObject = jsonAData.getJSONObject(intNum);
			        	ContentValues cv = new ContentValues();
			        	// A missing or mistyped key throws JSONException, which the inner catch
			        	// absorbs before setTransactionSuccessful is reached.
			        	cv.put("chart_id", jsonObject.getInt("chart_id"));
			        	cv.put("type1_id", jsonObject.getInt("type1_id"));
			        	cv.put("type2_id", jsonObject.getInt("type2_id"));
			        	cv.put("create_time", jsonObject.getString("create_time"));
			        	cv.put("chart_name", jsonObject.getString("chart_name"));
			        	cv.put("chart_desc", jsonObject.getString("chart_desc"));
			        	cv.put("chart_score", jsonObject.getDouble("chart_score"));
			        	cv.put("chart_zan", jsonObject.getInt("chart_zan"));
			        	cv.put("chart_file", jsonObject.getString("chart_file"));
			        	dbHelper.insert(cv,"chart");
					}
					// Reached only when the delete and every insert completed without an
					// exception.
					dbHelper.setTransactionSuccessful();
				}catch (Exception ex) {
				} finally {
					// Runs on success and failure alike, so the transaction is always ended and
					// the helper closed.
					dbHelper.endTransaction();
					dbHelper.close();
				}			
			}
		}catch (JSONException ex) {
		    ex.printStackTrace();  
		} 
	}
	//以下为下载
	private void DownFile(String strUrl, String strFileName) {
		Intent intent = new Intent();
		intent.putExtra("url", strUrl);
		intent.putExtra("filename", strFileName);
		// The target and name travel as the "url" and "filename" extras; the request code lets
		// onActivityResult recognise the return.
		intent.setClass(this, DownloadActivity.class);
		//传递参数打开新的Activity
		startActivityForResult(intent, ConstVarientUtils.Download_return_Msg);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == ConstVarientUtils.Download_return_Msg){
			if (resultCode == RESULT_OK){
				// After the data package, updateType chooses per-type (1) or full (2) downloads;
				// after any other package the next queued type is fetched.
				if (strFileName == "ytdata.zip"){
					if (updateType == 1){
						downloadSubCharts();
					}else if (updateType == 2){
						downloadAllCharts();
					}
				}else{
					downloadSubCharts();
				}
			}else{
				// A cancelled or failed download closes this screen and abandons the rest of the
				// chain.
				this.finish();
			}
		}		
	}
	
	
}
