/*
 * Runs the CREATE_TABLE statements of GetGiftDao and PlayedGameDao when the database file named by
 * the caller is first created; that name decides which database file is opened.
 */
package com.dordavex.gameintro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 用户数据库（每个用户一个），存放该用户领取的礼包和玩过的游戏
 */
public class UserDbHelper extends SQLiteOpenHelper {

	public UserDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(GetGiftDao.CREATE_TABLE);
		db.execSQL(PlayedGameDao.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
