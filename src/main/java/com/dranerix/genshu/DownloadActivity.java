/*
 * Downloads the file named by the starting intent's "url" and "filename" extras into a genshu
 * folder on external storage, shows its progress, then imports chart notes from it. onCreate
 * prepares a progress dialog and starts a worker thread running DownFile, which reports begin,
 * progress, completion or I/O failure as messages to MyHandler. On completion the handler unzips
 * the file into genshu/chart/, passes the matching .txt through readAndSaveNodes and saveNodesToDB
 * into the note table, and finishes with RESULT_OK. DownedFileLength and FileLength are written by
 * the worker and read by the handler.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActivity extends Activity {

	private String strSDCard = null;
	private String strUrl = null;
	private String strFileName = null;
	private URLConnection connection;
	private OutputStream outputStream;
	private InputStream inputStream;
	/**
	 * Size reported by the server; getContentLength gives -1 when it is unknown, and the handler
	 * then shows no progress.
	 */
	private long FileLength;
	
	private MyHandler myHandler = null;
	/**
	 * Bytes written so far; downloadItem resets it to 0 before each run, and the handler reads it
	 * to compute the percentage.
	 */
	private long DownedFileLength = 0;
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		myHandler = new MyHandler();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在下载文件，请等待......");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by the user; it closes when the download completes or fails.
        progressDialog.setCancelable(false);

		// 获取存储卡的目录
        strSDCard = Environment.getExternalStorageDirectory() + "/";

		Intent intent = getIntent();
		if (intent != null) {
			strUrl = intent.getStringExtra("url");
			strFileName = intent.getStringExtra("filename");

			// The network work runs on a worker thread, so onCreate returns at once and results
			// arrive through myHandler.
			downloadItem();
		} else {
			finish();
		}
	}

	/**
	 * 下载数据文件
	 */
	private void downloadItem() {
		//清空下载原始数据
		DownedFileLength = 0;
		
		//下载数据文件
        Thread thread = new Thread() {
            public void run() {
                try {
                	// Any exception that escapes DownFile is caught here, so the handler gets no
                	// message for it.
                	DownFile(strUrl, strFileName);
                } catch (Exception e) {
                }
            }
        };
        thread.start();
	}

	/**
	 * 下载网络文件到特定文件夹中
	 * @param urlString：网络地址
	 * @param filename：下载后的文件名称
	 */
	private void DownFile(final String urlString, final String filename) {
		String fn = Environment.getExternalStorageDirectory() + "/genshu/" + filename;
		File fileUrl = new File(fn);
		// A filename that resolves outside genshu, such as "../x.zip", makes DownFile return
		// before connecting and without sending any message.
		if (!isInsideFolder(new File(Environment.getExternalStorageDirectory() + "/genshu/"), fileUrl)) {
			return;
		}
		
		Boolean bolNetworkOK = true;
		// 处理网络异常，判断是否处理处理网络连接异常标示
		try {
			URL url = new URL(urlString);
			connection = url.openConnection();
			// A read timeout equal to 5 is treated as a network failure.
			if (connection.getReadTimeout() == 5) {
				bolNetworkOK = false;
			}
			if (bolNetworkOK) {
				// Any earlier copy of the file is deleted only once the connection has been
				// opened.
				if (fileUrl.exists()) {
					fileUrl.delete();
				}
				// 获得文件的输入流
				inputStream = connection.getInputStream();
			}
		} catch (Exception e) {
			bolNetworkOK = false;
			e.printStackTrace();
		}

		// On a network failure only a toast is shown; no handler message is sent, so the progress
		// dialog never opens.
		if (!bolNetworkOK) {
			//通知网络异常处理
			CommonUtils.showToastLong(DownloadActivity.this, "网络访问不正确，请确认网络连接。");
		} else {
			// Same path as fn, because strSDCard is the external storage directory plus "/"; mkdir
			// creates only this last folder level.
			String SavePAth = strSDCard + "genshu/";
			File file1 = new File(SavePAth);
			if (!file1.exists()) {
				file1.mkdir();
			}

			// 判断文件是否存在
			String savePathString = SavePAth + filename;
			File file = new File(savePathString);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// msg only carries the what code; each send below obtains a fresh Message from the
			// handler.
			Message msg = new Message();

			try {
				// 获得写文件的输出流
				outputStream = new FileOutputStream(file);

				byte[] buffer = new byte[4 * 1024];
				int len;

				// 获得文件要文件的大小
				FileLength = connection.getContentLength();

				//开始进行下载显示
				msg.what = MyHandler.SHOW_DOWNLOAD_BEGIN;
				myHandler.obtainMessage(msg.what).sendToTarget();
				
				// 循环读取流, 直到结束
				while ((len = inputStream.read(buffer)) != -1) {
					// 将Buffer中的数据写到outputStream对象中
					outputStream.write(buffer, 0, len);

					// 下载原始数据累加
					DownedFileLength += len;

					//已经下载原始数据
					msg.what = MyHandler.SHOW_DOWNLOADINGFILE;
					// One message per read of up to 4096 bytes; the handler reads the shared
					// counter when it handles the message, not a value carried in it.
					myHandler.obtainMessage(msg.what).sendToTarget();
				}
				// 清空缓存,关闭流
				outputStream.flush();
				inputStream.close();
				outputStream.close();

				// 下载完成
				msg.what = MyHandler.SHOW_DOWNLOAD_COMPLETE;
				// Sent only after both streams are closed, so the handler unzips a complete file.
				myHandler.obtainMessage(msg.what).sendToTarget();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Both failure types send SHOW_NETWORK_ERROR, which closes the dialog and finishes
				// the activity without RESULT_OK.
				myHandler.obtainMessage(MyHandler.SHOW_NETWORK_ERROR).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				myHandler.obtainMessage(MyHandler.SHOW_NETWORK_ERROR).sendToTarget();
			}
		}
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links; the appended separator
	 * keeps a sibling such as genshu2/x from matching genshu, and the folder itself is not counted
	 * as inside it. An IOException gives false.
	 */
	private static boolean isInsideFolder(File folder, File target) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 读取指定结构的文件内容，然后保存到数据库中
	 */
	private void readAndSaveNodes() {
		if (strFileName.trim().length() <= 0) return;
		
		//拼接文件名称
		String strTxtFile = strFileName.replace(".zip", ".txt");
		// Every ".zip" in the name becomes ".txt", so "a.zip" is read from genshu/chart/a.txt,
		// where the handler unzipped the archive.
		strTxtFile = strSDCard + "genshu/chart/" + strTxtFile;
		File file = new File(strTxtFile);
		if (!file.exists()) return;
		
		try {
			//指定读取文件时以UTF-8的格式读取
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String strLine = null;
			String str = "";
			String strTmp;

			// Lines are joined with no separator, so a record that spans several lines is rebuilt
			// as one string.
			while ((strLine = br.readLine()) != null) {
				str += strLine;
			}
			br.close();
			
			// Records are separated by the five-character "$$$$$" marker. "[a]$$$$$[b]" saves
			// "[a]" here, and then the call after the loop saves the remaining "[b]".
			while (str.indexOf("$$$$$") >= 0) {
				strTmp = str.substring(0, str.indexOf("$$$$$"));
				this.saveNodesToDB(strTmp);
				str = str.substring(str.indexOf("$$$$$") + 5);
			}
			this.saveNodesToDB(str);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each segment must be a JSON array of note objects; blank input or an empty array returns
	 * before a DBHelper is opened.
	 */
	private void saveNodesToDB(String strChartInfo) {
		DBHelper dbHelper = null;
		try {
			if (strChartInfo.trim().length() <= 0) return;
			
			//将字符串转换为JSONArray对象，只有一节实体数据
			JSONArray jsonAData = new JSONArray(strChartInfo);
			if (jsonAData.length() <= 0) return;
			
			//保存节点信息到数据库中
			dbHelper = new DBHelper(this);
			dbHelper.createDataBase();
			for (int intNum = 0; intNum < jsonAData.length(); intNum++) {
				// Deleting the row with the same note_id and chart_id first makes a re-import
				// replace a note instead of adding a duplicate.
				JSONObject jsonObject = jsonAData.getJSONObject(intNum);

				//先删除这个记录
				dbHelper.delete(
						"note",
						"note_id=? and chart_id=?", 
						new String[] { jsonObject.getString("note_id"), jsonObject.getString("chart_id") });
				
				ContentValues cv = new ContentValues();

				cv.put("note_id", jsonObject.getInt("note_id"));
				cv.put("chart_id", jsonObject.getInt("chart_id"));
				cv.put("note_left", jsonObject.getInt("note_left"));
				cv.put("note_top", jsonObject.getInt("note_top"));
				cv.put("note_width", jsonObject.getInt("note_width"));
				cv.put("note_height", jsonObject.getInt("note_height"));
				// The JSON field note_desc_file is stored in the note_desc_html column.
				cv.put("note_desc_html", jsonObject.getString("note_desc_file"));

				dbHelper.insert(cv, "note");
			}
			
			dbHelper.close();
		} catch (JSONException e) {
			// A malformed object stops the loop, and notes inserted before it stay in the table.
			e.printStackTrace();
			if (dbHelper != null) dbHelper.close();
		}
	}

	/**
	 * Handler处理异步下载请示
	 */
	private class MyHandler extends Handler {
		/**
		 * Message codes come from ConstVarientUtils; they must be distinct to serve as case labels
		 * in the switch below.
		 */
		private static final int SHOW_DOWNLOADINGFILE = ConstVarientUtils.Download_DownloadLength_Msg;		//下载进度更新
		private static final int SHOW_DOWNLOAD_BEGIN = ConstVarientUtils.Download_FileLength_Msg;		//开始下载文件
		private static final int SHOW_DOWNLOAD_COMPLETE = ConstVarientUtils.Download_Complete_Msg; 	//下载文件完成
		
		private static final int SHOW_NETWORK_ERROR = ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg; 			//网络访问异常
		
		private AlertDialog alertDialog;

		/**
		 * Created in onCreate, so the default Handler constructor binds it to the main thread's
		 * looper, and handleMessage runs there.
		 */
		public MyHandler() {
		}

		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case SHOW_NETWORK_ERROR:
					//通知网络异常处理
					CommonUtils.showToast(DownloadActivity.this, "网络访问不正确，请确认网络连接。");
					// A download broken off midway closes the dialog and returns without RESULT_OK.
					progressDialog.dismiss();
					DownloadActivity.this.finish();
					break;
				case SHOW_DOWNLOADINGFILE:
					// Example: 2048 of 8192 bytes gives 0.25 * 100 = 25. The division runs even
					// when FileLength is -1 or 0, but the result is applied only when the length
					// is positive.
					int intProgress = (int) (((float) DownedFileLength / FileLength) * 100f);
					if (FileLength > 0) progressDialog.setProgress(intProgress);
					break;
				case SHOW_DOWNLOAD_BEGIN:
					//开始下载数据文件，显示下载进度条
					progressDialog.setMax(100);
					progressDialog.setProgress(0);
					progressDialog.show();
					break;
				case SHOW_DOWNLOAD_COMPLETE:
					//若下载服务器文件为zip压缩包，则进行解压缩，并读取节点内容保存至数据库中
					String strFilePath = strSDCard + "genshu/" + strFileName;
					File file = new File(strFilePath);
					if (file.exists()) {
						try {
							// Unzip and import failures are only logged; the toast and RESULT_OK
							// below follow either way.
							boolean bolSuccess = CommonUtils.unZipFile(file, strSDCard + "genshu/chart/");
							if (bolSuccess) {
								//若文件解压缩成功，则读取节点数据入库
								readAndSaveNodes();
							}
						} catch (ZipException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					
					//通知下载完成，然后关闭窗体返回
					CommonUtils.showToastLong(DownloadActivity.this, "文件下载完毕！");
					progressDialog.cancel();
					progressDialog.dismiss();
					
					Intent intent = new Intent();
					// RESULT_OK, with an empty intent, is set only on this completion path.
					DownloadActivity.this.setResult(RESULT_OK, intent);
					DownloadActivity.this.finish();
					break;
				}
			}
		}
	}

}
