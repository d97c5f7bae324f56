/*
 * Shows a screen of up to eight book covers whose list is fetched from a URL passed in the
 * starting intent. onCreate starts a POST whose reply reaches MyHandler; a successful reply is
 * cached in shared preferences, and a failed one falls back to that cache. setGridView100Day fills
 * ls100Day and, for each entry, checkAndSetImage either loads a cover saved on external storage or
 * downloads it. Downloaded covers come back to MyHandler tagged with their list position, where
 * they are scaled, shown and saved. Tapping a cover opens BookStoreDetailActivity with that
 * entry's openurl, and a bottom-bar broadcast closes the screen.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;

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

public class Book100DayActivity extends Activity {
	private BottomBarReceiver bottomBarReceiver = null;
	
	/**
	 * Replaced in onCreate by one third of the screen width in pixels.
	 */
	private static int GridView_Column_Width = 120;
	/**
	 * Receives both the book-list reply and every cover download, so it must exist before
	 * setGridView100Day can run.
	 */
	private MyHandler myHandler = null;
	private ProgressBar progressBarWebView;
	/**
	 * One map per parsed book, in reply order; a book's index here is also its offset from
	 * R.id.img1.
	 */
	private ArrayList<HashMap<String, Object>> ls100Day;
	/**
	 * Factor applied to every cover; 1 means covers are drawn at their decoded size.
	 */
	private float GridView_Item_Scale = 1;
	private float mDensity = 1.0f; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book100day);
		
		initImageButton();
		String strOpenUrl = "";
		Intent intent = getIntent();
		if(intent != null){
			strOpenUrl = intent.getStringExtra("openurl");
		}
		
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		
		mDensity = dm.density;
		
		GridView_Column_Width = (dm.widthPixels)/3;
		
		// Scales a 120-pixel cover to 90% of a column; for example a 1080-pixel-wide screen gives
		// 360 * 0.9 / 120 = 2.7.
		GridView_Item_Scale = GridView_Column_Width*0.9f/120;
		
		ls100Day = new ArrayList<HashMap<String, Object>>(); 
		
		progressBarWebView = (ProgressBar) findViewById(R.id.progressBarWebView);

		initBooks();

		// The receiver is registered before the openurl check, so the early finish below still
		// reaches onDestroy with a registered receiver to unregister.
		IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction("com.endy.genshu.bottombar.clicked");  
        bottomBarReceiver = new BottomBarReceiver();  
        registerReceiver(bottomBarReceiver, intentFilter);  
        
		if(strOpenUrl == null || strOpenUrl.trim().length() == 0){
			CommonUtils.showToast(this, "未找到相关资料！");
			finish();
			return;
		}
		
        // Created only after the check, because no request is made without a URL.
        myHandler = new MyHandler(); 
        
		CommonUtils.doPostAction(myHandler, strOpenUrl, "Book100Day", null);
		
		progressBarWebView.setVisibility(View.VISIBLE);
	}

	private void initImageButton() {
		findViewById(R.id.imgBookStoreBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Relies on the eight cover views having consecutive ids starting at R.id.img1.
	 */
	private void initBooks(){
		for(int intPos = 0;intPos <8;intPos++){
			findViewById(R.id.img1 + intPos).setOnClickListener(onBookClickListener);
		}
	}
	
	private OnClickListener onBookClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Derives the list index from the id offset; taps before the list holds that many
            // books do nothing.
            int intIndex = v.getId() - R.id.img1;
            if(ls100Day.size()>intIndex){
	            Intent intent = new Intent();
	             //传递参数    
	            intent.putExtra("bookname", "百日维新"); 
	            intent.putExtra("openurl", ls100Day.get(intIndex).get("openurl").toString());
				intent.setClass(Book100DayActivity.this, BookStoreDetailActivity.class); 
			 	startActivity(intent);
            }
        }
    };
    
    private Bitmap decodeResource(Resources resources, int id) {
	    TypedValue value = new TypedValue();
	    resources.openRawResource(id, value);
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inTargetDensity = value.density;
	    return BitmapFactory.decodeResource(resources, id, opts);
	}
    
    /**
     * Compares canonical paths, so a name such as "../x.png" that resolves outside the folder
     * gives false. The appended separator keeps a sibling folder whose name only starts with the
     * same text from counting as inside. Any I/O error also gives false.
     */
    private static boolean isInsideFolder(File folder, File file) {
    	try {
    		String strBase = folder.getCanonicalPath() + File.separator;
    		return file.getCanonicalPath().startsWith(strBase);
    	} catch (IOException e) {
    		return false;
    	}
    }
    
@Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(bottomBarReceiver);
        super.onDestroy();
    }

    /**
     * An empty string or empty array adds nothing. A JSONException stops parsing, but entries
     * added before the bad one stay in the list. Missing keys become empty strings through
     * optString.
     */
    private void setGridView100Day(String strJson){
    	try {
    		if(strJson.trim().length()>0){
	    		JSONArray jsonAData = new JSONArray(strJson);
	    		if(jsonAData.length()>0){
	    			for(int intNum = 0 ;intNum<jsonAData.length();intNum++){
	    				JSONObject jsonObject = jsonAData.getJSONObject(intNum); 
	    				HashMap<String, Object> map = new HashMap<String, Object>(); 
	    				map.put("ItemImage", R.drawable.bookstore_book);
	    				map.put("bookname", jsonObject.optString("bookname"));
						map.put("imgname", jsonObject.optString("imgname"));
						map.put("imageurl", jsonObject.optString("imageurl"));
						map.put("openurl", jsonObject.optString("openurl"));
						
						// Placeholder; the bitmap is set on the view directly and never stored in
						// the map.
						map.put("ItemBitmap", null);
						
						ls100Day.add(map);
						
						// Passes the index just added, so the cover lands on the matching view and
						// download.
						checkAndSetImage(jsonObject.optString("imageurl"),jsonObject.optString("imgname"),ls100Day.size()-1);
	    			}
	    		}
    		}
		} catch (JSONException e) {
			e.printStackTrace();
		} 
    }
    
    /**
     * Builds the local path from the folder and the entry's imgname. A file that exists inside the
     * folder is decoded and scaled at once. Otherwise the cover is downloaded from strUrl +
     * strFileName, with the position as the request identifier.
     */
    private void checkAndSetImage(String strUrl,String strFileName,int intPos){
    	String strSdCard = Environment.getExternalStorageDirectory().toString();
    	String strFilePath = strSdCard + "/" + "genshu/pics/books/";
    	
    	String strLocalPath = strFilePath + strFileName;
    	File file = new File(strLocalPath);
    	if(isInsideFolder(new File(strFilePath), file) && file.exists()){
    		BitmapFactory.Options options = new BitmapFactory.Options();   
    		options.inJustDecodeBounds = false; 
    		Bitmap btp = BitmapFactory.decodeFile(strLocalPath,options);
    		if(GridView_Item_Scale!=1){
    			int bmpWidth = btp.getWidth();
    			int bmpHeight = btp.getHeight();
    			Matrix matrix = new Matrix();
    			Log.i("endy","GridView_Item_Scale----"+GridView_Item_Scale);
    			matrix.postScale(GridView_Item_Scale, GridView_Item_Scale);
    			
    			btp = Bitmap.createBitmap(btp, 0, 0, bmpWidth, bmpHeight, matrix,true);
    		}
    		
    		((ImageView) findViewById(R.id.img1+intPos)).setImageBitmap(btp); 
    	}else{
    		HttpUtils httpImageUtils = new HttpUtils(myHandler);
			// The position string comes back as the message's Identifier, letting the handler find
			// the view and the list entry.
			httpImageUtils.doStart(HttpUtils.HttpType.htImage,strUrl+strFileName,"",null,String.valueOf(intPos),"");
    	}
    }
    
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				Bitmap bmp;
				switch (msg.what) {
				case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:
					Bundle bundle = msg.getData();
					String strIdentifier = bundle.getString("Identifier");

					// Only the book-list request carries this identifier; for any other
					// identifier, only the progress bar is hidden.
					if ("Book100Day".equals(strIdentifier)) {
						String strResult = bundle.getString("value");
						if(strResult.trim().length()>0){
							SharedPreferences bookInfo = Book100DayActivity.this.getSharedPreferences("Book100_Info", MODE_PRIVATE); 
						 	SharedPreferences.Editor editor = bookInfo.edit(); 
						 	// The latest non-empty list is kept so the error branch can show it
						 	// when offline.
						 	editor.putString("BookList", strResult);
						 	editor.commit();
						 	 
							setGridView100Day(strResult);
						}
					} 
					 
					progressBarWebView.setVisibility(View.GONE);
					
					break;
				case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
					progressBarWebView.setVisibility(View.GONE);
					CommonUtils.showToast(Book100DayActivity.this, "网络访问不正确，请确认网络连接。");
					// Falls back to the cached list only when the failed request was the book
					// list, not a cover.
					if ("Book100Day".equals(msg.getData().getString("Identifier"))) {
						SharedPreferences bookInfo = getSharedPreferences("Book100_Info", MODE_PRIVATE); 
						String strBooks = bookInfo.getString("BookList", ""); 
						if(strBooks.trim().length()>0){
							setGridView100Day(strBooks.trim());
						}
					}
					break;

				case ConstVarientUtils.HttpUtils_HttpResponse_GetBitmatOK_Msg:
					// Starting at -1 with an empty path means the save step below is skipped
					// unless a valid index was read.
					int intIndex = -1;
					String strBmpPath = "";
					Bundle bundleBmp = msg.getData();
					bmp = bundleBmp.getParcelable("bitmap");
					 
					if (bmp != null) {
						String strId = bundleBmp.getString("Identifier");
						if (strId.trim().length() >= 0) {
							intIndex = Integer.valueOf(strId);
							if (intIndex >= 0) {
								Bitmap btp = null;
								// When the scale is 1, btp stays null and the original bitmap is
								// shown instead.
								if(GridView_Item_Scale!=1){
									int bmpWidth = bmp.getWidth();
					    			int bmpHeight = bmp.getHeight();
					    			Log.i("endy","GridView_Item_Scale===="+GridView_Item_Scale);
					    			Matrix matrix = new Matrix();
					    			matrix.postScale(GridView_Item_Scale, GridView_Item_Scale);
					    			
					    			btp = Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix,true);
					    		}
								
								if(btp != null)
								((ImageView) findViewById(R.id.img1+intIndex)).setImageBitmap(btp);
					    		else 
					    	    ((ImageView) findViewById(R.id.img1+intIndex)).setImageBitmap(bmp);
					    			
								// The entry's imgname becomes the file name, matching what
								// checkAndSetImage looks for next time.
								strBmpPath = ls100Day.get(intIndex).get("imgname").toString();
							}
						}

						//将下载的图存储
						if (strBmpPath.trim().length() > 0) {
							String strSdCard = Environment.getExternalStorageDirectory().toString();
							String strFilePath = strSdCard + "/" + "genshu/pics/books/";

							File imgFileDir = new File(strFilePath);
							// If the folder is missing and cannot be created, the cover is shown
							// but not saved.
							if (!imgFileDir.exists() && !imgFileDir.mkdirs()) {
								Log.v("directory", "Can't create directory to save image.");
							}else {
								  strBmpPath = strFilePath + strBmpPath.trim();
					
								  try {
									File file = new File(strBmpPath);
									// Writes only when the resolved path stays inside the covers
									// folder, so an imgname that resolves elsewhere is not
									// written. The unscaled download is the bitmap that gets
									// saved.
									if (isInsideFolder(imgFileDir, file)) {
										BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
										bmp.compress(Bitmap.CompressFormat.PNG, 80, bos); 
										bos.flush(); 
										bos.close();
									}
								} catch (Exception e) {
									  e.printStackTrace();
								}
							}
						}
					}

					break;
					
				}

			}
		}

	}
	
	/**
	 * Any broadcast with the bottom-bar action closes this screen.
	 */
	private class BottomBarReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
