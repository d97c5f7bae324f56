/*
 * Keeps the app's local SQLite database in one file. The first time a writable handle is opened,
 * onCreate reads the SQL script from the raw resources, splits it into statements and runs them to
 * create the tables and seed rows. After that, every data method goes through
 * getWritableDatabase(), so callers never keep a SQLiteDatabase of their own. The three
 * transaction methods must be called in the order begin, mark successful, end, on one thread, as
 * SQLiteDatabase requires.
 */
package com.dranerix.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranerix.genshu.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 程序的本地数据库（云图分类、云图、星注、点赞、收藏）
 * 第一次使用时按res/raw/chart中的SQL脚本建表并写入初始数据
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Used only in onCreate, to open the raw script resource.
	 */
	private Context mContext;

	public DBHelper(Context context) {
		// Version 1 is stored in the database file; raising it makes SQLiteOpenHelper call
		// onUpgrade, whose body is empty.
		super(context, "genshu.db", null, 1);
		mContext = context;
	}

	/**
	 * 打开数据库，数据库不存在时创建（执行onCreate，只执行一次）
	 */
	public void createDataBase() {
		getWritableDatabase();
	}

	/**
	 * 数据库第一次创建时执行SQL脚本（R.raw.chart），脚本中的语句以";"分隔
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String strScript = "";
		InputStream inputStream = mContext.getResources().openRawResource(R.raw.chart);
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
			// The whole script is buffered before it is decoded, so a multibyte UTF-8 character
			// split across two 4 KB reads still decodes correctly.
			strScript = outputStream.toString("UTF-8");
		} catch (IOException e) {
			// Throwing from onCreate rolls back SQLiteOpenHelper's creation transaction, so the
			// version is not recorded and creation is tried again on the next open.
			throw new RuntimeException("无法读取数据库脚本", e);
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// 按";"拆分语句：单引号字符串中的";"不拆分，"--"开头到行尾为注释
		StringBuilder sbStatement = new StringBuilder();
		// A quote toggles this flag, so a doubled quote closes the string and then reopens it, and
		// both characters are kept: in 'it''s; ok' the ";" stays inside the string and the
		// statement is not split there.
		boolean bolInQuote = false;
		int intLength = strScript.length();
		for (int intNum = 0; intNum < intLength; intNum++) {
			char ch = strScript.charAt(intNum);
			if (bolInQuote) {
				sbStatement.append(ch);
				if (ch == '\'') {
					bolInQuote = false;
				}
			} else if (ch == '\'') {
				sbStatement.append(ch);
				bolInQuote = true;
			} else if (ch == '-' && intNum + 1 < intLength && strScript.charAt(intNum + 1) == '-') {
				// Skips the comment text up to the newline without appending it; intNum stops on
				// the '\n', which the for loop's increment then passes, so the single '\n'
				// appended below keeps the statement's line break.
				while (intNum < intLength && strScript.charAt(intNum) != '\n') {
					intNum++;
				}
				sbStatement.append('\n');
			} else if (ch == ';') {
				// Blank pieces, such as the gap in ";;" or a comment-only line, are not passed to
				// execSQL.
				if (sbStatement.toString().trim().length() > 0) {
					db.execSQL(sbStatement.toString().trim());
				}
				sbStatement.setLength(0);
			} else {
				sbStatement.append(ch);
			}
		}
		// Runs a last statement that has no closing ";".
		if (sbStatement.toString().trim().length() > 0) {
			db.execSQL(sbStatement.toString().trim());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 目前只有第1版
	}

	public Cursor query(String strTable, String[] arrColumns, String strSelection, String[] arrSelectionArgs,
			String strGroupBy, String strHaving, String strOrderBy) {
		// Reads also use the writable handle; SQLiteOpenHelper caches it, so repeated calls reuse
		// one connection.
		return getWritableDatabase().query(strTable, arrColumns, strSelection, arrSelectionArgs,
				strGroupBy, strHaving, strOrderBy);
	}

	public Cursor rawQuery(String strSQL, String[] arrSelectionArgs) {
		return getWritableDatabase().rawQuery(strSQL, arrSelectionArgs);
	}

	/**
	 * 插入一条记录（注意参数顺序：先数据后表名）
	 * @return 新记录的rowid，出错时为-1
	 */
	public long insert(ContentValues values, String strTable) {
		// SQLiteDatabase.insert reports errors by returning -1 rather than throwing, so callers
		// must check the result.
		return getWritableDatabase().insert(strTable, null, values);
	}

	/**
	 * 删除记录
	 * @return 删除的记录数
	 */
	public int delete(String strTable, String strWhereClause, String[] arrWhereArgs) {
		// A null where clause deletes every row of the table.
		return getWritableDatabase().delete(strTable, strWhereClause, arrWhereArgs);
	}

	public void execSQL(String strSQL) {
		getWritableDatabase().execSQL(strSQL);
	}

	public void beginTransaction() {
		// Each call fetches the same cached handle, so the begin, successful and end calls all act
		// on one connection.
		getWritableDatabase().beginTransaction();
	}

	public void setTransactionSuccessful() {
		getWritableDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		getWritableDatabase().endTransaction();
	}
}
