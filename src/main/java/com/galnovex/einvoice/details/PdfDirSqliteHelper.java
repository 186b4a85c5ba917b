/*
 * Creates the PdfDir table the first time the database is opened. onUpgrade does nothing, so
 * raising the version leaves the existing schema as it is.
 */
package com.galnovex.einvoice.details;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 文件路径数据库
 * 
 */
public class PdfDirSqliteHelper extends SQLiteOpenHelper{

	/**
	 * Column order matters: PdfDirInfo inserts with no column list, filepath first and usercode
	 * second.
	 */
	final String CREATE_PDF_FILE_DIR = "create table PdfDir (" + "filepath text,"
			+ "usercode text)";

	public PdfDirSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	public PdfDirSqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
							  int version, DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_PDF_FILE_DIR);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
