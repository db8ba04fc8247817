package com.melvalor.xuanwen.test;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库，保存登录过的用户
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "xuanwen.db";
	private static final int DB_VERSION = 2;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE user (id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, userpwd TEXT,"
				+ " firstname TEXT, headurl TEXT, autologin INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 版本1保存的是明文密码，换成UserManager.digestPwd的摘要
		Cursor cursor = db.rawQuery("select id, username, userpwd from user", null);
		while (cursor.moveToNext()) {
			db.execSQL("update user set userpwd=? where id=?", new Object[]{UserManager.digestPwd(cursor.getString(1), cursor.getString(2)), cursor.getInt(0)});
		}
		cursor.close();
	}
}
