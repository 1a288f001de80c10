/*
 * Holds a user account and builds one from a JSON object.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

/**
 * @Description 用户账号
 */
public class Account {
	public String uid; // 用户id
	public String username; // 用户名
	public String password; // 用户密码
	public int type; // 用户类型 0:用户名注册,1:快速注册
	public long timestamp; // 注册时间

	/**
	 * Reads only uid, username and password, each empty when absent; type and timestamp keep their
	 * default 0.
	 */
	public static Account parseJson(JSONObject object) {
		Account account = new Account();
		account.uid = object.optString("uid");
		account.username = object.optString("username");
		account.password = object.optString("password");
		return account;
	}
}
