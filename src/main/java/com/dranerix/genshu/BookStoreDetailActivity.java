/*
 * Shows a book's HTML pages in a WebView, and fetches and unpacks the book's zip from a fixed
 * content server when no unpacked copy exists under the external-storage books folder. Both
 * onCreate and the handler's download-request case map the zip name to its .html name. They load
 * that file if it is present, or else start a background thread that runs DownFile. DownFile
 * streams the zip to disk and posts messages to MyHandler, which drives a percentage progress
 * dialog and, on completion, unzips into the html folder and loads the page. The fields strUrl,
 * strFileName, FileLength and DownedFileLength are shared between that thread and the handler.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.WebViewInitUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipException;

public class BookStoreDetailActivity extends Activity {
	private WebView webViewDetail = null;
	private WebViewInitUtils webViewInitUtils;
	/**
	 * strSDCard ends in a slash so folder names can be appended directly; strHtmlFilePath is the
	 * folder of unzipped books and is checked before any download starts.
	 */
	private String strUrl, strFileName, strSDCard, strHtmlFilePath;
	private MyHandler myHandler = null;
	/**
	 * FileLength holds the server's reported content length and DownedFileLength the running byte
	 * count; together they give the progress percentage.
	 */
	private long FileLength, DownedFileLength = 0l;
	private ProgressDialog progressDialog = null;
	/**
	 * These three are assigned inside DownFile on the download thread, and the connection is
	 * queried twice there, once for the cache check and once for the progress length.
	 */
	private URLConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookstoredetail);
		initTitleView();
		//下边tabbar
		new BottomMenuBar(this,-1,-1);
		webViewDetail = (WebView)findViewById(R.id.webViewDetail);
		webViewInitUtils = new WebViewInitUtils(this,webViewDetail,false);
		
		final Intent intent = getIntent();
		myHandler = new MyHandler();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在下载文件，请等待......");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		strSDCard = Environment.getExternalStorageDirectory() + "/";
		strHtmlFilePath = strSDCard + "genshu/books/html/";
		if(intent!=null){
			String strBookName = intent.getStringExtra("bookname");
			String strBookUrl = intent.getStringExtra("openurl");
			TextView txtBookName = (TextView)findViewById(R.id.txtTitleView);
			txtBookName.setText(strBookName);
			webViewInitUtils.setHandler(myHandler);
			// Lowercases before swapping the extension, so "Book1.ZIP" becomes "book1.html", the
			// name the unzipped page is expected to have.
			String strHtmlFile = strBookUrl.toLowerCase().replace(".zip",".html");
			File fileUrl = new File(strHtmlFilePath+strHtmlFile);
			if(fileUrl.exists()){
				webViewInitUtils.loadUrl("file://" + strHtmlFilePath+strHtmlFile);
			}else{
				// Only when no unpacked copy exists is the zip fetched, from the content server
				// base plus the intent's name, and saved under that same name.
				strUrl ="http://203.0.113.16/genshu/cjg/content/"+strBookUrl;
				strFileName =strBookUrl;
				// Reset before each new download because DownFile adds every chunk to this value.
				DownedFileLength = 0l;
				final Thread downFileThread = new Thread() {
					@Override
					public void run() {
						try {
							// Exceptions are swallowed here; failures inside DownFile report
							// through toasts or handler messages instead.
							DownFile(strUrl, strFileName);
						} catch (Exception e) {
						}
					}
				};
				downFileThread.start();
			}
		}
    }
	
	/**
	 * Created in onCreate, so it is bound to the main thread's looper, and the download thread
	 * reaches the dialog and WebView only through its messages.
	 */
	private class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {// 判断当前线程是否被请求中断了
				switch (msg.what) {
				case ConstVarientUtils.WebView_NeedDownload_Msg: // download request from the web view
					Bundle bData = msg.getData();
					strUrl = bData.getString("url");
					strUrl = strUrl.replace("download://", "http://203.0.113.16/genshu/cjg/content/");
					strFileName = bData.getString("filename");
					String strHtmlFile = strFileName.toLowerCase().replace(".zip",".html");
					File fileUrl = new File(strHtmlFilePath+strHtmlFile);
					if(fileUrl.exists()){
						webViewInitUtils.loadUrl("file://" + strHtmlFilePath+strHtmlFile);
					}else{
						DownedFileLength = 0l;
						final Thread downFileThread = new Thread() {
							@Override
							public void run() {
								try {
									DownFile(strUrl, strFileName);
								} catch (Exception e) {
								}
							}
						};
						downFileThread.start();
					}
					
					break;
				case ConstVarientUtils.Download_FileLength_Msg: // download started
					// Sent once before the first read; the dialog works in percent, so its maximum
					// is 100 rather than the byte length.
					progressDialog.setMax(100);
					progressDialog.setProgress(0);
					progressDialog.show();
					break;
				case ConstVarientUtils.Download_DownloadLength_Msg: // download progress
					// Example: 2048 of 8192 bytes gives 2048 / 8192 * 100 = 25.
					int intProgress = (int) (DownedFileLength * 1.0f / FileLength * 100.0f);
					progressDialog.setProgress(intProgress);
					break;
				case ConstVarientUtils.Download_Complete_Msg: // download complete
					CommonUtils.showToastLong(BookStoreDetailActivity.this, "文件下载完毕！");
					progressDialog.cancel();
					progressDialog.dismiss();
					// The zip is located through strFileName, so that field must still name the
					// download that just finished.
					String strFilePath = strSDCard + "genshu/books/" + strFileName;
					File file = new File(strFilePath);
					if (file.exists()) {
						Boolean bolOpenResult = false;
						try {
							bolOpenResult = CommonUtils.unZipFile(file, strSDCard + "genshu/books/html/");
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Stays false when unzipping throws, so an exception ends in the same
						// error toast as a false result.
						if (bolOpenResult) {
							webViewInitUtils.loadUrl("file://" + strHtmlFilePath+strFileName.toLowerCase().replace(".zip",".html"));
						} else {
							CommonUtils.showToastLong(BookStoreDetailActivity.this, "无法打开该文件，请安装相应的打开程序!");
						}
					}
					break;
				case ConstVarientUtils.Download_OpenFile_Fail1_Msg: // open error
					CommonUtils.showToastLong(BookStoreDetailActivity.this, "无法打开该文件，请安装相应的打开程序!");
					break;
				}
			}
		}
	}
	
	private void initTitleView() {
		Button btnLeft = (Button) findViewById(R.id.btnTitleLeft);
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btnTitleRight).setBackgroundResource(R.drawable.title_flipper_head_clean);
		findViewById(R.id.viewRightLine).setVisibility(View.GONE);
	}

	//实现监听系统返回键的方法
	public boolean onKeyDown(int keyCode ,KeyEvent event){
		boolean bolProcessed = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			if (webViewDetail.canGoBack()) {
				webViewDetail.goBack();
			} else
				finish();
			bolProcessed = true;
			break;
		default:
			bolProcessed = false;
			break;
		}
		
		return bolProcessed;
	}
	
	/**
	 * Compares canonical paths so that "..", "." and links are resolved first; for example, a
	 * filename of "../a.zip" resolves outside the books folder and yields false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling such as "books2" from matching the "books"
			// prefix.
			String strBase = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(strBase);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Runs on the background thread. It reuses a complete zip already on disk and otherwise
	 * streams the file in 4 KB chunks, posting length, progress and completion messages to
	 * myHandler in that order.
	 */
	private void DownFile(final String fileurl, final String filename) {
		String strFilePath = Environment.getExternalStorageDirectory() + "/" + "genshu/books/" + filename;
		File fileUrl = new File(strFilePath);
		// Names that resolve outside the books folder end the download before any connection is
		// made.
		if (!isInsideFolder(new File(strSDCard + "genshu/books/"), fileUrl)) {
			return;
		}
		
		Boolean bolNetworkOK = true;
		URL url;
		try {
			url = new URL(fileurl);
			connection = url.openConnection();
			int timeOut = connection.getReadTimeout();
			// A read timeout of exactly 5 is treated as no network; any other value lets the
			// download proceed.
			if (timeOut == 5)
				bolNetworkOK = false;
			if (bolNetworkOK) {
				if (fileUrl.exists()) {
					
					// An existing zip whose size equals the server's content length is unzipped
					// and shown without downloading again.
					if (connection.getContentLength() == fileUrl.length()) {
						boolean bolOpenResult = false;
						try {
							bolOpenResult = CommonUtils.unZipFile(fileUrl, strSDCard + "genshu/books/html/");
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (bolOpenResult) {
							webViewInitUtils.loadUrl("file://" + strHtmlFilePath+filename.toLowerCase().replace(".zip",".html"));
						} else {
							// open error
							myHandler.obtainMessage(ConstVarientUtils.Download_OpenFile_Fail1_Msg).sendToTarget();
						}
						return;
					} else {
						// A size mismatch means the local zip is stale or partial, so it is
						// removed and downloaded again.
						fileUrl.delete();
					}
				}
				// The input stream is opened only after the cache check, so a reused zip never
				// reads the body.
				inputStream = connection.getInputStream();
			}
		} catch (Exception e) {
			bolNetworkOK = false;
			e.printStackTrace();
		}
		if (!bolNetworkOK) {
			CommonUtils.showToastLong(BookStoreDetailActivity.this, "网络访问不正确，请确认网络连接。");
		} else {
			String savePAth = strSDCard + "genshu/books/";
			File filePath = new File(savePAth);
			// Creates the whole books path on first use so that the FileOutputStream below can
			// open the file.
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			String savePathString = savePAth + filename;
			File file = new File(savePathString);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				outputStream = new FileOutputStream(file);
				byte buffer[] = new byte[1024 * 4];
				int size = 0;
				// Read again here because the progress percentage divides by this value.
				FileLength = connection.getContentLength();
				myHandler.obtainMessage(ConstVarientUtils.Download_FileLength_Msg).sendToTarget();

				while ((size = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, size);
					DownedFileLength += size;
					// One message per chunk; the handler recomputes the percentage from the shared
					// counters.
					myHandler.obtainMessage(ConstVarientUtils.Download_DownloadLength_Msg).sendToTarget();
				}

				outputStream.flush();
				inputStream.close();
				outputStream.close();
				// Sent only after both streams are closed, so the handler unzips a complete file.
				myHandler.obtainMessage(ConstVarientUtils.Download_Complete_Msg).sendToTarget();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				progressDialog.dismiss();
				CommonUtils.showToastLong(BookStoreDetailActivity.this, "网络访问不正确，请确认网络连接。");
			}
		}
	}
}
