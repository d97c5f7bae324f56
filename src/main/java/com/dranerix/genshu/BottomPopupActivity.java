/*
 * Presents a set of share buttons plus cancel, and hands the text passed in the "ShareInfo" extra
 * to one fixed external app chosen by the pressed button. onClick routes each share button's id
 * into shareInfoToAPP and then closes the activity for every button, including cancel; a touch
 * that reaches the activity itself also closes it. shareInfoToAPP builds an ACTION_SEND intent
 * aimed at an explicit component and starts it only when that component is installed, otherwise
 * showing a toast. getShareAppList logs each activity that answers a plain-text ACTION_SEND, using
 * getShareApps for the query.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dranerix.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BottomPopupActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Starts empty but is replaced by the extra's value, which is null when the starting intent
	 * lacks it.
	 */
	private String mStrShareInfo ="";
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottompopup);
		Intent intent = getIntent();
		if(intent!=null){
			mStrShareInfo = intent.getStringExtra("ShareInfo");
		}
		findViewById(R.id.btnSendFriend).setOnClickListener(this); 
		findViewById(R.id.btnSendWechat).setOnClickListener(this);
		findViewById(R.id.btnTCWeibo).setOnClickListener(this);
		findViewById(R.id.btnWeibo).setOnClickListener(this);
		findViewById(R.id.btnMail).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}
	
	/**
	 * intType is a button view id. The switch picks the MIME type, extras and target component,
	 * and an unknown id leaves the component null, which ends in the not-installed toast.
	 */
	private void shareInfoToAPP(int intType){
		String strSdCard = Environment.getExternalStorageDirectory().toString();
		Intent intent = new Intent(Intent.ACTION_SEND);
		ComponentName ca = null;
		switch (intType) {
		//微信朋友圈
		case R.id.btnSendFriend:
			intent.setType("image/*");
			ca = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareToTimeLineUI");
			// This target receives an image from the unzipped-books folder rather than plain text,
			// with the share text in a separate extra.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(strSdCard+"/" + "genshu/books/html/" + "sharepic.png")));
			intent.putExtra("Kdescription", mStrShareInfo);
			break;
		case R.id.btnSendWechat:
			intent.setType("text/plain");	
			ca = new ComponentName("com.tencent.mm",
					"com.tencent.mm.ui.tools.ShareImgUI");
			intent.putExtra(Intent.EXTRA_TEXT, mStrShareInfo);
			break;
		case R.id.btnTCWeibo:
			intent.setType("text/plain");	
			ca = new ComponentName("com.tencent.WBlog",
					"com.tencent.WBlog.intentproxy.TencentWeiboIntent");
			intent.putExtra(Intent.EXTRA_TEXT, mStrShareInfo);
			break;
		case R.id.btnWeibo:
			intent.setType("text/plain");	
			ca = new ComponentName("com.sina.weibo",
					"com.sina.weibo.EditActivity");
			intent.putExtra(Intent.EXTRA_TEXT, mStrShareInfo);
			break;
		case R.id.btnMail:
			// Mail prefers the first client and falls back to a second one; the fallback is
			// checked again below and may also be absent.
			if(CommonUtils.isAppInstalled(BottomPopupActivity.this, "com.android.email", "com.android.email.activity.ComposeActivityEmail")){
				ca = new ComponentName("com.android.email",
				"com.android.email.activity.ComposeActivityEmail");
			}else{
				ca = new ComponentName("com.google.android.gm",
				"com.google.android.gm.ComposeActivityGmail");
			}

			intent.putExtra(Intent.EXTRA_EMAIL, "");
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, mStrShareInfo);
			break;
		default:
			break;
		}
		
		if(ca!=null&&CommonUtils.isAppInstalled(BottomPopupActivity.this, ca.getPackageName(), ca.getClassName())){
			intent.putExtra(Intent.EXTRA_SUBJECT, "根叔的云图");
			// Set together with the explicit component so the target app opens in its own task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(ca);
			startActivity(intent);
		}else{
			CommonUtils.showToast(BottomPopupActivity.this, "需要分享的应用未安装！");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSendFriend:
		case R.id.btnSendWechat:
		case R.id.btnTCWeibo:
		case R.id.btnWeibo:
		case R.id.btnMail:
			shareInfoToAPP(v.getId());
			break;
		default:
			break;
		}
		// Runs after any share attempt, so the popup closes whether or not an app was started.
		finish();
	}
	
	/**
	 * Returns the activities that match a plain-text send; the empty list created first is
	 * replaced by the query result.
	 */
	private List<ResolveInfo> getShareApps(Context context) {
		List<ResolveInfo> mApps = new ArrayList<ResolveInfo>();
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		PackageManager pManager = context.getPackageManager();
		mApps = pManager.queryIntentActivities(intent,
		0);
		return mApps;
	}
	
	private void getShareAppList(){
		PackageManager localPackageManager = this.getPackageManager();
		List<ResolveInfo> localList = getShareApps(this);
		if(null != localList){
			for(ResolveInfo resolveInfo : localList){
				// Logs each handler's package, class and label, so the component names used in
				// shareInfoToAPP can be looked up on a device.
				Log.i("sharelog","packageName=" + resolveInfo.activityInfo.packageName + ";name=" + resolveInfo.activityInfo.name+";name2="+resolveInfo.loadLabel(localPackageManager).toString());
			}
		}
	}
}
