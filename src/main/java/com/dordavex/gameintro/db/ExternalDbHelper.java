/*
 * Creates and migrates the external database schema used by DbManager. onCreate builds the account
 * and dl_game tables, then replays every upgrade step from version 0, so a fresh install ends with
 * the same schema as an upgraded one.
 */
package com.dordavex.gameintro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ExternalDbHelper extends SQLiteOpenHelper {

	public ExternalDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(AccountDao.CREATE_TABLE);
		db.execSQL(DlGameDao.CREATE_TABLE);
		onUpgrade(db, 0, DbManager.DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step runs only when the upgrade crosses its version, so going from 3 to 5 runs just
		// the steps for 4 and 5.
		if (newVersion >= 2 && oldVersion < 2)
			db.execSQL("ALTER TABLE " + DlGameDao.TABLE_NAME + " ADD COLUMN " + DlGameDao.PACKAGE_NAME + " CHAR");
		if (newVersion >= 3 && oldVersion < 3)
			db.execSQL("CREATE TABLE get_gift(_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name CHAR, code CHAR, desc CHAR, time CHAR)");
		if (newVersion >= 4 && oldVersion < 4)
			db.execSQL("ALTER TABLE get_gift ADD COLUMN icon CHAR");
		if (newVersion >= 5 && oldVersion < 5)
            db.execSQL("CREATE TABLE played_game(_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name CHAR, icon CHAR, downloadUrl CHAR, file_length CHAR, download_state INTEGER, package_name CHAR)");
	}

	/**
	 * The empty body replaces SQLiteOpenHelper's default, which throws on downgrade, so opening
	 * with a lower version keeps the newer schema as it is.
	 */
	@Override
	public void onDowngrade(final SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
