/*
 * Stores saved login accounts in the account table of the shared external database. Passwords go
 * through Base64.encode before being written and Base64.decode after being read. Every method
 * opens the database through DbManager and releases it in a finally block. Writes come from a bulk
 * file import, a login upsert and two password updates. Reads check for a uid, fetch one password,
 * or list all accounts sorted by timestamp.
 */
package com.dordavex.gameintro.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordavex.gameintro.model.Account;
import com.dordavex.gameintro.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class AccountDao {

	public static final String TABLE_NAME       = "account";
	public static final String TYPE             = "type";
	public static final String UID              = "uid";
	public static final String USERNAME         = "username";
	public static final String PASSWORD         = "password";
	public static final String TIMESTAMP        = "timestamp";


	/**
	 * Rows are keyed by an autoincrement _id, and uid has no unique constraint, so keeping one row
	 * per uid is up to the writers; loginSuccess checks for the uid first.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
	        + TYPE + " INTEGER, " + UID + " CHAR, " + USERNAME + " CHAR, " + PASSWORD + " CHAR, " + TIMESTAMP + " CHAR)";

	/**
	 * Imports the list in one transaction, so either every row is committed or, if any insert
	 * throws, none are. Type is written as 0 for each row, and no existing uid is checked, so
	 * importing a uid already stored adds a second row for it.
	 */
	public static void insertFileAccountList(ArrayList<Account> accountList) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		db.beginTransaction();
		try {
			for(Account account : accountList) {
				Cursor c = null;
				try {
					db.execSQL(
							"INSERT INTO " + TABLE_NAME + "(" + TYPE + ", " + UID + ", " + USERNAME + ", " + PASSWORD + ", " + TIMESTAMP + ") " +
							"values (?,?,?,?,?)",
							new Object[]{0, account.uid, account.username, Base64.encode(account.password.getBytes()), account.timestamp});
				} finally {
					if (c != null)
						c.close();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			DbManager.getInstance().closeExternalDb();
		}
	}

	public static boolean containsAccount(String uid) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		boolean b = false;
		try {
			c = db.rawQuery("SELECT " + UID + " FROM " + TABLE_NAME + " WHERE " + UID + "=?", new String[]{uid});
			// moveToFirst is true when at least one row matches the uid, and that alone is the
			// answer.
			b = c.moveToFirst();
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
		return b;
	}

	public static String getPassword(String uid) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		// Returned unchanged when no row matches; if several rows share the uid, only the first
		// row the query returns is decoded.
		String password = "";
		try {
			c = db.rawQuery("SELECT " + PASSWORD + " FROM " + TABLE_NAME + " WHERE " + UID + "=?", new String[]{uid});
			if (c.moveToFirst())
				password = Base64.decode(c.getString(c.getColumnIndex(PASSWORD)));
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
		return password;
	}

	public static boolean isEmpty() {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		boolean b = true;
		try {
			c = db.rawQuery("SELECT " + UID + " FROM " + TABLE_NAME, null);
			b = !c.moveToFirst();
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
		return b;
	}

	/**
	 * Updates type, username, password and timestamp of every row with this uid, or inserts a new
	 * row when none exists. The check and the write share one transaction, so they are committed
	 * together.
	 */
	public static void loginSuccess(Account account) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		db.beginTransaction();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + UID + " FROM " + TABLE_NAME + " WHERE " + UID + "=?", new String[]{account.uid});
			if (c.moveToFirst())
				db.execSQL(
						"UPDATE " + TABLE_NAME + " SET " + TYPE + "=?, " + USERNAME + "=?, " + PASSWORD + "=?, " + TIMESTAMP + "=? " +
								"WHERE " + UID + "=?",
						new Object[]{account.type, account.username, Base64.encode(account.password.getBytes()), account.timestamp, account.uid});
			else
				db.execSQL(
						"INSERT INTO " + TABLE_NAME + "(" + TYPE + ", " + UID + ", " + USERNAME + ", " + PASSWORD + ", " + TIMESTAMP + ") " +
								"values (?,?,?,?,?)",
						new Object[]{account.type, account.uid, account.username, Base64.encode(account.password.getBytes()), account.timestamp});
			db.setTransactionSuccessful();
		} finally {
			if (c != null)
				c.close();
			db.endTransaction();
			DbManager.getInstance().closeExternalDb();
		}
	}

	public static ArrayList<Account> getAccountList() {
		ArrayList<Account> accountList = new ArrayList<Account>();
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM " + TABLE_NAME, null);
			while (c.moveToNext()) {
				Account account = new Account();
				account.type = c.getInt(c.getColumnIndex(TYPE));
				account.uid = c.getString(c.getColumnIndex(UID));
				account.username = c.getString(c.getColumnIndex(USERNAME));
				account.password = Base64.decode(c.getString(c.getColumnIndex(PASSWORD)));
				// The timestamp column is declared CHAR, and getLong turns the stored value back
				// into a number for sorting.
				account.timestamp = c.getLong(c.getColumnIndex(TIMESTAMP));
				accountList.add(account);
			}
		} finally {
			if (c != null)
				c.close();
			DbManager.getInstance().closeExternalDb();
		}
		if (accountList.size() > 0)
			Collections.sort(accountList, new AccountComparator());
		return accountList;
	}

	/**
	 * Writes the empty password directly, without Base64 encoding, and stamps the row with the
	 * current time, which moves the account to the front of getAccountList.
	 */
	public static void clearPassword(String uid) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			db.execSQL(
					"UPDATE " + TABLE_NAME + " SET " + PASSWORD + "=?, " + TIMESTAMP + "=? WHERE " + UID + "=?",
					new Object[]{"", System.currentTimeMillis(), uid});
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}

	/**
	 * Like clearPassword but stores the new password Base64-encoded; an unknown uid simply updates
	 * no row.
	 */
	public static void changePassword(String uid, String passWord) {
		SQLiteDatabase db = DbManager.getInstance().openExternalDb();
		try {
			db.execSQL(
					"UPDATE " + TABLE_NAME + " SET " + PASSWORD + "=?, " + TIMESTAMP + "=? WHERE " + UID + "=?",
					new Object[]{Base64.encode(passWord.getBytes()), System.currentTimeMillis(), uid});
		} finally {
			DbManager.getInstance().closeExternalDb();
		}
	}

	// Newest timestamp first
	private static class AccountComparator implements Comparator<Account> {
		@Override
		public int compare(Account a1, Account a2) {
			// Returns 1 when a1 is older, which puts a2 first: with timestamps 100 and 200,
			// compare gives 1 and the 200 account sorts ahead.
			return (a1.timestamp < a2.timestamp ? 1 : (a1.timestamp == a2.timestamp ? 0 : -1));
		}
	}

}
