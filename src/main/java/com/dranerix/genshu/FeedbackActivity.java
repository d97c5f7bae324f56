/*
 * Collects an email address and a message, checks both, and posts them to the feedback endpoint
 * through CommonUtils.doPostAction, tagged "FeedBack". MyHandler receives the result messages: on
 * a network error it shows a toast, and on a response it shows a dialog saying whether the send
 * succeeded, depending on whether the response contains "OK". The email field starts filled with
 * the stored user name, if there is one.
 */
package com.dranerix.genshu;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranerix.controls.BottomMenuBar;
import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Activity {
	private static final String TAG = "FeedbackActivity";

	private EditText edtMessage = null ;
	private EditText edtEmail = null;
	private AlertDialog noMessageAlertDialog = null;
	/**
	 * Receives the result messages of doPostAction. It is created at the end of onCreate, before
	 * any send click can happen.
	 */
	private MyHandler myHandler = null;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		initTitleView();
		
		initChartInfo();
		
		new BottomMenuBar(this, -1,-1);
	
		myHandler = new MyHandler();
	}
	
	private void initChartInfo(){
		edtEmail = (EditText)findViewById(R.id.edtEmail);
		  
		edtMessage = (EditText)findViewById(R.id.edtMessage);
		
		UserInfo userInfo = new UserInfo(this);
		// A stored user name of only whitespace leaves the email field empty; any other name is
		// put in as the email.
		if (userInfo.getUserName().trim().length()>0){
			edtEmail.setText(userInfo.getUserName());
		}
		
	}
	
	private void initTitleView(){
		((TextView)findViewById(R.id.txtTitleView)).
			setText(getString(R.string.contact_activity_title));
		
		Button btnLeft = ((Button)findViewById(R.id.btnTitleLeft));
		btnLeft.setBackgroundResource(R.drawable.btn_back_head_separator);
		btnLeft.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}});
		
		Button btnRight = ((Button)findViewById(R.id.btnTitleRight));
		btnRight.setBackgroundResource(R.drawable.btn_send_head_separator);
		btnRight.setTag(false);
		
		btnRight.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				boolean bolIsEmail = CommonUtils.isEmail(edtEmail.getText().toString());
				// The email is checked first. An invalid address shows the email alert even when
				// the message is also empty, so the "no text" alert appears only for a valid
				// email.
				if (edtMessage.getText().toString().trim().length()==0 || !bolIsEmail){
					// A new dialog is built for each failed check. Its window content is replaced
					// with the custom alert layout after show().
					noMessageAlertDialog=new AlertDialog.Builder(FeedbackActivity.this).create();
					noMessageAlertDialog.show();
					noMessageAlertDialog.getWindow().setContentView(R.layout.control_alertdialog);
					
					if (!bolIsEmail){
						((TextView)noMessageAlertDialog.getWindow().findViewById(R.id.txtAlertContent))
							.setText(FeedbackActivity.this.getResources().getString(R.string.alert_email_wrong));
					}else{
						((TextView)noMessageAlertDialog.getWindow().findViewById(R.id.txtAlertContent))
							.setText(FeedbackActivity.this.getResources().getString(R.string.alert_feedback_notext_message));
					}
						
					
					// Only the confirm button stays, and it just closes the dialog.
					noMessageAlertDialog.getWindow().findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);
					noMessageAlertDialog.getWindow().findViewById(R.id.btnAlertConfirm).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							noMessageAlertDialog.dismiss();
						}
					});
				}else{
					// Posts the fields as "email" and "cnt". The "FeedBack" identifier lets
					// MyHandler pick out the response to this request.
					List<NameValuePair> lstPostParam = new ArrayList<NameValuePair>();
					lstPostParam.add(new BasicNameValuePair("email", edtEmail.getText().toString()));
					lstPostParam.add(new BasicNameValuePair("cnt", edtMessage.getText().toString()));
					CommonUtils.doPostAction(myHandler, 
							"http://203.0.113.10/genshu/fb_submit.php", 
							"FeedBack", lstPostParam);
				}
			}
		});  
	}
	
	private class MyHandler extends Handler{
		private AlertDialog alertDialog;
		
		@Override
		public void handleMessage(Message msg){
			// Messages are ignored if the current thread is flagged as interrupted.
			if (!Thread.currentThread().isInterrupted()){
				switch (msg.what){
					// 网络请求失败
					case ConstVarientUtils.HttpUtils_HttpResponse_Error_Msg:
						CommonUtils.showToast(FeedbackActivity.this, 
								"网络访问不正确，请确认网络连接。");
						break;
					// 网络请求成功
					case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:
						Bundle bundle = msg.getData();
						if (bundle.getString("Identifier")=="FeedBack"){
							// The response body arrives under the "value" key of the message
							// bundle.
							String strResult = bundle.getString("value");
							alertDialog=new AlertDialog.Builder(FeedbackActivity.this).create();
							alertDialog.show();
							alertDialog.getWindow().setContentView(R.layout.control_alertdialog);
							alertDialog.getWindow().findViewById(R.id.btnAlertCancel).setVisibility(View.GONE);
							alertDialog.getWindow().findViewById(R.id.btnAlertConfirm).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
								}
							});
							// The check ignores case and accepts "OK" anywhere in the body, e.g.
							// "ok" or "status: OK" both count as success; anything else shows the
							// failure text.
							if (strResult.toUpperCase().indexOf("OK")>=0){
								((TextView)alertDialog.getWindow().findViewById(R.id.txtAlertContent))
									.setText(FeedbackActivity.this.getResources().getString(R.string.alert_feedback_success));
							}else{
								((TextView)alertDialog.getWindow().findViewById(R.id.txtAlertContent))
									.setText(FeedbackActivity.this.getResources().getString(R.string.alert_feedback_fail));
							}
						}
						break;
		       }
	     }
	}
		
  }
 
}
