/*
 * Handles a page's request for a new window by giving WebView a temporary WebView through the
 * transport message. That WebView's client intercepts the first URL it is asked to load and sends
 * it one of three ways: as a download message to the parent's handler, to an external activity, or
 * back into the original WebView.
 */
package com.dranerix.controls;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.WebViewInitUtils;

/**
 * WebView 的多窗口处理：页面要打开新窗口（window.open、target=_blank）时不另开窗口，
 * 而是在原 WebView 中打开（应用服务器以外的网站交给浏览器）；download:// 链接交给父窗体的
 * handler 下载（消息 WebView_NeedDownload_Msg）。
 */
public class ExWebChromeClient extends WebChromeClient {
	private Handler mHandler = null;

	/**
	 * 设置父窗体的handler，用于通知下载
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		// 临时 WebView 只用来取得新窗口要打开的地址
		WebView newWebView = new WebView(view.getContext());
		newWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView tmpView, String url) {
				if (url.indexOf("download://") >= 0 && mHandler != null) {
					// 下载文件
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("url", url);
					data.putString("filename", url.replace("download://", ""));
					msg.what = ConstVarientUtils.WebView_NeedDownload_Msg;
					msg.setData(data);
					mHandler.sendMessage(msg);
				} else if (WebViewInitUtils.isExternalUrl(url)) {
					// 外部网站交给浏览器打开
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					view.loadUrl(url);
				}
				// Returning true stops the temporary WebView from loading the URL itself, so it
				// never shows a page.
				return true;
			}
		});
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(newWebView);
		// Sending the message back completes the new-window request; returning true tells WebView
		// that a window was supplied.
		resultMsg.sendToTarget();
		return true;
	}
}
