/*
 * Holds a gift pack read from JSON, plus claim-result fields and local flags that parseJson never
 * sets.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

/**
 * @Description 礼包
 */
public class Gift {

	public int id; // 礼包id
	public String icon; // 礼包图标
	public int isRecommend; // 是否推荐
	public String title; // 礼包标题
	public String description; // 礼包描述
	public String validNumber; // 有效期
	public String endTime; // 结束时间
	public String code; // 礼包code
	public int lastNum; // 剩余数量
	public int gameId; // 游戏id

	public String data; // 返回礼包status和url
	public String msg; // 返回结果
	public long time; // 领取时间

	public boolean isGet;
	public boolean isInstall;

	/**
	 * validNumber, data, msg, time, isGet and isInstall are not read here and keep their defaults.
	 */
	public static Gift parseJson(JSONObject object) {
		Gift gift = new Gift();
		gift.id = object.optInt("id");
		gift.icon = object.optString("icon");
		// Reads the key "isRecoment" exactly as written; any other key name leaves this at 0.
		gift.isRecommend = object.optInt("isRecoment");
		gift.title = object.optString("title");
		gift.description = object.optString("description");
		gift.lastNum = object.optInt("lastNum");
		gift.endTime = object.optString("endTime");
		gift.code = object.optString("code");
		gift.gameId = object.optInt("gameId");
		return gift;
	}

}
