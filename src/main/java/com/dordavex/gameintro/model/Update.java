/*
 * Holds the details of an app upgrade package parsed from JSON.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

/**
 * @Description 更新数据
 */
public class Update {

	public int id; // 升级包id
	public String name; // 升级包名
	public String downloadUrl; // 下载url
	public int code; // 版本号
	public int force; // 是否强制升级
	public String desc; // 更新描述

	public static Update parseJson(JSONObject object) {
		Update update = new Update();
		update.id = object.optInt("id");
		update.name = object.optString("name");
		update.downloadUrl = object.optString("downloadUrl");
		update.code = object.optInt("code");
		// code and force come back as 0 when their keys are missing, so an absent force reads the
		// same as a force of 0.
		update.force = object.optInt("force");
		update.desc = object.optString("desc");
		return update;
	}
}
