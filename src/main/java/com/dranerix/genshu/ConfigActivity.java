/*
 * Shows a server-rendered configuration list in a WebView and downloads files linked from it into
 * a config folder on external storage. The popup menu's six entries choose the category, posted as
 * zhg_id (position plus one). WebViewInitUtils reports a download request to MyHandler with a url
 * and filename. The handler checks that the name stays inside the folder, then either opens an
 * existing copy or starts a worker thread running DownFile. DownFile streams the file and reports
 * back through handler messages for length, progress, completion and failure; it shares FileLength
 * and DownedFileLength with the handler, which drives the progress dialog and opens the finished
 * file.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.AdviceActionItem;
import com.dranerix.controls.AdviceTitlePopup;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.FileOpenUtils;
import com.dranerix.utils.WebViewInitUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ConfigActivity extends Activity {
	private WebView webViewDetail = null;
	private WebViewInitUtils webViewInitUtils = null;
	private AdviceTitlePopup adviceTitlePopup = null;
	/**
	 * 0-based popup position; starting at 0 makes the first load show category 1.
	 */
	private int intCurItemID = 0;
	
	//	以下为下载
	private MyHandler myHandler = null;
	private ProgressDialog progressDialog = null;	
	/**
	 * Connection and streams are set by DownFile on the worker thread and closed by it at the end
	 * or on an I/O error.
	 */
	private URLConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String strSDCard;
	private String strConfigFilePath;
	/**
	 * Bytes written so far; the worker thread adds to it and the handler reads it to compute the
	 * percentage.
	 */
	private long DownedFileLength = 0;
	private long FileLength;
	private String strUrl;
	private String strFileName;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		this.initTitleView();		
		
		webViewDetail = (WebView)findViewById(R.id.webViewDetail);
		webViewInitUtils = new WebViewInitUtils(this, webViewDetail, false);
		this.initPopWindow();
		this.openUrlInfo();
		
		myHandler = new MyHandler();		
		webViewInitUtils.setHandler(myHandler);		
		//初始化进度条
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在下载文件，请等待......");
		// Horizontal style is needed for setProgress to draw a percentage bar.
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		//以下为下载
		strSDCard = Environment.getExternalStorageDirectory() + "/";
		strConfigFilePath = strSDCard + "genshu/config/";
	}
	//初始化弹出菜单，包含六个配置分类
	private void initPopWindow(){
		//动态创建带图标的popWindow 
		adviceTitlePopup = new AdviceTitlePopup(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		//给popWindow加上Item
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.config_popwindows_item1), R.drawable.right_slide_1));
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.config_popwindows_item2), R.drawable.right_slide_2));
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.config_popwindows_item3), R.drawable.right_slide_3));				
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.config_popwindows_item4), R.drawable.right_slide_4));
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.config_popwindows_item5), R.drawable.right_slide_5));
		adviceTitlePopup.addAction(new AdviceActionItem(this, getString(R.string.config_popwindows_item6), R.drawable.right_slide_6));
		//事件监听
		adviceTitlePopup.setItemOnClickListener(new AdviceTitlePopup.OnItemOnClickListener() {			
			@Override
			public void onItemClick(AdviceActionItem item, int position) {
				// Position runs 0 to 5 over the six items added above.
				intCurItemID = position;
				openUrlInfo();
			}
		});
	}
	//初始化公用标题栏
	private void initTitleView(){
		((TextView)findViewById(R.id.txtTitleView)).setText(getString(R.string.config_activity_title));
		//返回主菜单
		Button btnLeft = (Button)findViewById(R.id.btnTitleLeft);	
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				ConfigActivity.this.finish();
			}
		});
		//右侧按钮
		Button btnRightAdv = (Button)findViewById(R.id.btnTitleRight);
		btnRightAdv.setBackgroundResource(R.drawable.btn_flipper_head_separator);
		btnRightAdv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adviceTitlePopup.show(v);
			}
		});
	}
	//按当前选中的分类加载网络页面
	private void openUrlInfo(){
		List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
		// Position 2, for example, is posted as zhg_id "3".
		lstPostParam.add(new BasicNameValuePair("zhg_id", String.valueOf(intCurItemID + 1)));
		
		webViewInitUtils.checkAndLoadUrl("http://203.0.113.16/genshu/dxpz_list.php", lstPostParam);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bolResult = false;
		// Back first steps through WebView history and closes the screen only from the first page;
		// other keys return false and are left unhandled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webViewDetail.canGoBack()) {
				webViewDetail.goBack();
			} else {
				finish();
			}
			bolResult = true;
		}
		return bolResult;
	}
	//	以下为下载
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			switch (msg.what) {
			case ConstVarientUtils.WebView_NeedDownload_Msg:{
				Bundle data = msg.getData();
				strUrl = data.getString("url");
				strFileName = data.getString("filename");
				// A name whose path resolves outside the config folder is ignored without any
				// message.
				if (!isInConfigFolder(strFileName)){
					break;
				}
				File fileUrl = new File(strConfigFilePath + strFileName);
				// An existing copy is opened straight away, without touching the network.
				if (fileUrl.exists()){
					if (!FileOpenUtils.openFile(ConfigActivity.this, strConfigFilePath + strFileName)){
						CommonUtils.showToastLong(ConfigActivity.this, "无法打开该文件，请安装相应的打开程序!");
					}
				}else{
					// Reset before each download so bytes counted for a previous file don't
					// inflate the new percentage.
					DownedFileLength = 0;
					// Network I/O runs off the main thread; an exception escaping DownFile becomes
					// a failure message for the handler.
					Thread thread = new Thread() {  
	                    public void run() {  
	                        try {   
	                        	DownFile(strUrl, strFileName);
	                        } catch (Exception e) {   
	                        	myHandler.obtainMessage(ConstVarientUtils.Download_OpenFile_Fail1_Msg).sendToTarget();
	                        }
	                    }
	                };  
	                thread.start();  
				}
				break;}
			case ConstVarientUtils.Download_FileLength_Msg: {
				//开始下载文件	
				progressDialog.setMax(100); 
				progressDialog.setProgress(0);
				progressDialog.show();
				break;}
			case ConstVarientUtils.Download_DownloadLength_Msg:  {
				//计算文件下载进度
				int intProgress = (int) ((DownedFileLength * 1f / FileLength) * 100);
				progressDialog.setProgress(intProgress);  
				break;
			}
			case ConstVarientUtils.Download_Complete_Msg:{
				//文件下载结束
				CommonUtils.showToastLong(ConfigActivity.this, "文件下载完毕！");
				progressDialog.cancel();
				progressDialog.dismiss();
				String strFilePath = strConfigFilePath + strFileName;
        		File file=new File(strFilePath);
        		// The file is opened only if it is present at the expected path.
        		if(file.exists()){
        			if (!FileOpenUtils.openFile(ConfigActivity.this, strConfigFilePath + strFileName)){
        				CommonUtils.showToastLong(ConfigActivity.this, "无法打开该文件，请安装相应的打开程序!");
        			}
        		}
				break;
			}
			case ConstVarientUtils.Download_OpenFile_Fail1_Msg:{
				//文件下载失败
				progressDialog.dismiss();
				CommonUtils.showToastLong(ConfigActivity.this, "网络访问不正确，请确认网络连接。");
				break;
			}
			default:
				break;
			}
		}
	}
	//判断文件名对应的路径是否位于配置文件目录内
	private boolean isInConfigFolder(String strName) {
		try {
			// Canonical paths resolve "." and ".." segments and symbolic links; the appended
			// separator stops a sibling such as "config2" matching as a prefix of "config". A name
			// like "../a.doc" resolves outside and returns false, and an empty name resolves to
			// the folder itself, which lacks the trailing separator, so it is rejected too.
			String strBase = new File(strConfigFilePath).getCanonicalPath() + File.separator;
			String strTarget = new File(strConfigFilePath + strName).getCanonicalPath();
			return strTarget.startsWith(strBase);
		} catch (IOException e) {
			// A path that cannot be resolved is treated as outside the folder.
			return false;
		}
	}
	private void DownFile(String strUrl, String strFileName) {
		String strFilePath = strConfigFilePath + strFileName;
		File fileUrl = new File(strFilePath);
		Boolean bolNetworkOK = true;
        try {   
             URL url = new URL(strUrl);   
             connection = url.openConnection();
             if (connection.getReadTimeout() == 5){
            	//读取超时值为5时视为网络不可用
            	 bolNetworkOK = false;
             }
             if (bolNetworkOK){
            	if (fileUrl.exists()){
            		// A local copy is kept only if its size equals the server's content length; it
            		// is then opened and the method returns without streaming or posting messages,
            		// otherwise it is deleted and fetched again.
            		if (connection.getContentLength() == fileUrl.length()){
            			if (!FileOpenUtils.openFile(this, strConfigFilePath + strFileName)){
            				CommonUtils.showToastLong(this, "无法打开该文件，请安装相应的打开程序!");
            			}
            			return ;
            		}else{
            			fileUrl.delete();
            		}
            	}
            	// Any exception from building the URL, opening the connection or getting the
            	// stream sets the flag false, so only the toast below runs.
            	inputStream = connection.getInputStream();
             }
        } catch (Exception e) {   
             bolNetworkOK = false;
             e.printStackTrace();   
        }
        if (!bolNetworkOK){
        	CommonUtils.showToastLong(this, "网络访问不正确，请确认网络连接。");
        }else{
        	// Creates the config folder if it is missing before the file is written.
        	File file1 =new File(strConfigFilePath);
    		if(!file1.exists())
    			file1.mkdir();
    		String savePathString = strConfigFilePath + strFileName;
    		File file=new File(savePathString);
    		if(!file.exists())
    			//创建文件
    			try {
    				file.createNewFile();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		try {
    			// FileOutputStream starts the file empty, so leftovers from an earlier attempt are
    			// overwritten.
    			outputStream=new FileOutputStream(file);
    			// 把数据写入文件   
                byte[] buffer=new byte[4096]; 
                int len = 0;
                // Set before any progress message is posted, because the handler divides by it.
                FileLength = connection.getContentLength();  
                myHandler.obtainMessage(ConstVarientUtils.Download_FileLength_Msg).sendToTarget();
    			// Each chunk of at most 4096 bytes posts one progress message, so a 1 MB file
    			// posts about 256.
    			while((len=inputStream.read(buffer)) != -1){
    				outputStream.write(buffer, 0, len);
    				DownedFileLength += len;
                    myHandler.obtainMessage(ConstVarientUtils.Download_DownloadLength_Msg).sendToTarget();
    			}
    			outputStream.flush();
    			inputStream.close();
    			outputStream.close();
                // Sent only after both streams are closed, so the handler opens a fully written
                // file.
                myHandler.obtainMessage(ConstVarientUtils.Download_Complete_Msg).sendToTarget();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    			// 下载中断：关闭流，删除不完整的文件并关闭进度框
    			try {
    				outputStream.close();
    				inputStream.close();
    			} catch (IOException e1) {
    			}
    			// The partial file is removed; otherwise the next request would find it and open
    			// an incomplete copy.
    			file.delete();
    			myHandler.obtainMessage(ConstVarientUtils.Download_OpenFile_Fail1_Msg).sendToTarget();
    		}
        }
	}
}
