/*
 * Sets up a WebView inside an Activity with its settings, a JavaScript bridge object, a chrome
 * client, and a WebViewClient that routes custom link schemes. Pages load in one of two ways. In
 * the first, a background HEAD request posts its status to a main-thread Handler, which then loads
 * the page or shows a failure page. In the second, CommonUtils fetches the page by GET or POST and
 * HttpRespHandler wraps the response body in HTML. The Activity's progress bar is shown before
 * loads and hidden when a page finishes or a response arrives. Download links reach the Activity
 * only after setHandler is called.
 */
package com.dranerix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dranerix.controls.ExWebChromeClient;
import com.dranerix.genshu.BottomPopupActivity;
import com.dranerix.genshu.R;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebViewInitUtils {
	/**
	 * Must be an Activity: it is cast to find the progress bar and read display metrics, and
	 * intents are started from it.
	 */
	private Context mContext = null;
	/**
	 * Records the most recent URL given to either checkAndLoadUrl overload.
	 */
	private String urlDest = "";
	private WebView webViewDest = null;
	private ProgressBar mProgressBar = null ;
	/**
	 * Null until setHandler is called; while null, download and question-image links are not
	 * forwarded and load in the WebView instead.
	 */
	private Handler mHandler = null ;
	private HttpRespHandler httpRespHandler = null ;	
	/**
	 * Exposed to page JavaScript as window.ShareInfo; onPageFinished fills it, and share links
	 * read it back.
	 */
	private ShareInfo shareInfo = null ;
	
	private ExWebChromeClient exWebChromeClient = null ; //多窗口处理
	
	/**
	 * 初始化适配不同分辨率的手机
	 * @param context 目标页面的context
	 * @param webView 目标webView控件
	 */
	public WebViewInitUtils(Context context , WebView webView)
	{
		// Delegates with zoom disabled.
		this(context , webView , false) ;
	}
	
	/**
	 * 初始化适配不同分辨率的手机
	 * @param context 目标页面的context
	 * @param webView 目标webView控件
	 * @param hasZoom 是否可以进行放大缩小
	 */
	public WebViewInitUtils(Context context , WebView webView , boolean hasZoom)
	{
		initWebViewInitUtils(context , webView , hasZoom);
		
		// Must exist before loadDataFromHttpRespByPost or loadDataFromHttpRespByGet run, because
		// both pass it to CommonUtils.
		httpRespHandler = new HttpRespHandler();
	}
	
	private void initWebViewInitUtils(Context context , WebView webView , boolean hasZoom)
	{
		// Created before it is registered as the bridge and before the WebViewClient below reads
		// it.
		shareInfo = new ShareInfo() ;
		
		webViewDest = webView;
		mContext = context;
		// The Activity layout must contain progressBarWebView, because later visibility calls use
		// it without a null check.
		mProgressBar = (ProgressBar)((Activity)mContext).findViewById(R.id.progressBarWebView);
		
		WebSettings webseting = webViewDest.getSettings();
		webseting.setDomStorageEnabled(true);
		webseting.setUseWideViewPort(true); //设置此属性，可任意比例缩放
		webViewDest.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //滚动条样式
		webseting.setDefaultTextEncodingName("utf-8");
		webseting.setAllowFileAccess(true); //设置可以访问文件
		// Without hasZoom, the zoom settings keep the WebView defaults.
		if(hasZoom)
		{
			webseting.setSupportZoom(true); //支持缩放
			webseting.setBuiltInZoomControls(true); //设置显示缩放按钮			
		}
		webseting.setJavaScriptEnabled(true); //支持js
		webseting.setJavaScriptCanOpenWindowsAutomatically(true) ; //支持通过js打开新窗口
		

		DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mDensity = metrics.densityDpi;  //当前手机的屏幕密度
        // Densities 240, 320 and 213 map to FAR, 160 to MEDIUM, and 120 to CLOSE; any other value,
        // such as 480, leaves the default zoom unchanged.
        if(mDensity == 240){ //按屏幕密度设置默认缩放
        	webseting.setDefaultZoom(WebSettings.ZoomDensity.FAR); //FAR
        }else if(mDensity==160){
        	webseting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }else if(mDensity==120){
        	webseting.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        }else if(mDensity==320){
        	webseting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }else if(mDensity==213){
        	webseting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        webseting.setLoadWithOverviewMode(true); //相当于打开了一个网页的缩略图
        
        // The name "ShareInfo" must match the window.ShareInfo call made in onPageFinished.
        webViewDest.addJavascriptInterface(shareInfo, "ShareInfo") ;
                   
        // Kept in a field so setHandler can also pass the Activity handler to it.
        exWebChromeClient = new ExWebChromeClient() ;
        webViewDest.setWebChromeClient(exWebChromeClient) ;   
        
		webViewDest.setWebViewClient(new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if(url.indexOf("rdt:101") >= 0)
						{//返回登录窗口
							view.loadUrl("file:///android_asset/func_html/login.html");
						}
						else if(url.indexOf("http://fenxiang:") >= 0 && shareInfo != null)
						{//分享协议
							String strUrl = shareInfo.getShareInfo() + url.replace("http://fenxiang:" , "") ;
							strUrl = strUrl + "\n根叔的云图下载地址：http://www.app-download.example/pub/APP/Root_uncle_cloud_for_Android.apk";
							
							Intent intent = new Intent();
							intent.putExtra("ShareInfo", strUrl) ;
							intent.setClass(mContext, BottomPopupActivity.class);
							mContext.startActivity(intent);
						}
						else if(isExternalUrl(url))
						{//外部网站交给浏览器打开，不在带有本地接口的WebView中加载
							mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						else
						{
							if(mHandler != null)
							{
								if(url.indexOf("download://") >= 0)
								{//下载文件
									String strFileName = url.replace("download://", "");										
									
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("url", url);
									data.putString("filename", strFileName);
									msg.what = ConstVarientUtils.WebView_NeedDownload_Msg;
									msg.setData(data);
									
									mHandler.sendMessage(msg);
									
									return true;
								}
								else if(url.indexOf("upload/dxpz/") >= 0)
								{//问答的图片链接
									// If the link is on another host the prefix is not found, and
									// the filename is the whole URL.
									String strFileName = url.replace("http://203.0.113.16/genshu/upload/dxpz/", "");										
									
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("url", url);
									data.putString("filename", strFileName);
									msg.what = ConstVarientUtils.WebView_NeedDownload_Msg;
									msg.setData(data);
									
									mHandler.sendMessage(msg);
									
									return true;
								}
							}
							
							// Shown before the load; onPageFinished hides it again.
							if(mProgressBar.getVisibility() != View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);							
							
							view.loadUrl(url);
						}
						return true;
					}
					
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);	
						
						// Passes the page's global shareText to the bridge after each page; if the
						// page defines no shareText, the script fails in the page and nothing is
						// saved.
						view.loadUrl("javascript: window.ShareInfo.saveShareInfo(shareText);");
		                
						if(mProgressBar.getVisibility() != View.GONE) mProgressBar.setVisibility(View.GONE);
					}
				}
			);
	}
	
	/**
	 * 检查网络并加载指定URL
	 * @param url URL链接
	 */
	public void checkAndLoadUrl(final String url)
	{
		urlDest = url ;		
		// The HEAD check runs off the main thread. The status is posted as msg.what and the URL as
		// msg.obj to handler, which loads on the main thread.
		new Thread(new Runnable() {	
			@Override
			public void run() {
				handler.obtainMessage(getRespStatus(url), url).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 加载指定URL <br>
	 * @param url URL链接
	 */
	public void loadUrl(String url)
	{
		webViewDest.loadUrl(url);
	}
	
	/**
	 * 加载String字符串 <br>
	 * @param strContent 要加载的字符串内容
	 */
	public void checkAndLoadData(String strContent)
	{
		// Loads the string as UTF-8 HTML with an about:blank base; no network check is made.
		webViewDest.loadDataWithBaseURL("about:blank",strContent.toString(), "text/html", "utf-8",null);
	}
	
	/**
	 * 检查网络并加载指定附带参数的URL
	 * @param strUrl URL
	 * @param lstAdditional 参数
	 */
	public void checkAndLoadUrl(String strUrl , List<NameValuePair> lstAdditional)
	{
		// The URL with its parameters appended is both the string checked and the string later
		// loaded.
		strUrl = strUrl + CommonUtils.getParamToString(lstAdditional) ;
		urlDest = strUrl ;
		final String strCheckUrl = strUrl ;
		
		new Thread(new Runnable() {	
			@Override
			public void run() {
				handler.obtainMessage(getRespStatus(strCheckUrl), strCheckUrl).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 用Post方式加载指定带参数的URL，并把返回的信息加载在页面上
	 * @param strUrl
	 * @param lstAdditional
	 */
	public void loadDataFromHttpRespByPost(String strUrl , List<NameValuePair> lstAdditional)
	{
		// HttpRespHandler hides the bar when the OK or Error message arrives.
		if(mProgressBar.getVisibility() != View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
		
		// The "HttpRespHandler" identifier is the tag that HttpRespHandler compares on an OK
		// message.
		CommonUtils.doPostAction(httpRespHandler, strUrl, "HttpRespHandler", lstAdditional);
	}
	
	/**
	 * 用Get方式加载指定带参数的URL，并把返回的信息加载在页面上
	 * @param strUrl
	 * @param lstAdditional
	 */
	public void loadDataFromHttpRespByGet(String strUrl , List<NameValuePair> lstAdditional)
	{
		if(mProgressBar.getVisibility() != View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
		
		CommonUtils.doGetAction(httpRespHandler, strUrl, "HttpRespHandler", lstAdditional);
	}
	
	/**
	 * 设置父窗体的handler，方便WebView控件与Activity交互
	 * @param handler
	 */
	public void setHandler(Handler handler)
	{
		mHandler = handler;	
		// Also forwards the handler to the chrome client created during initialisation.
		exWebChromeClient.setHandler(handler);
	}
	
	/**
	 * Only status 200 loads the page; any other status, such as a 302 redirect or -1 for a failed
	 * request, shows the failure page.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == HttpStatus.SC_OK)
			{//可以访问对应链接
				if(mProgressBar.getVisibility() != View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
				
				webViewDest.loadUrl((String) msg.obj);
			}
			else
			{
				webViewAccessFail();
			}
		}
	} ;
	
	private void webViewAccessFail()
	{
		webViewDest.loadDataWithBaseURL(null, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
				+"<meta name=\"viewport\" content=\"width=100%; height=100%; initial-scale=0.5; target-densitydpi=high-dpi\" />"
				+"<style>*{font-size:20px; color:#000} p{width:90%; margin-left:5%} img{width:100%}</style></head>" 
				+"<body>数据打开失败，请检查网络！</body></html>", "text/html", "utf-8", null);		
	}
	
	/**
	 * 发送HEAD请求获取状态码，失败时返回-1
	 */
	private int getRespStatus(String url)
	{
		// Stays -1 when execute throws, for example on an unreachable host or a malformed URL.
		int nStatus = -1 ;
		HttpClient httpClient = new DefaultHttpClient();
		
		try {
			HttpHead httpHead = new HttpHead(url);
			HttpResponse httpresp = httpClient.execute(httpHead);
			
			StatusLine result = httpresp.getStatusLine();
	        nStatus = result.getStatusCode();
		}
		catch(Exception e)
		{}
		// Runs after both success and failure, releasing the client's connections.
		httpClient.getConnectionManager().shutdown();
			
	    return nStatus ;
	} 
	
	/**
	 * 是否为应用服务器以外的网站
	 */
	public static boolean isExternalUrl(String url)
	{
		// https URLs also start with "http", so they count as external unless they are on the two
		// app hosts; file and asset URLs stay in the WebView.
		return url.startsWith("http") && !url.startsWith("http://203.0.113.16/") && !url.startsWith("http://203.0.113.10/");
	}
	
	/**
	 * Receives CommonUtils results on the looper of the thread that built this object.
	 */
	private class HttpRespHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(!Thread.currentThread().isInterrupted())
			{
				switch (msg.what)
				{
					case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:	//已完成
						Bundle bundle = msg.getData();
						if(bundle.getString("Identifier") == "HttpRespHandler")
						{
							String strResult = bundle.getString("value") ;
							// Case-insensitive substring test: any body containing "error", such
							// as "Error: timeout", shows the failure page.
							if(strResult.toUpperCase().indexOf("ERROR") >= 0) 
							{
								webViewAccessFail();
							}
							else
							{
								// Any other body is inserted unescaped into the same HTML template
								// the failure page uses.
								webViewDest.loadDataWithBaseURL(null, "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
										+"<meta name=\"viewport\" content=\"width=100%; height=100%; initial-scale=0.5; target-densitydpi=high-dpi\" />"
										+"<style>*{font-size:20px; color:#000} p{width:90%; margin-left:5%} img{width:100%}</style></head>" 
										+"<body>"+strResult+"</body></html>", "text/html", "utf-8", null);														
							}
						}
						
						// Hidden whether or not the identifier matched.
						if(mProgressBar.getVisibility() != View.GONE) mProgressBar.setVisibility(View.GONE);
						
						break;
					case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
						webViewAccessFail();
						
						if(mProgressBar.getVisibility() != View.GONE) mProgressBar.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
		}
	};
	
}
