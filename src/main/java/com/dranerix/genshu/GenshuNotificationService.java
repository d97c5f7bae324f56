/*
 * Polls a server in the background for a notice text and raises a system notification whenever
 * that text changes. onStart reloads the last stored text and queues mTasks on objHandler. Each
 * run of mTasks sends a request message to myHandler and queues itself again. myHandler answers
 * that message by posting the stored user name, and the reply comes back to the same handler as an
 * OK message tagged "Notification", where it is compared, saved to preferences and shown.
 * onDestroy stops this instance's loop and starts the service again.
 */
package com.dranerix.genshu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dranerix.utils.CommonUtils;
import com.dranerix.utils.ConstVarientUtils;
import com.dranerix.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GenshuNotificationService extends Service
{	
	/**
	 * Carries only the mTasks timer, so removeCallbacks can drop pending runs without touching
	 * messages queued on myHandler.
	 */
	private Handler  objHandler = new Handler();
    /**
     * Handles both the timer's request message and the HTTP reply, because it is passed to
     * doPostAction as the reply target.
     */
    private MyHandler myHandler = new MyHandler(); 
	//循环执行的周期
	private final int ServicePeriod = 5*60*1000;
	//第一次执行的周期
	private final int ServiceFirstPeriod = 30*1000;

	private int intNumber = 0;
    /**
     * The last notice text seen; each reply is compared with it so that an unchanged notice is not
     * announced again.
     */
    private String   strNotificationInfo = "";
	
	/*****************************************************************************
	 * 消息处理类
	 ****************************************************************************/
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg) 
		{	
			if(!Thread.currentThread().isInterrupted())
			{
				//取出消息编号
				switch (msg.what) 
				{	
					case ConstVarientUtils.HttpUtils_HttpResponse_OK_Msg:
						Bundle bundle = msg.getData(); 
						// Replies with any other identifier are ignored here.
						if("Notification".equals(bundle.getString("Identifier")))
						{
							//取得返回的串值
							String strResult = bundle.getString("value");
							
							// A reply containing "ERROR" in any letter case, e.g. "Error:
							// timeout", is dropped, and the stored text stays as it was.
							if(strResult.toUpperCase().indexOf("ERROR")<0)
							{
								try
								{
									// A notice repeated on every poll is written and shown only
									// the first time it arrives.
									if(!strNotificationInfo.equals(strResult))
									{
										strNotificationInfo = strResult;
										SharedPreferences UserSharedPreferences = getSharedPreferences("Notification_Info",Context.MODE_WORLD_READABLE);
								        SharedPreferences.Editor UserSharedPreferencesEditor = UserSharedPreferences.edit();
								        UserSharedPreferencesEditor.putString("StringInfos", strNotificationInfo);
								        UserSharedPreferencesEditor.commit();
								        
								        //通知用户
								        if(strNotificationInfo.trim().length() > 0)
								        {
								        	// A blank reply still overwrites the stored text but
								        	// raises no notification, so the next non-blank notice
								        	// counts as new.
								        	CommonUtils.showNotification(GenshuNotificationService.this, MainActivity.class, strNotificationInfo,ConstVarientUtils.Genshu_Notification_ID);
								        }
									}
								}
								catch(NumberFormatException nfe)							
								{							
									
								}						
							}
						}
						break;
						
					case ConstVarientUtils.Genshu_Notification_Get_Msg:
						UserInfo objUserInfo = new UserInfo(GenshuNotificationService.this);
						// With no stored user name, no request is sent, but the timer keeps
						// firing, so polling starts working once a name is saved.
						if(objUserInfo.getUserName().trim().length() > 0)
						{
							//提交POST参数
					        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
					        postParameters.add(new BasicNameValuePair("un", objUserInfo.getUserName()));
					        //执行请求
					        CommonUtils.doPostAction(myHandler,"http://203.0.113.16/genshu/notice_android.php", "Notification", postParameters);
					        postParameters.clear();
						}
				        break;
					}
				}
			}
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		//初始化参数
		strNotificationInfo   = getSharedPreferences("Notification_Info",Context.MODE_PRIVATE).getString("StringInfos", "");

		//发送更新请求（再次启动时不重复排入）
		objHandler.removeCallbacks(mTasks);
		// Each start resets the schedule: the first poll comes 30000 ms later and then one every
		// 300000 ms.
		objHandler.postDelayed(mTasks, ServiceFirstPeriod);	
		
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() 
	{
		//服务被销毁时停止本实例的轮询，并重新启动自身
		objHandler.removeCallbacks(mTasks);
		Intent objServiceIntent = new Intent();
		objServiceIntent.setClass(this,GenshuNotificationService.class);
		// The new start goes through onStart, which reloads the stored text from preferences and
		// queues the timer again.
		startService(objServiceIntent);
		super.onDestroy();
	}

	private Runnable mTasks = new Runnable() 
	{
		public void run()
		{
			intNumber++;
			// The request itself is made in handleMessage, so this run only queues a message.
			myHandler.obtainMessage(ConstVarientUtils.Genshu_Notification_Get_Msg).sendToTarget();
			// Queues itself again after every run, so the loop ends only through the
			// removeCallbacks calls in onStart and onDestroy.
			objHandler.postDelayed(mTasks, ServicePeriod);
		}
	};
}
