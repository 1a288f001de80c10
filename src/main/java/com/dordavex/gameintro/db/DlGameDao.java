/*
 * Tracks downloaded games in the dl_game table of the external database, looked up by the game id
 * column rather than the autoincrement _id. insertGame adds a row only for an unseen id, and two
 * updates change the file length or the download state. The query methods rebuild Game objects or
 * return ids, with -1 when nothing matches. updateGameList, updateGiftList and updateGame copy
 * stored states onto objects the caller already holds instead of returning new ones. Each method
 * except queryGame opens the shared database through DbManager and releases it in a finally block.
 */
package com.dordavex.gameintro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordavex.gameintro.model.Game;
import com.dordavex.gameintro.model.Gift;
import com.dordavex.gameintro.util.DlManager;

import java.util.ArrayList;

public class DlGameDao {

	public static final String TABLE_NAME 	    = "dl_game";
	public static final String ID              	= "id";
	public static final String NAME            	= "name";
	public static final String PACKAGE_NAME     = "package_name";
    public static final String ICON             = "icon";
	public static final String DOWNLOAD_URL   	= "downloadUrl";
    public static final String FILE_LENGTH     	= "file_length";
	public static final String DOWNLOAD_STATE   = "download_state";


	/**
	 * package_name is missing from this statement; ExternalDbHelper adds it in the version 2
	 * upgrade step, which onCreate also runs, so the column exists on every database.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	        + ID + " INTEGER, " + NAME + " CHAR, " + ICON + " CHAR, " + DOWNLOAD_URL + " CHAR, "
	        + FILE_LENGTH + " CHAR, " + DOWNLOAD_STATE + " INTEGER)";


	/**
	 * Inserts only when no row has this id, so repeated calls for one game leave the first row,
	 * including its download state, unchanged.
	 */
	public static void insertGame(Game game) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		try {
			// The id is bound as a string; SQLite's INTEGER affinity on the id column makes it
			// compare equal to the stored number.
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + ID + "=?", new String[]{"" + game.id});
			if (!c.moveToFirst()) {
				db.execSQL(
						"INSERT INTO " + TABLE_NAME + "(" + ID + ", " + NAME + ", " + ICON + ", " + DOWNLOAD_URL + ", " + FILE_LENGTH + ", " +
								DOWNLOAD_STATE + ", " + PACKAGE_NAME + ") " +
								"values (?,?,?,?,?,?,?)",
						new Object[]{game.id, game.name, game.icon, game.downloadUrl, game.fileLength, game.dlState, game.packageName});
			}
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
	}

	public static Game queryGameById(int gameId) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		// Stays null when no row matches, so callers must check for null before using the result.
		Game game = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + ID + "=?", new String[]{"" + gameId});
			if (c.moveToFirst()) {
				game = new Game();
				game.id = c.getInt(c.getColumnIndex(ID));
				game.name = c.getString(c.getColumnIndex(NAME));
				game.icon = c.getString(c.getColumnIndex(ICON));
				game.downloadUrl = c.getString(c.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = c.getLong(c.getColumnIndex(FILE_LENGTH));
				game.dlState = c.getInt(c.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = c.getString(c.getColumnIndex(PACKAGE_NAME));
			}
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
		return game;
	}

	/**
	 * Same mapping as queryGameById, but it uses a database the caller supplies and neither opens
	 * nor closes it. That lets it run inside the caller's own open or transaction.
	 */
	public static Game queryGame(SQLiteDatabase db, int gameId) {
		Cursor c = null;
		Game game = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + ID + "=?", new String[]{"" + gameId});
			if (c.moveToFirst()) {
				game = new Game();
				game.id = c.getInt(c.getColumnIndex(ID));
				game.name = c.getString(c.getColumnIndex(NAME));
				game.icon = c.getString(c.getColumnIndex(ICON));
				game.downloadUrl = c.getString(c.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = c.getLong(c.getColumnIndex(FILE_LENGTH));
				game.dlState = c.getInt(c.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = c.getString(c.getColumnIndex(PACKAGE_NAME));
			}
		} finally {
			if (c != null)
				c.close();
		}
		return game;
	}

	/**
	 * Synchronized on the DlGameDao class, so this method and updateGameState never run at the
	 * same time; the other methods here are not synchronized.
	 */
	public synchronized static void updateGameLength(int gameId, long fileLength) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			db.execSQL("UPDATE " + TABLE_NAME + " SET " + FILE_LENGTH + "=? WHERE " + ID + "=?", new Object[]{fileLength, gameId});
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}

	public synchronized static void updateGameState(int gameId, int state) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			db.execSQL("UPDATE " + TABLE_NAME + " SET " + DOWNLOAD_STATE + "=? WHERE " + ID + "=?", new Object[]{state, gameId});
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}

    public static int queryGameIdByPackageName(String packageName) {
        SQLiteDatabase db = DbManager.getInstance().openExternalDb();
        Cursor c = null;
        // -1 is the not-found result; when several rows share the package name, only the first row
        // returned is used.
        int id = -1;
        try {
            c = db.rawQuery("SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + PACKAGE_NAME + "=?", new String[]{"" + packageName});
            if (c.moveToFirst())
                id = c.getInt(c.getColumnIndex(ID));
        } finally {
            if (c != null)
                c.close();
            DbManager.getInstance().closeExternalDb();
        }
        return id;
    }

    /**
     * Matches the name exactly, case included under SQLite's default text comparison, with the
     * same -1 fallback.
     */
    public static int queryGameIdByGameName(String gameName) {
        SQLiteDatabase db = DbManager.getInstance().openExternalDb();
        Cursor c = null;
        int id = -1;
        try {
            c = db.rawQuery("SELECT " + ID + " FROM " + TABLE_NAME + " WHERE " + NAME + "=?", new String[]{"" + gameName});
            if (c.moveToFirst())
                id = c.getInt(c.getColumnIndex(ID));
        } finally {
            if (c != null)
                c.close();
            DbManager.getInstance().closeExternalDb();
        }
        return id;
    }

	/**
	 * Returns every row whose download state equals the argument, or an empty list when none
	 * match, never null.
	 */
	public static ArrayList<Game> queryGameList(int downloadState) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		ArrayList<Game> gameList = new ArrayList<>();
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + DOWNLOAD_STATE + "=?", new String[]{"" + downloadState});
			while(c.moveToNext()) {
				Game game = new Game();
				game.id = c.getInt(c.getColumnIndex(ID));
				game.name = c.getString(c.getColumnIndex(NAME));
				game.icon = c.getString(c.getColumnIndex(ICON));
				game.downloadUrl = c.getString(c.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = c.getLong(c.getColumnIndex(FILE_LENGTH));
				game.dlState = c.getInt(c.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = c.getString(c.getColumnIndex(PACKAGE_NAME));
				gameList.add(game);
			}
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
		return gameList;
	}

	public static ArrayList<Game> queryUnfinishGameList() {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		ArrayList<Game> gameList = new ArrayList<>();
		try {
			// Negative states count as unfinished here and positive ones as finished in
			// queryFinishGameList, so rows with state 0 appear in neither list.
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + DOWNLOAD_STATE+ "<0", null);
			while(c.moveToNext()) {
				Game game = new Game();
				game.id = c.getInt(c.getColumnIndex(ID));
				game.name = c.getString(c.getColumnIndex(NAME));
				game.icon = c.getString(c.getColumnIndex(ICON));
				game.downloadUrl = c.getString(c.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = c.getLong(c.getColumnIndex(FILE_LENGTH));
				game.dlState = c.getInt(c.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = c.getString(c.getColumnIndex(PACKAGE_NAME));
				gameList.add(game);
			}
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
		return gameList;
	}

	public static ArrayList<Game> queryFinishGameList() {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		ArrayList<Game> gameList = new ArrayList<>();
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + DOWNLOAD_STATE + ">0", null);
			while(c.moveToNext()) {
				Game game = new Game();
				game.id = c.getInt(c.getColumnIndex(ID));
				game.name = c.getString(c.getColumnIndex(NAME));
				game.icon = c.getString(c.getColumnIndex(ICON));
				game.downloadUrl = c.getString(c.getColumnIndex(DOWNLOAD_URL));
				game.fileLength = c.getLong(c.getColumnIndex(FILE_LENGTH));
				game.dlState = c.getInt(c.getColumnIndex(DOWNLOAD_STATE));
				game.packageName = c.getString(c.getColumnIndex(PACKAGE_NAME));
				gameList.add(game);
			}
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
		return gameList;
	}

	/**
	 * Overwrites each game's dlState in place with the stored value; games with no row keep the
	 * state they already had.
	 */
	public static void updateGameList(ArrayList<Game> gameList) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			for (Game game : gameList) {
				Cursor c = null;
				try {
					c = db.rawQuery("SELECT " + DOWNLOAD_STATE + " FROM " + TABLE_NAME + " WHERE " + ID + "=?", new String[]{"" + game.id});
					if (c.moveToNext())
						game.dlState = c.getInt(c.getColumnIndex(DlGameDao.DOWNLOAD_STATE));
				} finally {
					if (c != null)
						c.close();
				}
			}
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}

	/**
	 * Sets isInstall to true for gifts whose game row has the checked state, and never resets it
	 * to false.
	 */
	public static void updateGiftList(ArrayList<Gift> giftList) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			for (Gift gift : giftList) {
				Cursor c = null;
				try {
					c = db.rawQuery("SELECT " + DOWNLOAD_STATE + " FROM " + TABLE_NAME + " WHERE " + ID + "=?", new String[]{"" + gift.gameId});
					if (c.moveToNext()) {
						int state = c.getInt(c.getColumnIndex(DlGameDao.DOWNLOAD_STATE));
						// state 2 marks an installed game
						if (state == DlManager.StateCode.OPEN)
							gift.isInstall = true;
					}
				} finally {
					if (c != null)
						c.close();
				}
			}
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}

	/**
	 * Single-object form of updateGameList: refreshes game.dlState from the table and leaves it
	 * unchanged when the id is absent.
	 */
	public static void updateGame(Game game) {
        SQLiteDatabase db = DbManager.getInstance().openExternalDb();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT " + DOWNLOAD_STATE + " FROM " + TABLE_NAME + " WHERE " + ID + "=?", new String[]{"" + game.id});
            if (c.moveToNext())
                game.dlState = c.getInt(c.getColumnIndex(DlGameDao.DOWNLOAD_STATE));
        } finally {
            if (c != null)
                c.close();
            DbManager.getInstance().closeExternalDb();
        }
	}

}
