/*
 * Static helpers that share no state. They start activities, show toasts from any thread, and
 * start HTTP requests through HttpUtils with results going to a caller's Handler. They also build
 * query strings, copy a raw resource or unpack a zip to disk, read package information, check an
 * email address's form, and post a notification. Apart from unZipFile, which declares IOException,
 * the file and package helpers catch their exceptions, print them, and report the outcome as a
 * return value.
 */
package com.dranerix.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.NameValuePair;

/**
 * 公用方法：界面跳转、提示、网络请求、文件处理、通知等
 */
public class CommonUtils {

	/**
	 * 打开指定的Activity
	 * @param activity 当前Activity
	 * @param cls 要打开的Activity类
	 */
	public static void openActivity(Activity activity, Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(activity, cls);
		activity.startActivity(intent);
	}

	/**
	 * 打开指定的Activity，并在其关闭时通过onActivityResult返回结果
	 * @param activity 当前Activity
	 * @param cls 要打开的Activity类
	 * @param intRequestCode 请求码
	 */
	public static void openActivityWithResult(Activity activity, Class<?> cls, int intRequestCode) {
		Intent intent = new Intent();
		intent.setClass(activity, cls);
		activity.startActivityForResult(intent, intRequestCode);
	}

	/**
	 * 显示短时间提示，可在下载等后台线程中调用（转到主线程显示）
	 */
	public static void showToast(Context context, String strText) {
		showToast(context, strText, Toast.LENGTH_SHORT);
	}

	/**
	 * 显示长时间提示，可在下载等后台线程中调用（转到主线程显示）
	 */
	public static void showToastLong(Context context, String strText) {
		showToast(context, strText, Toast.LENGTH_LONG);
	}

