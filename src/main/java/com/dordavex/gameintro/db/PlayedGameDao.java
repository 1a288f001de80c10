/*
 * Tracks games in the played_game SQLite table, storing each game's name, icon, download URL,
 * downloaded length, download state and package name. Most methods open the database through
 * DbManager.openExternalDb and call closeExternalDb in a finally block after closing their cursor.
 * queryGame instead works on a database the caller passes in and leaves opening and closing to the
 * caller. Progress is written through updateGameLength and updateGameState. The list readers
 * classify games by the sign of download_state, with below zero read as unfinished and above zero
 * as finished. The updaters copy stored state onto Game and Gift objects the caller already holds.
 */
package com.dordavex.gameintro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.util.DlManager;

import java.util.ArrayList;

/**
 * 我玩过的游戏表
 */
public class PlayedGameDao {
	
	// 已玩游戏表
	public static final String TABLE_NAME = "played_game";
	// 游戏id
	public static final String ID = "id";
	// 游戏名称
	public static final String NAME = "name";
	// 游戏图标路径
	public static final String ICON = "icon";
	// 游戏下载地址
	public static final String DOWNLOAD_URL = "downloadUrl";
	// 游戏已下载文件大小
	public static final String FILE_LENGTH = "file_length";
	// 游戏下载状态
	public static final String DOWNLOAD_STATE = "download_state";
	// 游戏包名
	public static final String PACKAGE_NAME = "package_name";

	
	/**
	 * The id column is a plain column, not a key, so the existence check in insertGame is what
	 * keeps one row per game id. file_length is CHAR, which SQLite treats as TEXT affinity, and
	 * getLong converts it back when read.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+ID+" INTEGER, "+NAME+" CHAR, "+ICON+" CHAR, "+DOWNLOAD_URL+" CHAR, "+FILE_LENGTH+" CHAR, "+DOWNLOAD_STATE+" INTEGER, "+PACKAGE_NAME+" CHAR)";
	

	public static void insertGame(Game g) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id=?",
					new String[] { g.id + "" });
			// Existing rows are left untouched, so inserting a game again does not reset its saved
			// length, state or URL; only the update methods change those.
			if (!cursor.moveToFirst()) {
					String sql = "INSERT INTO " + TABLE_NAME
							+ "(id, name, icon, downloadUrl, file_length, download_state, package_name)" + " values (?,?,?,?,?,?,?)";
					Object[] bindArgs = new Object[] { g.id, g.name,
							g.icon, g.downloadUrl, g.fileLength, g.dlState, g.packageName };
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
	 * Returns null when no row has this id, so callers must check the result before using it.
	 */
	public static Game queryGameById(int id) {
		Game game = null;
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id=?",
					new String[] { id + "" });
			if (cursor.moveToFirst()) {
				game = new Game();
				game.id = cursor.getInt(cursor.getColumnIndex(ID));
				game.name = cursor.getString(cursor.getColumnIndex(NAME));
				game.icon = cursor.getString(cursor.getColumnIndex(ICON));
				game.downloadUrl = cursor.getString(cursor
						.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = cursor.getLong(cursor
						.getColumnIndex(FILE_LENGTH));
				game.dlState = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
		return game;
	}
	
	/**
	 * This uses the same column mapping as queryGameById, but on the caller's already open
	 * database. The method neither opens nor closes that database, only its own cursor.
	 */
	public static Game queryGame(SQLiteDatabase db, int gameId) {
		Game game = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE id=?",
					new String[] { gameId + "" });
			if (cursor.moveToFirst()) {
				game = new Game();
				game.id = cursor.getInt(cursor.getColumnIndex(ID));
				game.name = cursor.getString(cursor.getColumnIndex(NAME));
				game.icon = cursor.getString(cursor.getColumnIndex(ICON));
				game.downloadUrl = cursor.getString(cursor
						.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = cursor.getLong(cursor
						.getColumnIndex(FILE_LENGTH));
				game.dlState = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return game;
	}
	
	/**
	 * synchronized on the class, so concurrent length writes run one at a time through open,
	 * update and close. The read methods are not synchronized and can interleave with them. An id
	 * with no row updates nothing and raises no error.
	 */
	public synchronized static void updateGameLength(int id, long length) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			String sql = "UPDATE " + TABLE_NAME + " SET " + FILE_LENGTH + "=?"
					+ " WHERE " + ID + "=?";
			db.execSQL(sql, new Object[] { length, id });
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}
	
	/**
	 * This uses the same class lock as updateGameLength. The stored state decides whether a game
	 * shows up in the unfinished list (below zero), the finished list (above zero) or neither.
	 */
	public synchronized static void updateGameState(int id, int dlState) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			String sql = "UPDATE " + TABLE_NAME + " SET " + DOWNLOAD_STATE + "=?"
					+ " WHERE " + ID + "=?";
			db.execSQL(sql, new Object[] { dlState, id });
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}

