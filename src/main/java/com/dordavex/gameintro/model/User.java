/*
 * Holds a user parsed from JSON, with Type listing the two values userType can take.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

/**
 * @Description 用户
 */
public class User {
	public String uid; // 用户id
	public String username; // 用户名
	public int userType; // 用户类型
	public long timestamp; // 注册时间

	public interface Type {
		int USERNAME = 0; // 用户名登录
		int FAST_REGESTER = 1; // 快速注册
	}

	public static User parseJson(JSONObject object) {
		User user = new User();
		user.uid = object.optString("uid");
		user.username = object.optString("username");
		user.userType = object.optInt("userType");
		// timestamp is read with optLong, so a missing key gives 0 and a value beyond int range is
		// kept whole.
		user.timestamp = object.optLong("timestamp");
		return user;
	}
}
