/*
 * Lazily creates one process-wide manager that hands out the external database and a per-user
 * database. Each is opened on the first request and closed when its counter drops back to zero.
 * Callers must pair every open with a close for this to work.
 */
package com.dordavex.gameintro.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordavex.gameintro.MyApplication;
import com.dordavex.gameintro.util.FileUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class DbManager {

	public static final String EXTERNAL_DB_NAME = FileUtils.DATABASE_DIR + File.separator + "external.db";

	public static final int DATABASE_VERSION = 5;

	private static volatile DbManager instance;

	private SQLiteDatabase mExternalDb;
	private SQLiteDatabase mUserDb;
	private SQLiteOpenHelper mExternalDbHelper;
	private SQLiteOpenHelper mUserDbHelper;
	private AtomicInteger    mExternalOpenCounter;
	private AtomicInteger 	 mUserOpenCounter;

	/**
	 * Double-checked locking on the volatile field builds the instance at most once, even when
	 * several threads race on the first call.
	 */
	public static DbManager getInstance() {
		if (instance == null) {
			synchronized (DbManager.class) {
				if (instance == null) {
					instance = new DbManager();
				}
			}
		}
		return instance;
	}

	private DbManager() {
		mExternalOpenCounter = new AtomicInteger();
		mUserOpenCounter = new AtomicInteger();
		mExternalDbHelper = new ExternalDbHelper(MyApplication.getContext(), EXTERNAL_DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Ignores uid 0; otherwise the file is named from the uid, so uid 42 uses 42.db. It must run
	 * with a nonzero uid before openUserDb, which reads mUserDbHelper.
	 */
	public synchronized void initUserDbHelper(int uid) {
		if (uid != 0) {
			String userDbName = uid + ".db";
			mUserDbHelper = new UserDbHelper(MyApplication.getContext(), userDbName, null, DATABASE_VERSION);
		}
	}

	// Reference-counted open: the database is opened on the first request and closed after the last release
	public synchronized SQLiteDatabase openExternalDb() {
		if (mExternalOpenCounter.incrementAndGet() == 1) {
			mExternalDb = mExternalDbHelper.getWritableDatabase();
		}
		return mExternalDb;
	}

	public synchronized void closeExternalDb() {
		// With two nested opens the counter is 2: the first close drops it to 1 and leaves the
		// connection open, and the second closes it.
		if (mExternalOpenCounter.decrementAndGet() == 0) {
			mExternalDb.close();
		}
	}

	public synchronized SQLiteDatabase openUserDb() {
		if (mUserOpenCounter.incrementAndGet() == 1) {
			mUserDb = mUserDbHelper.getWritableDatabase();
		}
		return mUserDb;
	}

	public synchronized void closeUserDb() {
		if (mUserOpenCounter.decrementAndGet() == 0) {
			mUserDb.close();
		}
	}

}
