/*
 * Holds a guide shown on the home page, together with the ids of the guides before and after it.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

public class HomePageStrategy {
	public int id; // 攻略id
	public int type_id; // 攻略分类id
	public String title; // 攻略标题
	public String icon; // 攻略图片
	public String des; // 攻略描述
	public String author; // 攻略作者
	public String source; // 攻略来源
	public String pubTime; // 发布时间
	public String content; // 攻略内容
	public int preAid; // 前一个攻略id
	public int nextAid; // 下一个攻略id
	
	public static HomePageStrategy parseJson(JSONObject object) {
		HomePageStrategy homepagestrategy = new HomePageStrategy();
		homepagestrategy.id = object.optInt("id");
		homepagestrategy.type_id = object.optInt("type_id");
		homepagestrategy.title = object.optString("title");
		// icon is read from "image" and des from "description", so these two fields differ from
		// their JSON names.
		homepagestrategy.icon = object.optString("image");
		homepagestrategy.des = object.optString("description");
		homepagestrategy.author = object.optString("author");
		homepagestrategy.source = object.optString("source");
		homepagestrategy.pubTime = object.optString("pubTime");
		homepagestrategy.content = object.optString("content");
		// A missing neighbour key gives 0, which cannot be told apart from an id of 0.
		homepagestrategy.preAid = object.optInt("preAid");
		homepagestrategy.nextAid = object.optInt("nextAid");
		return homepagestrategy;
	}
}
