/*
 * Shows two single-row grids of books from a server list and loads each book's cover image.
 * onCreate sizes the grid columns from the screen width, registers a receiver that closes the
 * screen, and posts the list request with MyHandler as the reply target. On success the handler
 * splits the reply into two JSON arrays, caches it in preferences and fills both grids; on failure
 * it refills them from that cache. Each item's cover is read from external storage, or else
 * downloaded, with the reply tagged "100Day<n>" or "NetBug<n>" so the handler can find the list
 * entry, refresh its adapter and save the image as a PNG.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.dranerix.controls.BookStoreItemAdapter;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.HttpUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookStoreActivity extends Activity {

	// 底部广播接收者
	private BottomBarReceiver bottomBarReceiver = null;

	// 主线程消息处理函数
	private MyHandler myHandler = null;
	
	
	// GridView对应的所有变量。
	private ArrayList<HashMap<String, Object>> ls100Day;
	/**
	 * Backs the second grid; each map holds ItemImage, bookname, imgname, imageurl, openurl and
	 * ItemBitmap, and its list position is the number inside the download identifier.
	 */
	private ArrayList<HashMap<String, Object>> lsNetBug;
	private BookStoreItemAdapter adapter100Day;
	private BookStoreItemAdapter adapterNetBug;
	/**
	 * Set in onCreate as the ratio of the column width to a 120 px base, then passed to both
	 * adapters.
	 */
	private float GridView_Item_Scale = 1.0f;
	/**
	 * Static and overwritten on every onCreate; the starting 120 is the base the scale is measured
	 * against.
	 */
	private static int GridView_Column_Width = 120;
	
	// 加载进度条
	private ProgressBar progressBarWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookstore);
		
		// "Opened" is set once the intro panel has been tapped, so the panel is hidden on later
		// visits.
		SharedPreferences bookInfo = getSharedPreferences("BookStore_Info", MODE_PRIVATE);
		boolean blnOpened = bookInfo.getBoolean("Opened", false);
		if (blnOpened){
			findViewById(R.id.viewDeviceInformation).setVisibility(View.GONE);
		}
		findViewById(R.id.viewDeviceInformation).setOnClickListener(deviceInformationClickListener);
		findViewById(R.id.imgDeviceInformation).setOnClickListener(deviceInformationClickListener);
		
		this.ls100Day = new ArrayList<HashMap<String, Object>>();
		this.lsNetBug = new ArrayList<HashMap<String, Object>>();
		
		initImageButton();
		
		// 计算 GridView 的列宽
		DisplayMetrics dm = new DisplayMetrics();
		// Worked example: a 1080 px wide screen gives 270, a scale of 1.1 × 270 / 120 = 2.475, and
		// a column width of (int)(1.1 × 270) = 297.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 设置 GridView 的列宽，取得屏幕宽度的 1／4
		GridView_Column_Width = dm.widthPixels / 4;
		// 计算图片显示的缩放倍数
		GridView_Item_Scale = 1.1f * GridView_Column_Width / 120;
		// 设置 GridView 的列宽
		GridView_Column_Width = (int)(1.1f * GridView_Column_Width);

		// 初始化进度条
		progressBarWebView = (ProgressBar) this.findViewById(R.id.progressBarWebView);
		
		// 底部按钮点击监听
		IntentFilter intentFilter = new IntentFilter();
		// Any broadcast with this exact action reaches BottomBarReceiver, which closes this
		// screen; the receiver is removed again in onDestroy.
		intentFilter.addAction("com.endy.genshu.bottombar.clicked");
		bottomBarReceiver = new BottomBarReceiver();
		registerReceiver(bottomBarReceiver, intentFilter);
		
		// 主线程消息处理函数
		myHandler = new MyHandler();
		
		// 调用服务器同步书籍信息
		CommonUtils.doPostAction(this.myHandler, 
				"http://203.0.113.16/genshu/cjg_list.php", "BookStore", null);
		// The bar stays visible until the handler gets either the OK or the Error message for the
		// request.
		progressBarWebView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 第一次使用应用，显示说明信息
	 */
	private View.OnClickListener deviceInformationClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// commit() writes the flag synchronously, so the panel stays hidden when the screen is
			// opened again.
			findViewById(R.id.viewDeviceInformation).setVisibility(View.GONE);
            SharedPreferences bookInfo = getSharedPreferences("BookStore_Info", MODE_PRIVATE);
            SharedPreferences.Editor editor = bookInfo.edit();
            editor.putBoolean("Opened", true);
            editor.commit();
		}
	};

	// 对ImgaeButton的初始化操作
	private void initImageButton() {
		// 书城的返回功能
		findViewById(R.id.imgBookStoreBack).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the store and returns to the previous activity.
					finish();
				}
			});
	}

	/**
	 * 底部按钮事件响应函数
	 */
	private class BottomBarReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent is not inspected; every matching broadcast just finishes the activity.
			finish();
		}
	}

	/**
	 * 主线程消息处理函数
	 */
	private class MyHandler extends Handler {

		// 接收数据
		@Override
		public void handleMessage(Message msg) {

			// 此处可以更新UI
			if (Thread.currentThread().isInterrupted()) {
				// The handler runs on the main thread, so this checks that thread's interrupt flag
				// before touching any views.
				return;
			}

			switch (msg.what) {

				// 书城图书信息设置成功
				case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:

					Bundle bundle = msg.getData();

					// List replies and image downloads share this handler; the Identifier tells
					// the book-list reply apart from cover replies.
					if (bundle.getString("Identifier") == "BookStore") {
						String strResult = bundle.getString("value");
						if(strResult.trim().length()>0){
							// The reply holds two JSON arrays side by side; "[a][b]" becomes
							// "[a]|||[b]", and the split below uses an escaped regex because "|"
							// is a regex metacharacter.
							strResult = strResult.replace("][", "]|||[");
							
							// Cached under "Book_Info", a different file from the intro flag, so
							// the error branch can rebuild the grids offline.
							SharedPreferences bookInfo = getSharedPreferences("Book_Info", MODE_PRIVATE);
							SharedPreferences.Editor editor = bookInfo.edit();
							editor.putString("BookList", strResult);
							editor.commit();
							
							String[] lsStr = strResult.split("\\|\\|\\|");
							if(lsStr.length>0){
								// The first array always fills the 100-day grid and the second the
								// NetBug grid; any further arrays are ignored.
								setGridView100Day(lsStr[0]);
							}
							if(lsStr.length>1){
								setGridViewNetBug(lsStr[1]);
							}
						}
					}
					// Hidden whatever the Identifier, so an empty reply also ends the loading
					// state.
					progressBarWebView.setVisibility(View.GONE);

					break;

				// 书城图书信息同步失败。
				case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:

					progressBarWebView.setVisibility(View.GONE);
					
					CommonUtils.showToast(BookStoreActivity.this, "网络访问不正确，请确认网络连接。");
					
					// On a failed list request, the last saved reply is split the same way; if
					// nothing was saved, both grids stay empty.
					Bundle b = msg.getData();
					if (b.getString("Identifier") == "BookStore") {
						SharedPreferences bookInfo = getSharedPreferences("Book_Info", MODE_PRIVATE);
						String strBooks = bookInfo.getString("BookList", "");
						if(strBooks.trim().length()>0){
							String[] lsStr = strBooks.split("\\|\\|\\|");
							if(lsStr.length>0){
								setGridView100Day(lsStr[0]);
							}
							if(lsStr.length>1){
								setGridViewNetBug(lsStr[1]);
							}
						}
					}
					
					break;

				// 成功获得图片
				case ConstVarientUtils.HttpUtils_HttpResponse_GetBitmatOK_Msg:
					Bundle bundleBmp = msg.getData();
					// The download reply carries the decoded image; a null bitmap skips both the
					// display update and the save.
					Bitmap bitmap = bundleBmp.getParcelable("bitmap");
					String strBmpPath = "";
					if (bitmap != null) {
						String strIdentifier = bundleBmp.getString("Identifier");
						if(strIdentifier.indexOf("100Day")>=0){
							// For example "100Day3" becomes 3, the list position recorded when the
							// download was requested.
							int intIndex = Integer.valueOf(strIdentifier.replace("100Day", ""));
							if(intIndex>=0){
								ls100Day.get(intIndex).remove("ItemBitmap");
								ls100Day.get(intIndex).put("ItemBitmap", bitmap);
								
								adapter100Day.notifyDataSetChanged();
								
								// imgname doubles as the local file name, so the next
								// checkAndSetImage finds the saved copy instead of downloading.
								strBmpPath = ls100Day.get(intIndex).get("imgname").toString();
							}
						}else if(strIdentifier.indexOf("NetBug")>=0){
							int intIndex = Integer.valueOf(strIdentifier.replace("NetBug", ""));
							if(intIndex>=0){
								lsNetBug.get(intIndex).remove("ItemBitmap");
								lsNetBug.get(intIndex).put("ItemBitmap", bitmap);
								
								adapterNetBug.notifyDataSetChanged();
								
								strBmpPath = lsNetBug.get(intIndex).get("imgname").toString();
							}
						}
						
						// 图片存放路径
						if(strBmpPath.trim().length()>0){
							String strSdCard = Environment.getExternalStorageDirectory().toString();
							String strFilePath = strSdCard + "/" + "genshu/pics/books/";
							File imgFileDir = new File(strFilePath);
							if (!imgFileDir.exists()) {
								if (imgFileDir.mkdirs()) {
								}else{
									Log.v("directory", "Can't create directory to save image.");
									// Breaking here leaves the switch, so the image is shown but
									// not saved.
									break;
								}
							}
							strBmpPath = strFilePath + strBmpPath.trim();
							// A name such as "../x.png" resolves outside the books folder and is
							// not written.
							if (!isInsideFolder(imgFileDir, new File(strBmpPath))) {
								Log.v("directory", "Image name points outside the image directory.");
								break;
							}

							// 保存图片
							try {
								File file = new File(strBmpPath);
								BufferedOutputStream bos = new BufferedOutputStream(
									new FileOutputStream(file));
								// PNG is lossless, so the quality value 80 has no effect on the
								// output.
								bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
								bos.flush();
								bos.close();
							} catch (Exception e) {
								// A failed write is only logged; the bitmap is already shown in
								// the grid.
								e.printStackTrace();
							}
						}
					}
					
					break;

				default:
					break;
			}

		}
	}
	
	/**
	 * 塞100天的数据
	 * @param strJson 100天的数据
	 */
	private void setGridView100Day(String strJson){
		GridView gridView100Day = (GridView) findViewById(R.id.viewBook100Day);
		// 设置条目点击监听
		gridView100Day.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent();
				// pos indexes ls100Day directly, because the adapter is built from this same list
				// in the same order.
				intent.putExtra("openurl", ls100Day.get(pos).get("openurl").toString());
				intent.setClass(BookStoreActivity.this, Book100DayActivity.class);
				startActivity(intent);
			}
		});

		// Applied before the data is parsed, so the width is set even when the array is empty.
		gridView100Day.setColumnWidth(GridView_Column_Width);
		
		try {
			if(strJson.trim().length()>0){
				JSONArray jsonAData = new JSONArray(strJson);
				if(jsonAData.length()>0){
					for(int intNum=0; intNum<jsonAData.length(); intNum++){
						JSONObject jsonObject = jsonAData.getJSONObject(intNum);
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemImage", R.drawable.bookstore_book);
						map.put("bookname", jsonObject.optString("bookname"));
						map.put("imgname", jsonObject.optString("imgname"));
						map.put("imageurl", jsonObject.optString("imageurl"));
						map.put("openurl", jsonObject.optString("openurl"));
						// The bitmap slot starts as null and is filled later, either from the
						// local file or from a download reply.
						map.put("ItemBitmap", null);
						// The map is added first so that size()-1 is this item's index, used both
						// as intPos and in the download identifier.
						ls100Day.add(map);

						// 取本地图片，没有则下载
						checkAndSetImage(jsonObject.optString("imageurl"), 
								jsonObject.optString("imgname"), "100Day" + (ls100Day.size()-1), ls100Day.size()-1);
					}

					// Only ItemImage is bound through the from/to arrays; the scale computed in
					// onCreate is passed along.
					adapter100Day = new BookStoreItemAdapter(this, ls100Day, 
							R.layout.control_bookstore_grid_item,
							new String[] {"ItemImage"}, new int[] { R.id.imgBookInfo }, GridView_Item_Scale);

					// 设置 GridView 的宽度和条目个数
					FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) gridView100Day.getLayoutParams();
					// The grid gets one column per book, so all items sit in one row; for example
					// 5 books × 297 px gives a width of 1485 px, and the old height is kept.
					gridView100Day.setLayoutParams(new FrameLayout.LayoutParams(
						adapter100Day.getCount() * GridView_Column_Width, oldParams.height));
					gridView100Day.setNumColumns(adapter100Day.getCount());
					
					gridView100Day.setAdapter(adapter100Day);
				}
			}
		} catch (JSONException e) {
			// Bad JSON stops the loop; maps added before the error stay in the list, but no
			// adapter is set.
			e.printStackTrace();
		}
	}

	/**
	 * 塞网络大爬虫的数据
	 * @param strJson 网络大爬虫的数据
	 */
	private void setGridViewNetBug(String strJson){
		GridView gridViewNetBug = (GridView) findViewById(R.id.viewBookNetBug);
		// 设置条目点击监听
		gridViewNetBug.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent();
				// The detail screen gets a fixed title plus this item's openurl.
				intent.putExtra("bookname", "网络大爬虫");
				intent.putExtra("openurl", lsNetBug.get(pos).get("openurl").toString());
				intent.setClass(BookStoreActivity.this, BookStoreDetailActivity.class);
				startActivity(intent);
			}
		});

		gridViewNetBug.setColumnWidth(GridView_Column_Width);
		
		try {
			if(strJson.trim().length()>0){
				JSONArray jsonAData = new JSONArray(strJson);
				if(jsonAData.length()>0){
					for(int intNum=0; intNum<jsonAData.length(); intNum++){
						JSONObject jsonObject = jsonAData.getJSONObject(intNum);
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("ItemImage", R.drawable.bookstore_book);
						map.put("bookname", jsonObject.optString("bookname"));
						map.put("imgname", jsonObject.optString("imgname"));
						map.put("imageurl", jsonObject.optString("imageurl"));
						map.put("openurl", jsonObject.optString("openurl"));
						map.put("ItemBitmap", null);
						lsNetBug.add(map);

						// 取本地图片，没有则下载
						checkAndSetImage(jsonObject.optString("imageurl"), 
								jsonObject.optString("imgname"), "NetBug" + (lsNetBug.size()-1), lsNetBug.size()-1);
					}

					// Built only after the loop, so bitmaps found locally are already in the maps.
					adapterNetBug = new BookStoreItemAdapter(this, lsNetBug, 
							R.layout.control_bookstore_grid_item,
							new String[] {"ItemImage"}, new int[] { R.id.imgBookInfo }, GridView_Item_Scale);

					// 设置 GridView 的宽度和条目个数
					FrameLayout.LayoutParams oldParams = (FrameLayout.LayoutParams) gridViewNetBug.getLayoutParams();
					// Same one-row sizing as the 100-day grid: item count × column width.
					gridViewNetBug.setLayoutParams(new FrameLayout.LayoutParams(
						adapterNetBug.getCount() * GridView_Column_Width, oldParams.height));
					gridViewNetBug.setNumColumns(adapterNetBug.getCount());
					
					gridViewNetBug.setAdapter(adapterNetBug);
				}
			}
		} catch (JSONException e) {
			// As with the other grid, a parse error leaves the grid without a new adapter.
			e.printStackTrace();
		}
	}
	
	// 检查并显示图片
	private void checkAndSetImage(String strUrl, String strFileName, 
			String strType, int intPos){
		// 先取本地图片
		String strSdCard = Environment.getExternalStorageDirectory().toString();
		// The same folder the handler saves downloaded covers into.
		String strFilePath = strSdCard + "/" + "genshu/pics/books/";
		String strLocalPath = strFilePath + strFileName;
		File file = new File(strLocalPath);
		// The local copy is used only when it resolves inside the books folder and exists;
		// otherwise the image is downloaded.
		if (isInsideFolder(new File(strFilePath), file) && file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes the full image rather than just its size; decodeFile returns null if the
			// file cannot be decoded.
			options.inJustDecodeBounds = false;
			Bitmap btp = BitmapFactory.decodeFile(strLocalPath, options);

			// Any type that does not contain "100Day" goes to the NetBug list.
			if(strType.indexOf("100Day")>=0){
				ls100Day.get(intPos).remove("ItemBitmap");
				ls100Day.get(intPos).put("ItemBitmap", btp);
			}else{
				lsNetBug.get(intPos).remove("ItemBitmap");
				lsNetBug.get(intPos).put("ItemBitmap", btp);
			}
		}
		else{
			HttpUtils httpImageUtils = new HttpUtils(this.myHandler);
			// The request URL is imageurl followed directly by imgname, and strType returns as the
			// Identifier in the handler's GetBitmatOK case.
			httpImageUtils.doStart(HttpUtils.HttpType.htImage, strUrl + strFileName, "", null, 
					strType, "");
		}
	}

	// 判断文件是否位于指定目录之内
	private static boolean isInsideFolder(File dir, File file) {
		try {
			// The trailing separator stops a sibling such as ".../books2/x" from matching the
			// prefix ".../books".
			String strBase = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the folder.
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in onCreate and runs before super.onDestroy().
		unregisterReceiver(bottomBarReceiver);
		super.onDestroy();
	}

}
