/*
 * Keeps a record of collected gifts in the get_gift SQLite table, using the database handed out by
 * DbManager.openExternalDb. Every method opens that database and runs one query, or one query per
 * list item. In a finally block it closes any cursor and then calls closeExternalDb, so each open
 * is paired with a close even when a query throws. Rows are matched on the gift's own id column
 * rather than the _id primary key. insertGift avoids duplicates by checking first, and the readers
 * map columns back onto Gift fields by column name.
 */
package com.dordavex.gameintro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordavex.gameintro.model.Gift;

import java.util.ArrayList;

/**
 * 领取过的礼包表
 */
public class GetGiftDao {
	
	// 礼包表
	public static final String TABLE_NAME = "get_gift";
	// 礼包id
	public static final String ID = "id";
	// 礼包名称
	public static final String NAME = "name";
	// 礼包代码
	public static final String CODE = "code";
	// 礼包信息
	public static final String DESC = "desc";
	// 领取时间
	public static final String TIME = "time";
	// 礼包图标
	public static final String ICON = "icon";

	
	/**
	 * The _id column is the table's real key and id is not declared unique, so one row per gift id
	 * depends on the check in insertGift. CHAR columns get TEXT affinity in SQLite, so the numeric
	 * time is stored as text and converted back by getLong on read.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ID+" INTEGER, "+NAME+" CHAR, "+CODE+" CHAR, "+DESC+" CHAR, "+TIME+" CHAR, "+ICON+" CHAR)";
	

	public static void insertGift(Gift g) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id=?",
					new String[] { g.id + "" });
			// An insert happens only when no row with this id exists, so a second call for the
			// same gift changes nothing and keeps the first stored code and time.
			if (!cursor.moveToFirst()) {
					String sql = "INSERT INTO " + TABLE_NAME
							+ "(id, name, code, desc, time, icon)" + " values (?,?,?,?,?,?)";
					Object[] bindArgs = new Object[] { g.id, g.title,
							g.code, g.description, g.time, g.icon };
					db.execSQL(sql, bindArgs);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
	}
	
	/**
	 * Returns null when no row matches. If several rows share the id, only the first one the
	 * cursor yields is mapped.
	 */
	public static Gift queryGiftById(int id) {
		Gift gift = null;
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id=?",
					new String[] { id + "" });
			if (cursor.moveToFirst()) {
				gift = new Gift();
				gift.id = cursor.getInt(cursor.getColumnIndex(ID));
				gift.title = cursor.getString(cursor.getColumnIndex(NAME));
				gift.code = cursor.getString(cursor.getColumnIndex(CODE));
				gift.description = cursor.getString(cursor.getColumnIndex(DESC));
				gift.time = cursor.getLong(cursor.getColumnIndex(TIME));
				gift.icon = cursor.getString(cursor.getColumnIndex(ICON));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
		return gift;
	}
	
	/**
	 * 是否领取过该游戏礼包
	 * @param giftList
	 */
	public static void updateGiftList(ArrayList<Gift> giftList) {
		// One database open serves the whole loop, and each gift gets its own cursor, closed in
		// the inner finally. Gifts with no row keep whatever isGet they arrived with, because the
		// flag is only ever set to true here.
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			for (Gift g : giftList) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("SELECT " + ID + " FROM " + TABLE_NAME
							+ " WHERE " + ID + "=?", new String[] { g.id + "" });
					if (cursor.moveToNext()) {
						g.isGet = true;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
				}

			}
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}
	
	public static ArrayList<Gift> getGiftList() {
		ArrayList<Gift> gList = new ArrayList<Gift>();
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME,
					null);
			while (cursor.moveToNext()) {
				
				Gift gift = new Gift();
				gift.id = cursor.getInt(cursor.getColumnIndex(ID));
				gift.title = cursor.getString(cursor.getColumnIndex(NAME));
				gift.code = cursor.getString(cursor.getColumnIndex(CODE));
				gift.description = cursor.getString(cursor.getColumnIndex(DESC));
				gift.time = cursor.getLong(cursor.getColumnIndex(TIME));
				gift.icon = cursor.getString(cursor.getColumnIndex(ICON));
				gList.add(gift);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
		return gList;
	}
	
}
