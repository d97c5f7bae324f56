/*
 * Keeps a user name and password in the private "User_Info" preferences and mirrors them into
 * userinfo.js in the books HTML folder on external storage. The constructor loads the stored pair,
 * or empty strings. Saving writes both stores, broadcasts the login action and finishes the
 * activity. Deleting clears both stores.
 */
package com.dranerix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserInfo {

	private String userName="";
	private String userPsw="";
	private Context mContext;
	
	public UserInfo(Context context) {
		mContext=context;
		SharedPreferences setting =mContext.getSharedPreferences("User_Info", Context.MODE_PRIVATE);  

		userName=setting.getString("UserName", "");
		userPsw=setting.getString("UserPsw", "");
	}

	public void saveUserInfo(String strUserName,String strUserPsw){
		
		// Nothing is stored unless both values are non-blank after trimming; neither may be null.
		if(strUserName.trim().length()>0&&strUserPsw.trim().length()>0){
			SharedPreferences setting =mContext.getSharedPreferences("User_Info", Context.MODE_PRIVATE);  
			SharedPreferences.Editor editor = setting.edit(); 
			userName=strUserName;
			userPsw=strUserPsw;
			editor.putString("UserName", userName);
			editor.putString("UserPsw", userPsw);
			editor.commit();
			saveUserInfoToFile(userName,userPsw);
		}
		
	}
	
	//保存到文件中
	private void saveUserInfoToFile(String strUserName,String strUserPsw){
		// For the name ann and the password pa'ss this writes var userinfo='ann,pa\'ss'; with a
		// comma joining the two values.
		String strJsValue="var userinfo='"+escapeJsString(strUserName)+","+escapeJsString(strUserPsw)+"';";
		String strHtmlFilePath=Environment.getExternalStorageDirectory()+"/"+ConstVarientUtils.Cloud_BooksHTML_Path;
		File htmlPath=new File(strHtmlFilePath);
		// mkdir creates only the last folder, so the parent folders must already exist. Otherwise
		// the write fails and is only logged.
		if (!htmlPath.exists()) {htmlPath.mkdir();}	
		try {
			FileOutputStream localFileOutputStream = new FileOutputStream(
					new File(strHtmlFilePath + "userinfo.js"));
			localFileOutputStream.write(strJsValue.getBytes("utf-8"));
			localFileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//发送需要登录的广播并关闭当前界面
		Intent intent=new Intent();
		intent.setAction(ConstVarientUtils.System_Need_Login_Flag); 
		// mContext must be an Activity for the cast on the next line, or it throws
		// ClassCastException.
		mContext.sendBroadcast(intent);	        		 
		((Activity) mContext).finish(); 
	}
	
	/**
	 * Escapes a value for a single-quoted JavaScript string. < becomes \x3c so a value cannot
	 * close a script tag, and U+2028 and U+2029 are escaped because JavaScript reads them as line
	 * breaks.
	 */
	private static String escapeJsString(String strValue){
		StringBuilder sb=new StringBuilder();
		for(char c:strValue.toCharArray()){
			switch(c){
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\x3c"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	//删除用户信息
	public void delUserInfo(){
		SharedPreferences setting =mContext.getSharedPreferences("User_Info", Context.MODE_PRIVATE);  
		SharedPreferences.Editor editor = setting.edit(); 
		userName="";
		userPsw="";
		// clear() removes every key in User_Info, not just the two written here.
		editor.clear();
		editor.commit();
		delUserInfoFromFile();
	}
	
	//删除Java脚本文件
	private void delUserInfoFromFile(){
		String strHtmlFilePath=Environment.getExternalStorageDirectory()+"/"+ConstVarientUtils.Cloud_BooksHTML_Path;
		File jsFile=new File(strHtmlFilePath+"userinfo.js");
		if(jsFile.exists()) jsFile.delete();
	}

	public String getUserName(){
		return userName;
	}

	public String getUserPsw(){
		return userPsw;
	}

	
	
	
	
	
}
