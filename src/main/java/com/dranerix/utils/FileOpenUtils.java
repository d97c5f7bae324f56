package com.dranerix.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 按文件类型调用系统中相应的程序打开文件
 */
public class FileOpenUtils {

	/**
	 * 用能查看该类型文件的程序打开文件
	 * @param context 上下文
	 * @param strFilePath 文件完整路径
	 * @return 找不到可以打开该文件的程序时返回false
	 */
	public static boolean openFile(Context context, String strFilePath) {
		if (strFilePath == null) {
			return false;
		}
		File file = new File(strFilePath);
		if (!file.exists()) {
			return false;
		}

		// 根据扩展名取得MIME类型
		String strExt = "";
		String strName = file.getName();
		// Only the text after the last dot counts: "Report.Final.PDF" gives "pdf"; "notes." and
		// "README" give ""; ".bashrc" gives "bashrc", because a dot at index 0 still passes the
		// check.
		int intDot = strName.lastIndexOf('.');
		if (intDot >= 0 && intDot < strName.length() - 1) {
			// Locale.US keeps lowercasing independent of the device locale; under a Turkish locale
			// "INI" would otherwise not become "ini".
			strExt = strName.substring(intDot + 1).toLowerCase(Locale.US);
		}
		String strMimeType;
		switch (strExt) {
		case "txt": case "log": case "cfg": case "conf": case "ini": case "cnf": case "bat": case "sh":
			strMimeType = "text/plain";
			break;
		case "htm": case "html":
			strMimeType = "text/html";
			break;
		case "xml":
			strMimeType = "text/xml";
			break;
		case "pdf":
			strMimeType = "application/pdf";
			break;
		case "doc":
			strMimeType = "application/msword";
			break;
		case "docx":
			strMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			break;
		case "xls":
			strMimeType = "application/vnd.ms-excel";
			break;
		case "xlsx":
			strMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			break;
		case "ppt":
			strMimeType = "application/vnd.ms-powerpoint";
			break;
		case "pptx":
			strMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			break;
		case "vsd":
			strMimeType = "application/vnd.visio";
			break;
		case "zip":
			strMimeType = "application/zip";
			break;
		case "rar":
			strMimeType = "application/x-rar-compressed";
			break;
		case "png":
			strMimeType = "image/png";
			break;
		case "jpg": case "jpeg":
			strMimeType = "image/jpeg";
			break;
		case "gif":
			strMimeType = "image/gif";
			break;
		case "bmp":
			strMimeType = "image/bmp";
			break;
		case "apk":
			strMimeType = "application/vnd.android.package-archive";
			break;
		default:
			strMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(strExt);
			if (strMimeType == null) {
				strMimeType = "*/*";
			}
			break;
		}

		// 程序的targetSdkVersion低于17，可直接使用file://形式的Uri
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), strMimeType);
		// A non-Activity context has no task to start into, so the platform requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Checking for a handler first turns "nothing can open this" into false instead of an
		// exception; the catch below also reports false if the start still fails.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}
}
