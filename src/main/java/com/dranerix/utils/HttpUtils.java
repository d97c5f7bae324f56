/*
 * Runs one HTTP request on its own thread and reports the outcome to a Handler. doStart stores the
 * request type, URL, parameters, identifier and save path, then starts the thread. run picks GET,
 * POST or an image download from those fields. It sends one Message whose Bundle carries
 * "Identifier" plus the result under "value" or "bitmap". A Thread starts only once, so each
 * instance serves a single request, and any status other than 200 gives an empty string.
 */
package com.dranerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpUtils extends Thread{

	/**
	 * Timeouts in milliseconds: 20 s to connect and 21 s of read inactivity. The image methods
	 * apply only the connect timeout.
	 */
	private static final int intHttpConnectTime=20000;
	private static final int intHttpSoTime=21000;

	
	
	/**
	 * Receives the result Message; it must be non-null or the send in run's finally block fails.
	 */
	Handler handle=null;
	String strURL="";
	String strParam="";
	String strIdentifier="";
	String strAppend="";
	List<NameValuePair> lstPostParam=null;
	
	HttpType httpType = HttpType.htGet;	

	public enum HttpType {
		htGet,
		htPost,
		htImage
	};

	public HttpUtils(Handler handle){
		this.handle=handle;
	}
	
	@Override
	public void run() //覆盖Thread的run方法，实现该线程要执行的功能
	{ 
		// what starts as the OK code and is overwritten by an image code or, on a caught
		// exception, by the error code. The Handler should check what before reading the Bundle.
		Message msg=new Message();
		Bundle data = new Bundle(); 
		data.putString("Identifier", strIdentifier);
		try{
			String strMsgData="";
			msg.what=ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg;
			if(httpType== HttpType.htGet){
				// A null pair list means strParam is used as raw query text or as the request
				// body.
				if(lstPostParam==null) strMsgData=ExecGetAct(strURL,strParam);
				else strMsgData=ExecGetAct(strURL, lstPostParam);
			}else if(httpType== HttpType.htPost){
				if(lstPostParam==null) strMsgData= ExecPostAct(strURL, strParam);
				else strMsgData= ExecPostAct(strURL, lstPostParam);
			}else if(httpType== HttpType.htImage){
				// A non-blank strAppend is treated as a file path: the image is streamed to it and
				// the path is sent. Otherwise the decoded Bitmap is sent. strAppend must not be
				// null for image requests.
				if(strAppend.trim().length()>0){					
					data.putString("bitmap", ExecGetBitmapSave(strURL,strAppend));
					msg.what=ConstVarientUtils.HttpUtils_HttpResponse_GetBitmatOK_Save_Msg;
				}else{
					// ExecGetBitmap logs network errors and returns null, so this branch can
					// report success with a null bitmap.
					data.putParcelable("bitmap",ExecGetBitmap(strURL));
					msg.what=ConstVarientUtils.HttpUtils_HttpResponse_GetBitmatOK_Msg;
				}
			}
			data.putString("value",strMsgData); 
		}catch(ParseException e){
			msg.what=ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg;
			data.putString("value","Parse Error"); 
			e.printStackTrace(); 
		} catch (ClientProtocolException e) {
			msg.what=ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg;
			data.putString("value","Client Protocol Error");
			e.printStackTrace(); 
		} catch (IOException e) {
			// Also reached for MalformedURLException and FileNotFoundException, which are both
			// IOExceptions.
			msg.what=ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg;
			data.putString("value","IO Error"); 
			e.printStackTrace(); 
		}finally{
			// Runs whether or not the request failed, so the Handler receives one message per run.
			msg.setData(data);
			handle.sendMessage(msg);    
		}
	  
	}public void doStart(HttpType httpType,String strURL,String strParam,List<NameValuePair> PostParam,String strIdent,String strMode){
		this.httpType=httpType;
		this.strURL=strURL;
		this.strParam=strParam;
		this.strIdentifier=strIdent;
		this.lstPostParam=PostParam;
		this.strAppend =strMode;
		start();//线程启动
	}

	private String ExecPostAct(String PostURL,String PostParam)      throws ParseException,
      IOException {
		String strResult="";
		HttpEntityEnclosingRequestBase httpPost =new HttpPost(PostURL);
		
		HttpParams httpParameters=new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, intHttpConnectTime);
		HttpConnectionParams.setSoTimeout(httpParameters, intHttpSoTime);
		// The raw string becomes the body with no form encoding. The reply is read without an
		// explicit charset, unlike the other text methods.
		httpPost.setEntity(new StringEntity(PostParam));
		
		HttpResponse httpResp = new DefaultHttpClient(httpParameters).execute(httpPost);
		
		if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			strResult = EntityUtils.toString(httpResp.getEntity());
		}		
		
		return strResult;
	}
	private String ExecPostAct(String PostURL,List<NameValuePair> PostParam)      throws ParseException,
      IOException {
		
		String strResult="";
		HttpEntityEnclosingRequestBase httpPost =new HttpPost(PostURL);
		
		HttpParams httpParameters=new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, intHttpConnectTime);
		HttpConnectionParams.setSoTimeout(httpParameters, intHttpSoTime);
		// Pairs are form-encoded as UTF-8; for example, [(a,"x y"),(b,"1")] becomes the body
		// a=x+y&b=1.
		httpPost.setEntity(new UrlEncodedFormEntity(PostParam,HTTP.UTF_8));
		
		HttpResponse httpResp = new DefaultHttpClient(httpParameters).execute(httpPost);;
		
		if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			strResult = EntityUtils.toString(httpResp.getEntity(),"UTF-8");
		}		
		
		return strResult;
	}
	
	
	private String ExecGetAct(String GetURL,String GetParam)      throws ClientProtocolException,
      IOException {
		String strResult="";
		
		// GetParam is appended verbatim, so it must already start with "?" and be encoded.
		HttpGet httpGet = new HttpGet(GetURL+GetParam);
		HttpParams httpParameters=new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, intHttpConnectTime);
		HttpConnectionParams.setSoTimeout(httpParameters, intHttpSoTime);
		HttpResponse httpResp = new DefaultHttpClient(httpParameters).execute(httpGet);
		
		if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			strResult = EntityUtils.toString(httpResp.getEntity(),"UTF-8");
		}		
		
		return strResult;
	}
	
	private String ExecGetAct(String GetURL,List<NameValuePair> GetParam)      throws ClientProtocolException,
      IOException {
		
		String strResult="";
		String strParams="";
		// The first pair adds "?" and later pairs add "&"; only values are URL-encoded. Example:
		// [(q,"a b"),(p,"1")] gives "?q=a+b&p=1". An empty list leaves the URL unchanged.
		if(GetParam.size()>0) {
			for (NameValuePair namePair:GetParam) {
				if (strParams.trim().length()==0) strParams+="?"; else strParams+="&";
				strParams+=namePair.getName()+"="+URLEncoder.encode(namePair.getValue(),"UTF-8");
			}
		}
		HttpGet httpGet = new HttpGet(GetURL+strParams);
		HttpParams httpParameters=new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, intHttpConnectTime);
		HttpConnectionParams.setSoTimeout(httpParameters, intHttpSoTime);
		HttpResponse httpResp = new DefaultHttpClient(httpParameters).execute(httpGet);
		
		if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			strResult = EntityUtils.toString(httpResp.getEntity(),"UTF-8");
		}		
		
		return strResult;
	}
	
	
	public Bitmap ExecGetBitmap(String url){
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			HttpURLConnection conn =
				(HttpURLConnection)
					myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(intHttpConnectTime);
			conn.connect();
			InputStream is = conn.getInputStream();
			// decodeStream returns null for data it cannot decode, so callers must handle a null
			// result.
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}



	/**
	 * Streams the response to strFile in 4 KB chunks and returns that path. Failures are rethrown,
	 * so run reports the error code.
	 */
	public String ExecGetBitmapSave(String url,String strFile) throws IOException {
		URL myFileUrl = null;
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream outputStream = null;
		try {
			conn =(HttpURLConnection)myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.setConnectTimeout(intHttpConnectTime);
			conn.connect();
			is =  conn.getInputStream();

			outputStream = new FileOutputStream(new File(strFile));
			byte[] bytes = new byte[1024 * 4];
			int len = -1;
			while ((len = is.read(bytes)) != -1) {
			    outputStream.write(bytes, 0, len);
			}
			outputStream.flush();
			outputStream.close();

			is.close();
		} catch (FileNotFoundException e) {
			// This IOException subclass is caught first, so the partial-file cleanup below is
			// skipped for it.
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			if (outputStream != null) new File(strFile).delete(); // no partial image is left behind
			throw e;
		} finally {
			// Closing happens again here so the streams and the connection are released on the
			// error paths too.
			if (outputStream != null) outputStream.close();
			if (is != null) is.close();
			if (conn != null) conn.disconnect();
		}
		return strFile;
	}

	
}
