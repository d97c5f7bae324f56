/*
 * Lets the user search the local chart table by a typed keyword or by one of twelve preset
 * buttons, and shows the matches in one always-expanded group. Each result row is flagged by
 * whether note rows already exist for its chart. Flagged rows open a detail screen directly;
 * unflagged rows ask for confirmation and then start a server download. The download is tracked in
 * itemCurMaps. MyHandler receives the reply, fetches every listed image, counts completed saves
 * and hands off to saveChartNote, which stores the notes and clears the row's flag. A bottom-bar
 * broadcast closes the screen.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.controls.CloudListItemAdapter;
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

/**
 * 搜索云图库的公用图片合集信息
 * 
 */
public class CloudSearchActivity extends Activity {
	private static final String TAG = "CloudSearchActivity";
	/**
	 * Group list for the adapter; after a search it always holds exactly one node.
	 */
	private List<Map<String, Object>> mNormalGroup = new ArrayList<Map<String, Object>>();
	/**
	 * Child lists parallel to mNormalGroup; it stays empty when a search matches nothing, and
	 * initCloudNormalDataAdapter tests that emptiness.
	 */
	private List<List<Map<String, Object>>> mNormalChild = new ArrayList<List<Map<String, Object>>>();
	private CloudListItemAdapter cloudListNormalAdapter = null;// 普通类型图片适配器
	private ExpandableListView lstCloudItem = null;
	private BottomBarReceiver bottomBarReceiver = null;// 底部菜单广播接收器
	private MyHandler myHandler = null;
	/**
	 * Rows whose download the user confirmed, kept until saveChartNote removes them. Server
	 * replies are matched back to rows by comparing chart_id as text.
	 */
	private List<Map<String, Object>> itemCurMaps = new ArrayList<Map<String, Object>>();// 当前点击的图片项合集
	/**
	 * Row from the last click that opened a download prompt; the confirm handler reads it, so it
	 * always refers to the latest prompt.
	 */
	private Map<String, Object> itemCurMap = null;//当前所点击的条目信息
	private EditText edtCloudSearch=null;
	private ImageView imgDeleteText=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 指定对应布局的xml文件
		setContentView(R.layout.activity_search_cloud);
		// 创建消息处理器对象
		myHandler = new MyHandler();
		lstCloudItem = (ExpandableListView) findViewById(R.id.lstCloudItem);
		// The listener is a field initialised before onCreate runs, so it is already set when
		// passed here.
		lstCloudItem.setOnChildClickListener(onCloudItemClickListener);

