/*
 * Holds one string in memory; it is empty until saved, and each save replaces it.
 */
package com.dranerix.utils;

public class ShareInfo {

	private String strShareInfo="";

	public void saveShareInfo(String strInfo){
		strShareInfo=strInfo;
	}

	public String getShareInfo(){
		return strShareInfo;
	}

	
}
