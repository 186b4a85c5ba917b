/*
 * Creates the Profile table that SaveLoginInfo fills with one row per username and reads back by
 * matching the stored token. onUpgrade does nothing, so a version change keeps the existing table.
 */
package com.galnovex.einvoice.details;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 登录用户信息数据库
 * 
 */
public class ProfileSqliteHelper extends SQLiteOpenHelper{

	/**
	 * SaveLoginInfo inserts six values with no column list, so this order (username, usercode,
	 * recinvemail, name, mobile, token) must stay aligned with it.
	 */
	final String CREATE_PROFILE = "create table Profile ("
			+ "username text,"
			+ "usercode text,"
			+ "recinvemail text,"
			+ "name text,"
			+ "mobile text,"
			+ "token text)";

	public ProfileSqliteHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public ProfileSqliteHelper(Context context, String name,
							   SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_PROFILE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
