/*
 * Keeps one PDF save folder per logged-in user in the PdfDir table. The key is the usercode that
 * SaveLoginInfo looks up from the current token. The database is opened once when the class loads,
 * so MainApplication must already hold its Application by then.
 */
package com.galnovex.einvoice.details;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovex.einvoice.MainApplication;

/**
 * 文件路径操作方法
 * 
 */
public class PdfDirInfo {

	private static SQLiteDatabase writableDatabase;
	
	static{
		Application application = MainApplication.getApplication();
		writableDatabase = new PdfDirSqliteHelper(application, "PdfDir", null, 1).getWritableDatabase();
	}
	
	/**
	 * 插入下载路径信息
	 * 
	 * @param dir 下载路径
	 */
	public static void insertPdfDir(String dir){
		String usercode = SaveLoginInfo.getUsercode();
		//查询记录是否存在，存在删除记录
		if (recordIsExist(usercode)){
			String deleteSql = "DELETE FROM PdfDir WHERE usercode = ?";
			writableDatabase.execSQL(deleteSql, new Object[]{usercode});
		}
		
		//插入
		String sql = "INSERT INTO PdfDir VALUES (?,?)";
		// The values follow the table's column order: filepath, then usercode.
		writableDatabase.execSQL(sql, new Object[]{dir, usercode});
	}
	
	/**
	 * 查询下载路径记录是否存在
	 * 
	 * @param usercode 用户usercode
	 * @return 
	 */
	private static boolean recordIsExist(String usercode) {
		String checkSql = "SELECT filepath FROM PdfDir WHERE usercode = ?";
		Cursor cursor = writableDatabase.rawQuery(checkSql, new String[]{usercode});
		// moveToFirst is true only when at least one row matched the usercode.
		boolean exist = cursor.moveToFirst();
		cursor.close();
		return exist;
	}
	
	/**
	 * 查询用户当前文件保存路径
	 * 
	 * @return path 用户发票路径
	 */
	public static String getUserPdfPath() {
		String usercode = SaveLoginInfo.getUsercode();
		String sql = "SELECT filepath FROM PdfDir WHERE usercode = ?";
		Cursor cursor = writableDatabase.rawQuery(sql, new String[]{usercode});
		if (cursor.moveToFirst()){
			String path = cursor.getString(cursor.getColumnIndex("filepath"));
			cursor.close();
			// Both SQL NULL and the literal text "null" become "", the same result as the no-row
			// case below.
			if (path == null || "null".equals(path)){
				path = ""; //如果为null，替换为空字符串
			}
			return path;
		}
		cursor.close();
		return "";
	}
}
