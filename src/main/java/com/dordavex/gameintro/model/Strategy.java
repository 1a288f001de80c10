/*
 * Holds a guide's id, title and content, read from JSON keys of the same names; missing keys give
 * 0 or an empty string.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

/**
 * @Description 攻略
 */
public class Strategy {

	public int id; // 攻略id
	public String title; // 攻略标题
	public String content; // 攻略内容

	public static Strategy parseJson(JSONObject object) {
		Strategy strategy = new Strategy();
		strategy.id = object.optInt("id");
		strategy.title = object.optString("title");
		strategy.content = object.optString("content");
		return strategy;
	}
}