	private static void showToast(final Context context, final String strText, final int intDuration) {
		// Toast.makeText needs a Looper on the calling thread, so calls from other threads are
		// posted to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, strText, intDuration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, strText, intDuration).show();
				}
			});
		}
	}

	/**
	 * 以Post方式访问URL，结果以8209（成功）/8210（出错）消息发给handler，
	 * 消息数据中"Identifier"为strIdent，"value"为返回内容
	 * @param handler 接收结果的Handler
	 * @param strUrl 地址
	 * @param strIdent 标识（原样传回，调用者可能用==比较）
	 * @param lstParam 参数，可为null
	 */
	public static void doPostAction(Handler handler, String strUrl, String strIdent, List<NameValuePair> lstParam) {
		// 复制参数列表：请求在线程中执行，调用者发出请求后可能马上清空原列表
		List<NameValuePair> lstCopy = null;
		if (lstParam != null) {
			lstCopy = new ArrayList<NameValuePair>(lstParam);
		}
		// With no parameters, null is passed on, while doGetAction always passes a list, which may
		// be empty.
		new HttpUtils(handler).doStart(HttpUtils.HttpType.htPost, strUrl, "", lstCopy, strIdent, "");
	}

	/**
	 * 以Get方式访问URL，参数由HttpUtils附加在地址后，结果同doPostAction
	 */
	public static void doGetAction(Handler handler, String strUrl, String strIdent, List<NameValuePair> lstParam) {
		List<NameValuePair> lstCopy = new ArrayList<NameValuePair>();
		if (lstParam != null) {
			lstCopy.addAll(lstParam);
		}
		new HttpUtils(handler).doStart(HttpUtils.HttpType.htGet, strUrl, "", lstCopy, strIdent, "");
	}

	/**
	 * 将参数转换为URL查询串，如"?a=1&b=2"（UTF-8编码），无参数时返回空串
	 */
	public static String getParamToString(List<NameValuePair> lstParam) {
		StringBuilder sbParam = new StringBuilder();
		if (lstParam == null) {
			return "";
		}
		try {
			for (NameValuePair namePair : lstParam) {
				// Null pairs and null names are skipped, and a null value gives "name=". For
				// example, (a,"1") and (b,"x y") give "?a=1&b=x+y".
				if (namePair == null || namePair.getName() == null) {
					continue;
				}
				sbParam.append(sbParam.length() == 0 ? "?" : "&");
				sbParam.append(URLEncoder.encode(namePair.getName(), "UTF-8"));
				sbParam.append("=");
				if (namePair.getValue() != null) {
					sbParam.append(URLEncoder.encode(namePair.getValue(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			e.printStackTrace();
		}
		return sbParam.toString();
	}

	/**
	 * 将raw资源文件复制到指定文件
	 * @param context 上下文
	 * @param intRawID raw资源编号
	 * @param strDestPath 目标文件完整路径
	 * @return 是否复制成功
	 */
	public static boolean copyRawFileToDestFolder(Context context, int intRawID, String strDestPath) {
		boolean bolResult = false;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			File fileDest = new File(strDestPath);
			File fileParent = fileDest.getParentFile();
			if (fileParent != null && !fileParent.exists()) {
				fileParent.mkdirs();
			}
			inputStream = context.getResources().openRawResource(intRawID);
			outputStream = new FileOutputStream(fileDest);
			// Copies in 4 KB chunks until read returns -1.
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			outputStream.flush();
			// true is returned only after every byte is written and flushed; any exception, such
			// as a missing resource or an unwritable path, leaves it false.
			bolResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) inputStream.close();
				if (outputStream != null) outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bolResult;
	}

	/**
	 * 解压缩zip文件到指定文件夹（不存在则创建）
	 * 文件名会落到该文件夹之外的条目（含"../"、绝对路径）不解压
	 * @param fileZip zip文件
	 * @param strFolderPath 目标文件夹
	 * @return 解压完成返回true，目标文件夹无法创建返回false
	 */
	public static boolean unZipFile(File fileZip, String strFolderPath) throws ZipException, IOException {
		File fileFolder = new File(strFolderPath);
		// An existing folder, or one created here, lets extraction go on.
		if (!fileFolder.exists() && !fileFolder.mkdirs()) {
			return false;
		}
		// 末尾加分隔符，避免"chart2"这样的同级目录被当作在"chart"之内
		String strBase = fileFolder.getCanonicalPath() + File.separator;

		ZipFile zipFile = new ZipFile(fileZip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				String strName = zipEntry.getName();
				// 绝对路径的条目不解压
				if (strName.startsWith("/") || strName.startsWith("\\")) {
					continue;
				}
				File fileTarget = new File(fileFolder, strName);
				// 解析后不在目标文件夹内的条目不解压
				if (!fileTarget.getCanonicalPath().startsWith(strBase)) {
					continue;
				}
				if (zipEntry.isDirectory()) {
					// Directory entries only create folders; file entries also create their parent
					// folders, in case the zip has no entry for the folder.
					fileTarget.mkdirs();
					continue;
				}
				File fileParent = fileTarget.getParentFile();
				if (fileParent != null && !fileParent.exists()) {
					fileParent.mkdirs();
				}
				InputStream inputStream = zipFile.getInputStream(zipEntry);
				// An existing file at the target path is overwritten.
				OutputStream outputStream = new FileOutputStream(fileTarget);
				try {
					byte[] buffer = new byte[4 * 1024];
					int len;
					while ((len = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, len);
					}
					outputStream.flush();
				} finally {
					inputStream.close();
					outputStream.close();
				}
			}
		} finally {
			// The ZipFile is closed even if an entry fails, and the exception goes to the caller,
			// so false comes only from the folder step.
			zipFile.close();
		}
		return true;
	}

	/**
	 * 取得当前程序的版本号（versionCode），取不到时返回0
	 */
	@SuppressWarnings("deprecation")
	public static int getVersionCode(Context context) {
		int intVersion = 0;
		try {
			// versionCode is a deprecated int field, which is why the warning is suppressed.
			intVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return intVersion;
	}

	/**
	 * 判断指定的Activity（包名+类名）是否已安装
	 */
	public static boolean isAppInstalled(Context context, String strPackageName, String strClassName) {
		if (strPackageName == null || strClassName == null) {
			return false;
		}
		try {
			// The lookup throws NameNotFoundException when no such component exists, which gives
			// false.
			context.getPackageManager().getActivityInfo(new ComponentName(strPackageName, strClassName), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 判断是否为邮件地址
	 */
	public static boolean isEmail(String strEmail) {
		if (strEmail == null) {
			return false;
		}
		return Pattern.matches("^[A-Za-z0-9_.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$", strEmail.trim());
	}

	/**
	 * 在系统通知栏显示通知，点击后打开指定的Activity
	 * @param context 上下文（如Service）
	 * @param activityClass 点击通知打开的Activity
	 * @param strText 通知内容
	 * @param intID 通知编号（相同编号的通知会被替换）
	 */
	@SuppressWarnings("deprecation")
	public static void showNotification(Context context, Class<?> activityClass, String strText, int intID) {
		NotificationManager notificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			return;
		}
		String strTitle = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

		Intent intent = new Intent(context, activityClass);
		// NEW_TASK is needed when starting from a context that is not an activity, such as a
		// Service; CLEAR_TOP with SINGLE_TOP reuses an existing instance at the top of the stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int intFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Newer platform versions require a mutability flag on each PendingIntent, and M is
			// the first level that has FLAG_IMMUTABLE.
			intFlags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// intID is also the request code, so notifications with different IDs get separate
		// PendingIntents instead of FLAG_UPDATE_CURRENT rewriting one shared intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, intID, intent, intFlags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8.0起通知必须属于某个通知渠道
			NotificationChannel channel = new NotificationChannel("genshu_notification", "根叔通知",
					NotificationManager.IMPORTANCE_DEFAULT);
			// Creating a channel that already exists does not make a duplicate, so calling this on
			// every notification is fine.
			notificationManager.createNotificationChannel(channel);
			builder = new Notification.Builder(context, "genshu_notification");
		} else {
			builder = new Notification.Builder(context);
		}
		// 使用系统图标，不依赖程序自身的资源
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setTicker(strText)
				.setContentTitle(strTitle)
				.setContentText(strText)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// A later call with the same intID replaces this notification instead of adding another.
		notificationManager.notify(intID, builder.build());
	}
}