		// 初始化头部按钮、事件
		initTitleView();
		initRectButtons();
		// 初始化底部菜单栏
		new BottomMenuBar(this, -1, -1);
		// 注册底部栏被点击时的事件广播接收器
		IntentFilter filter = new IntentFilter();// 创建过滤器
		// 为过滤器添加动作，广播发送时会通过过滤器得到广播关键字的匹配
		filter.addAction("com.endy.genshu.bottombar.clicked");
		// 创建关于底部栏的广播接收器
		bottomBarReceiver = new BottomBarReceiver();
		// 注册广播接收器
		registerReceiver(bottomBarReceiver, filter);
	}

	/**
	 * 点击矩形按钮查询或者点击右上角按钮
	 */
	private void initRectButtons() {
		edtCloudSearch=(EditText)findViewById(R.id.edtCloudSearch);
		imgDeleteText=(ImageView)findViewById(R.id.imgDeleteText);
		int intNum = 0;
		// 12个矩形按钮的id是连续的
		while (intNum < 12) {
			int aBtnNum = R.id.btnCloudRect1 + intNum;
			// Each preset button's own label becomes the search text in rectButtonsClickListener.
			findViewById(aBtnNum).setOnClickListener(rectButtonsClickListener);
			intNum += 1;
		}
		imgDeleteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text also hides the delete icon through afterTextChanged below.
				edtCloudSearch.setText("");
				// Switches from the result list back to the preset-button panel, the reverse of
				// what a successful search does.
				findViewById(R.id.viewFrameLayoutsearch).setVisibility(View.GONE);
				findViewById(R.id.layoutCloudSearch).setVisibility(View.VISIBLE);
			}
		});
		edtCloudSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The delete icon is shown only while the box holds at least one character.
				if(edtCloudSearch.getText().toString().length()>0){
					imgDeleteText.setVisibility(View.VISIBLE);
				}else{
					imgDeleteText.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * 初始化头部textview和按钮控件，并为其添加相应的事件
	 */
	private void initTitleView() {
		TextView txtTitleView = (TextView) findViewById(R.id.txtTitleView);
		txtTitleView.setText(getString(R.string.searchcloud_activity_title));
		// 为头部左边按钮设置点击事件
		Button btnLeft = (Button) findViewById(R.id.btnTitleLeft);
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View mView) {
				finish();
			}
		});
		//右边按钮
		findViewById(R.id.btnTitleRight).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed, so a box holding only spaces counts as empty and
				// gets the no-content prompt.
				String strText=edtCloudSearch.getText().toString().trim();
				if(strText.length()>0){
					initCloudNormalDataAdapter(strText);
				}else{
					final AlertDialog noContentDialog = new AlertDialog.Builder(CloudSearchActivity.this).create();
					noContentDialog.show();
					noContentDialog.getWindow().setContentView(R.layout.control_alertdialog);
					TextView txtAlertContent=(TextView)noContentDialog.getWindow().findViewById(R.id.txtAlertContent);
					txtAlertContent.setText(CloudSearchActivity.this.getString(R.string.search_text_nocontent));
					// Only the confirm button is kept, so the prompt is a plain notice.
					noContentDialog.getWindow().findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);
					noContentDialog.getWindow().findViewById(R.id.btnAlertConfirm).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							noContentDialog.dismiss();
						}
					});
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// 销毁底部菜单消息处理广播
		unregisterReceiver(bottomBarReceiver);
		super.onDestroy();
	}

	/**
	 * 矩形按钮的点击事件
	 */
	private View.OnClickListener rectButtonsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View mView) {
			String strText=((Button) mView).getText().toString();
			initCloudNormalDataAdapter(strText);
		}
	};
	/**
	 * 初始化数据到普通的适配器中
	 */
	private void initCloudNormalDataAdapter(String strText) {
		//解决搜索特殊符号报错问题
		strText=strText.replace("\"", "").replace("\\", "").replace("%", "%%");
		// A fresh helper serves each search; both result branches below close it.
		DBHelper dbHelper = new DBHelper(this);
		dbHelper.createDataBase();
		this.initCloudTypeNormalData(dbHelper,strText);// 图合集分类
		this.initCloudDetailNormalData(dbHelper,strText);// 图合集分类下的图合集的详细内容

		// Matching chart rows exist only if this is non-empty, because initCloudDetailNormalData
		// adds a child list only when the query returned rows.
		if (CloudSearchActivity.this.mNormalChild.size() > 0) {
			// The adapter is built on the first successful search and reused with new lists
			// afterwards.
			if (cloudListNormalAdapter == null) {
				cloudListNormalAdapter = new CloudListItemAdapter(CloudSearchActivity.this,
						mNormalGroup, mNormalChild, false);
			} else {
				cloudListNormalAdapter.updateListItemAdapter(mNormalGroup, mNormalChild);
			}
			dbHelper.close();
			lstCloudItem.setAdapter(cloudListNormalAdapter);
			// 默认展开列表
			for (int i = 0; i < CloudSearchActivity.this.mNormalGroup.size(); i++) {
				lstCloudItem.expandGroup(i);
			}
			// A hit swaps the preset panel for the result list; the delete icon's handler swaps
			// them back.
			findViewById(R.id.layoutCloudSearch).setVisibility(View.GONE);
			findViewById(R.id.viewFrameLayoutsearch).setVisibility(View.VISIBLE);
		} else {
			dbHelper.close();
			// Refreshes an already-built list after the child data was cleared, before the
			// not-found notice is shown.
			if (cloudListNormalAdapter != null) cloudListNormalAdapter.notifyDataSetChanged();
			final AlertDialog noFoundtDialog = new AlertDialog.Builder(CloudSearchActivity.this).create();
			noFoundtDialog.show();
			noFoundtDialog.getWindow().setContentView(R.layout.control_alertdialog);
			TextView txtAlertContent=(TextView)noFoundtDialog.getWindow().findViewById(R.id.txtAlertContent);
			txtAlertContent.setText(CloudSearchActivity.this.getString(R.string.search_text_notfound));
			noFoundtDialog.getWindow().findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);
			noFoundtDialog.getWindow().findViewById(R.id.btnAlertConfirm).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					noFoundtDialog.dismiss();
				}
			});
		}
	}
	
	/** 搜索结果只用一个名称为空的分组 */
	private void initCloudTypeNormalData(DBHelper dbHelper, String strText) {
		// The old group is dropped and one node with an empty type2_name is added. Every match
		// goes under this one unnamed heading.
		mNormalGroup.clear();
		Map<String, Object> aNormalgroupNode = new HashMap<String, Object>();
		aNormalgroupNode.put("type2_name", "");
		mNormalGroup.add(aNormalgroupNode);
	}
	
	/** 从数据库读取名称包含搜索文字的图合集明细普通数据 */
	private void initCloudDetailNormalData(DBHelper dbHelper, String strText) {
		// The format turns %% into a literal % and inserts the text, so "tree" gives the pattern
		// "%tree%" and matches names containing it. The text sits inside a double-quoted literal,
		// which is why initCloudNormalDataAdapter strips double quotes and backslashes first.
		String strSQL = String.format("select chart_id,chart_name,chart_desc,chart_score,chart_zan,chart_file from chart " +
				"where chart_name like \"%%%s%%\" order by chart_id", strText);
		Cursor cursor = dbHelper.rawQuery(strSQL, null);
		// Cleared before reading, so a search with no hits leaves mNormalChild empty.
		mNormalChild.clear();
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			List<Map<String, Object>> anormalChildList = new ArrayList<Map<String, Object>>();
			while (!cursor.isAfterLast()) {
				Map<String, Object> aChildNode = new HashMap<String, Object>();
				aChildNode.put("chart_id", cursor.getInt(0));
				aChildNode.put("chart_name", cursor.getString(1));
				aChildNode.put("chart_desc", cursor.getString(2));
				aChildNode.put("chart_score", cursor.getFloat(3));
				aChildNode.put("chart_zan", cursor.getInt(4));
				aChildNode.put("chart_file", cursor.getString(5));
				//判断该合集是否需要从服务器上下载
				aChildNode.put("chart_needdownload", !checkHasNotes(cursor.getInt(0)));
				anormalChildList.add(aChildNode);
				cursor.moveToNext();
			}
			// All matches form one child list, matching the single group created in
			// initCloudTypeNormalData.
			mNormalChild.add(anormalChildList);
		}
		cursor.close();
	}
	
	/**
	 * 检查用户是否已经下载过该图合集的内容
	 * @param intChartID
	 * @return
	 */
	private boolean checkHasNotes(int intChartID){
		boolean blnResult=false;
		DBHelper dbHelper=new DBHelper(CloudSearchActivity.this);
		dbHelper.createDataBase();
		Cursor cursor = dbHelper.query("note", new String[] {"note_id"},
				"chart_id=?", new String[] { String.valueOf(intChartID) }, null,
				null, null);
		// Any note row at all for the chart counts as already downloaded.
		if (cursor.getCount() > 0) {
			blnResult=true;
		}
		cursor.close();
		dbHelper.close();
		return blnResult;
	}

	/**
	 * 为云图库的可展开列表ExpandableListView创建OnChildClickListener监听器
	 */
	private ExpandableListView.OnChildClickListener onCloudItemClickListener = new ExpandableListView.OnChildClickListener() {
		// Shared by every click, so only the most recent prompt is referenced here.
		private AlertDialog dialog;
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			Map<String, Object> itemMap = (Map<String, Object>) cloudListNormalAdapter.getChild(
					groupPosition, childPosition);
			// The flag is read back from its text form, which works whether it is stored as a
			// Boolean or a string.
			boolean blnNeedDown = Boolean.valueOf(itemMap.get("chart_needdownload").toString());// 判断是否需要从服务器上下载合集详细信息
			if (!blnNeedDown) {
				Intent intent = new Intent();
				intent.putExtra("ImageName", itemMap.get("chart_file").toString());
				// The chart id crosses to CloudInfoActivity as an int extra, alongside the image
				// file name.
				intent.putExtra("ChartID", Integer.valueOf(itemMap.get("chart_id").toString()));
				intent.setClass(CloudSearchActivity.this, CloudInfoActivity.class);
				startActivity(intent);
			} else {//当前点击的合集需要从服务器上下载，把它加入到待下载列表中
				// A prompt is shown when the row has no begindown value or it is false. If a
				// download is already marked as started, the click only clears the mark.
				if(itemMap.get("begindown")==null||!Boolean.valueOf(itemMap.get("begindown").toString())){
					itemCurMap = itemMap;
					dialog = new AlertDialog.Builder(CloudSearchActivity.this).create();
					dialog.show();
					dialog.getWindow().setContentView(R.layout.control_alertdialog);
					TextView txtAlertContent=(TextView)dialog.getWindow().findViewById(R.id.txtAlertContent);
					String strTips=CloudSearchActivity.this.getResources().getString(R.string.alert_cloud_download);
					float[] arrTips={0.9F,1.0F,1.1F};
					// The index chooses one of the three factors from the click position. For
					// example, group 0, child 1 gives (1*2)%3 = 2, so 1.1 is formatted into the
					// tip.
					int intIndex=((groupPosition+1)*(childPosition+1))%3;
					txtAlertContent.setText(String.format(strTips, arrTips[intIndex]));
					dialog.getWindow().findViewById(R.id.btnAlertCancel).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.getWindow().findViewById(R.id.btnAlertConfirm).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The row must be in itemCurMaps before the request starts, because
							// every reply handler finds its row by searching this list.
							itemCurMaps.add(itemCurMap);
							// begindown marks the row as started for the adapter and for
							// saveChartNote, which stores notes only while it is true.
							itemCurMap.put("begindown", true);//标志已经点击下载
							cloudListNormalAdapter.notifyDataSetChanged();
							downloadChartInfo(Integer.valueOf(itemCurMap.get("chart_id").toString()));
							dialog.dismiss();
						}
					});
				} else {
					// 正在下载时再次点击，清除下载标志
					itemMap.put("begindown", false);
				}
			}

			return true;
		}
	};

	/**
	 * 根据合集的编号从服务器上下载该合集的详细信息
	 * 
	 * @param intChartID
	 *            图合集编号
	 */
	private void downloadChartInfo(int intChartID) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("chart_id", String.valueOf(intChartID)));
		// The identifier carries the chart id, for example 42 gives "ChartDownload42", so the
		// handler can find the row again.
		CommonUtils.doPostAction(myHandler, "http://203.0.113.10/genshu/yt_down.php",
				"ChartDownload" + intChartID, paras);
	}

	/**
	 * 去掉UTF-8字符串开头的三个字节
	 */
	private String cleanPrefixString(String strUTF) {
		try {
			byte[] byteStr = strUTF.getBytes("utf8");
			if (byteStr.length - strUTF.length() == 2) {
				byte[] byteStrNew = new byte[byteStr.length - 3];
				for (int intNum = 3; intNum < byteStr.length; intNum++) {
					byteStrNew[intNum - 3] = byteStr[intNum];
				}
				strUTF = new String(byteStrNew);
				return strUTF;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return strUTF;
	}

	/**
	 * 判断文件名在指定目录下解析后是否仍位于该目录之内
	 */
	private boolean isInsideFolder(String strFolder, String strName) {
		try {
			// The folder is made canonical first, so both sides of the comparison have symbolic
			// links and dot segments resolved.
			File fileBase = new File(strFolder).getCanonicalFile();
			String strTarget = new File(fileBase, strName).getCanonicalPath();
			String strBase = fileBase.getPath();
			// The name is accepted only if it resolves to the folder itself or something beneath
			// it. The separator is appended so that a sibling such as "chart2" does not pass as
			// "chart".
			return strTarget.equals(strBase) || strTarget.startsWith(strBase + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 处理从网络上查询到的图合集编号和详细信息
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle aBundle = null;
			String strReturn = "";
			String strValue = "";
			String strImages = "";
			String strChartInfo = "";
			// Messages are skipped entirely when the current thread is interrupted.
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:
					aBundle = msg.getData();
					strReturn = aBundle.getString("Identifier");
					if (strReturn.indexOf("ChartDownload") >= 0) {
						// Removing the prefix leaves only the chart id, for example "42".
						strReturn = strReturn.replace("ChartDownload", "");
						strValue = aBundle.getString("value");
						// The reply is expected to be comma-separated image names directly
						// followed by a JSON array. For example, "a.png,b.png[{...}]" splits at
						// the first '[' into "a.png,b.png" and "[{...}]".
						if (strValue.indexOf('[') < 0) {// 返回内容没有节点信息数组（如错误文字），按下载失败处理
							cancelChartDown(strReturn);
						} else {
							Map<String, Object> itemCur = null;
							for (Map<String, Object> itemMap : itemCurMaps) {
								if (itemMap.get("chart_id").toString().equals(strReturn.trim())) {
									itemCur = itemMap;
									break;
								}
							}
							strImages = strValue.substring(0, strValue.indexOf('['));// 所有需要下载的图片文件名称
							strChartInfo = strValue.substring(strValue.indexOf('['));// 合集所有节点信息
							// 准备保存下载图片
							String strSdCard = Environment.getExternalStorageDirectory().toString();
							String strFilePath = strSdCard + "/" + "genshu/chart/";
							List<String> lstImage = new ArrayList<String>();
							for (String strImageName : strImages.split(",")) {
								// Names that would resolve outside the chart folder are dropped.
								// They are then neither fetched nor counted in NeedDownload.
								if (isInsideFolder(strFilePath, strImageName)) {
									lstImage.add(strImageName);
								}
							}
							String[] arrImage = lstImage.toArray(new String[lstImage.size()]);
							if (itemCur != null) {
								// NeedDownload and CurDownload drive the completion check in the
								// bitmap-saved branch. ChartNodeInfo holds the JSON until
								// saveChartNote parses it.
								itemCur.put("NeedDownload", arrImage.length);// 需要下载的图片总数量
								itemCur.put("CurDownload", 0);
								itemCur.put("ChartNodeInfo", strChartInfo); // 用于保存到数据库中
							}
							cloudListNormalAdapter.notifyDataSetChanged();
							File fileDir = new File(strFilePath);// 创建放置合集图片的目录文件夹（如果不存在的话）
							if (!fileDir.exists() && !fileDir.mkdirs()) {
								Log.v("directory", "Can't create directory to save image.");
							} else {
								for (int intNum = 0; intNum < arrImage.length; intNum++) {// 下载该合集的所有图像文件
									HttpUtils httpImageUtils = new HttpUtils(myHandler);
									// Each image's identifier is "name;chartId", for example
									// "a.png;42", and the saved-bitmap branch splits it at ';' to
									// recover the id.
									httpImageUtils.doStart(HttpUtils.HttpType.htImage, "http://203.0.113.10/genshu/chart/" + arrImage[intNum],
											"", null, arrImage[intNum] + ";" + strReturn, strFilePath
													+ arrImage[intNum]);
								}
							}
						}
					}

					break;
				case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
					CommonUtils.showToast(CloudSearchActivity.this,
							"\u7f51\u7edc\u8bbf\u95ee\u4e0d\u6b63\u786e\uff0c\u8bf7\u786e\u8ba4\u7f51\u7edc\u8fde\u63a5\u3002");
					// The failed request may be the chart request ("ChartDownload42") or an image
					// request ("a.png;42"). The regex removes everything up to the last ';' as
					// well as the prefix, so both yield "42".
					cancelChartDown(msg.getData().getString("Identifier").replaceAll("^.*;|ChartDownload", ""));
					break;
				// Runs once per saved image. It counts the image against its chart and saves the
				// notes once the count reaches the expected total.
				case ConstVarientUtils.HttpUtils_HttpResponse_GetBitmatOK_Save_Msg:
					Bundle bundleBmp = msg.getData();
					String strBitmap = bundleBmp.getString("bitmap");
					if (strBitmap.trim().length() > 0) {
						File f = new File(strBitmap);
						int intNeedDownload = 0;
						int intCurDownload = 0;
						if (f.exists()) {
							String strIdentifier = bundleBmp.getString("Identifier");
							if (strIdentifier.trim().length() > 0) {
								String[] strValues = strIdentifier.split(";");
								// Element 1 is the chart id appended after the ';' when the image
								// request was started.
								strReturn = strValues[1];
								Map<String, Object> itemCur = null;

								for (Map<String, Object> itemMap : itemCurMaps) {
									if (itemMap.get("chart_id").toString()
											.equals(strReturn.trim())) {
										itemCur = itemMap;
										break;
									}
								}
								if (itemCur != null) {
									if (itemCur.get("NeedDownload") != null) {
										intNeedDownload = Integer.valueOf(itemCur.get(
												"NeedDownload").toString());
									}
									if (itemCur.get("CurDownload") != null) {
										intCurDownload = Integer.valueOf(itemCur.get(
												"CurDownload").toString());
									}
									// The counter is kept in the row map, so it persists across
									// the separate messages for each image.
									intCurDownload++;
									itemCur.put("CurDownload", intCurDownload);
									cloudListNormalAdapter.notifyDataSetChanged();
								}
								// Saving happens when all expected images have arrived, or when
								// the user cleared begindown by clicking the row again
								// mid-download. In that second case saveChartNote stores nothing
								// and only removes the row.
								if ((intCurDownload >= intNeedDownload)
										|| (itemCur.get("begindown") != null && !Boolean
												.valueOf(itemCur.get("begindown").toString()))) {
									saveChartNote(strReturn);//该合集的图片已经下载完毕，马上保存该合集信息到本地数据库
								}
							}
						}
					}
					break;
				default:
					break;
				}
			}
		}
	};
	/**
	 * 下载失败时从待下载列表撤下该合集，不保存节点信息，行恢复为可下载
	 */
	private void cancelChartDown(String strCurChartID){
		for (Map<String, Object> itemMap : itemCurMaps) {
			if (itemMap.get("chart_id").toString().equals(strCurChartID.trim())) {
				// Clearing begindown and ChartNodeInfo makes the following saveChartNote store
				// nothing. It only drops the row from itemCurMaps, so the row can be offered for
				// download again.
				itemMap.put("begindown", false);
				itemMap.put("ChartNodeInfo", "");
			}
		}
		saveChartNote(strCurChartID);
		cloudListNormalAdapter.notifyDataSetChanged();
	}
	/**
	 * 将指定编号的图合集详细信息保存到本地数据库中
	 * @param strCurChartID 当前图合集编号
	 */
	private void saveChartNote(String strCurChartID){
		int intIndex=-1;
		Map<String, Object> itemCur = null;
		for (Map<String, Object> itemMap : itemCurMaps) {
			if (itemMap.get("chart_id").toString().equals(strCurChartID.trim())) {
				itemCur = itemMap;
				// The position is recorded so the row can be removed after the loop ends, rather
				// than while iterating over the list.
				intIndex=itemCurMaps.indexOf(itemCur);
				break;
			}
		}
		if (itemCur != null) {
			String strChartInfo = itemCur.get("ChartNodeInfo").toString();
			// Only rows still marked as started are written. Rows cancelled by a second click or
			// by cancelChartDown are just removed from the pending list.
			if (itemCur.get("begindown")!=null && Boolean.valueOf(itemCur.get("begindown").toString())) {//只有用户手动点击了下载，才保存本地数据库
				try {
					if(strChartInfo.trim().length()>0){
						JSONArray jsonAData=new JSONArray(strChartInfo);
						if(jsonAData.length()>0){
							DBHelper noteDBHelper=new DBHelper(CloudSearchActivity.this);
							noteDBHelper.createDataBase();
							for(int intNum=0;intNum<jsonAData.length();intNum++){
								JSONObject jsonObject=jsonAData.getJSONObject(intNum);
								ContentValues cv = new ContentValues();
								cv.put("note_id", jsonObject.getInt("note_id"));
								cv.put("chart_id", jsonObject.getInt("chart_id"));
								cv.put("note_left", jsonObject.getInt("note_left"));
								cv.put("note_top", jsonObject.getInt("note_top"));
								cv.put("note_width", jsonObject.getInt("note_width"));
								cv.put("note_height", jsonObject.getInt("note_height"));
								// The note_desc_file value from the server is stored in the
								// note_desc_html column.
								cv.put("note_desc_html",jsonObject.getString("note_desc_file"));
								noteDBHelper.insert(cv, "note");
							}
							noteDBHelper.close();
						}
					}
				} catch (JSONException e) {
					// A JSON error stops further inserts for this chart, but updateAllAdapter
					// still runs and the row is still removed.
					e.printStackTrace();
				}
			// Runs only for rows still marked as started. Their results no longer need
			// downloading, so the next click opens the detail screen.
			updateAllAdapter(Integer.parseInt(strCurChartID));
			}
			// The row leaves the pending list whenever it was found, so later messages for the
			// same chart no longer find it.
			itemCurMaps.remove(intIndex);
		}
	}
	/**
	 * 更新所有适配器的内容
	 * @param intCurChartID
	 */
	private void updateAllAdapter(int intCurChartID){
		int intChild = 0;
		// Every child list is scanned, and every row with a matching id is updated, not only the
		// first.
		while (intChild < CloudSearchActivity.this.mNormalChild.size()) {
			List<Map<String, Object>> anormalChildList;
			int intItem = 0;
			anormalChildList = CloudSearchActivity.this.mNormalChild
					.get(intChild);
			while (intItem < anormalChildList.size()) {
				Map<String, Object> aChildNode = anormalChildList
						.get(intItem);
				if (aChildNode.get("chart_id").toString()
						.equals(String.valueOf(intCurChartID))) {
					aChildNode.put("chart_needdownload", false);
				}
				intItem++;
			}
			intChild++;
		}
		// The adapter is handed the current lists so the changed flags are redrawn.
		cloudListNormalAdapter.updateListItemAdapter(mNormalGroup, mNormalChild);
	}

	/**
	 * 处理底部菜单栏点击的广播接收器
	 */
	private class BottomBarReceiver extends BroadcastReceiver {
		/**
		 * Any click on the bottom bar closes this search screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 结束当前界面
			CloudSearchActivity.this.finish();
		}
	}
}