	/**
	 * Returns -1 when nothing matches, and the first match when several rows share a package name.
	 * Appending an empty string turns a null argument into the text "null", so null input matches
	 * no ordinary row instead of throwing.
	 */
	public static int queryGameIdByPackageName(String packageName) {
		int gameId = -1;
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT " + ID + " FROM " + TABLE_NAME + " WHERE "
					+ PACKAGE_NAME + "=?", new String[] { packageName + "" });
			if (cursor.moveToFirst()) {
				gameId = cursor.getInt(cursor.getColumnIndex(ID));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
		return gameId;
	}
	
	/**
	 * The name must match exactly through the bound parameter. Returns -1 on no match, and the
	 * first row's id when names repeat.
	 */
	public static int queryGameIdByGameName(String gameName) {
		int gameId = -1;
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT " + ID + " FROM " + TABLE_NAME + " WHERE "
					+ NAME + "=?", new String[] { gameName + "" });
			if (cursor.moveToFirst()) {
				gameId = cursor.getInt(cursor.getColumnIndex(ID));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
		return gameId;
	}

	/**
	 * 获取已玩游戏列表，最多4个
	 * @return
	 */
	public static ArrayList<Game> getGameList() {
		ArrayList<Game> gList = new ArrayList<Game>();
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME,
					null);
			while (cursor.moveToNext()) {
				
				Game game = new Game();
				game.id = cursor.getInt(cursor.getColumnIndex(ID));
				game.name = cursor.getString(cursor.getColumnIndex(NAME));
				game.icon = cursor.getString(cursor.getColumnIndex(ICON));
				game.downloadUrl = cursor.getString(cursor
						.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = cursor.getLong(cursor
						.getColumnIndex(FILE_LENGTH));
				game.dlState = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
				// The limit check runs after the fifth row has been read, so at most four games
				// are added and the loop stops there. The query has no ORDER BY, so which four
				// come back follows whatever order SQLite returns.
				if (gList.size() >= 4) {
					break;
				}
				gList.add(game);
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
	
	/**
	 * 查询未完成的游戏列表
	 * @return
	 */
	public static ArrayList<Game> queryUnfinishGameList() {
		ArrayList<Game> gameList = new ArrayList<Game>();
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
					+ DOWNLOAD_STATE + "<0", null);
			while (cursor.moveToNext()) {
				Game game = new Game();
				game.id = cursor.getInt(cursor.getColumnIndex(ID));
				game.name = cursor.getString(cursor.getColumnIndex(NAME));
				game.icon = cursor.getString(cursor.getColumnIndex(ICON));
				game.downloadUrl = cursor.getString(cursor
						.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = cursor.getLong(cursor
						.getColumnIndex(FILE_LENGTH));
				game.dlState = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
				gameList.add(game);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
		return gameList;
	}

	/**
	 * 查询已完成的游戏列表
	 * @return
	 */
	public static ArrayList<Game> queryFinishGameList() {
		ArrayList<Game> gameList = new ArrayList<Game>();
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE "
					+ DOWNLOAD_STATE + ">0", null);
			while (cursor.moveToNext()) {
				Game game = new Game();
				game.id = cursor.getInt(cursor.getColumnIndex(ID));
				game.name = cursor.getString(cursor.getColumnIndex(NAME));
				game.icon = cursor.getString(cursor.getColumnIndex(ICON));
				game.downloadUrl = cursor.getString(cursor
						.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = cursor.getLong(cursor
						.getColumnIndex(FILE_LENGTH));
				game.dlState = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME));
				gameList.add(game);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
		return gameList;
	}
	
	/**
	 * 获取列表中各游戏的下载状态
	 * @param gameList
	 */
	public static void updateGameList(ArrayList<Game> gameList) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			// Only games with a stored row get their dlState overwritten; the rest keep the value
			// they came with. One database open covers every lookup, and each lookup has its own
			// cursor closed in the inner finally.
			for (Game g : gameList) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("SELECT " + DOWNLOAD_STATE + " FROM " + TABLE_NAME
							+ " WHERE " + ID + "=?", new String[] { g.id + "" });
					if (cursor.moveToNext()) {
						g.dlState = cursor.getInt(cursor
								.getColumnIndex(DOWNLOAD_STATE));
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
	
	/**
	 * 获取相应礼包中游戏的安装信息
	 * @param giftList
	 */
	public static void updateGiftList(ArrayList<Gift> giftList) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			for (Gift g : giftList) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("SELECT " + DOWNLOAD_STATE + " FROM " + TABLE_NAME
							+ " WHERE " + ID + "=?", new String[] { g.gameId + "" });
					if (cursor.moveToNext()) {
						int state = cursor.getInt(cursor
								.getColumnIndex(DOWNLOAD_STATE));
						// 2 表示已安装
						if (state == DlManager.StateCode.OPEN) {
							g.isInstall = true;
						}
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
	
	/**
	 * 获取安装信息
	 * @param g
	 */
	public static void updateGame(Game g) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();

		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT " + DOWNLOAD_STATE + " FROM " + TABLE_NAME
					+ " WHERE " + ID + "=?", new String[] { g.id + "" });
			// Leaves dlState unchanged when the game has no row, which is the single-game form of
			// updateGameList.
			if (cursor.moveToNext()) {
				g.dlState = cursor.getInt(cursor.getColumnIndex(DOWNLOAD_STATE));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			DbManager.getInstance().closeExternalDb();
		}
	}
	
}
