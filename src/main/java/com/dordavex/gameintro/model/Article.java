/*
 * Holds a community post and fills each field from the JSON key of the same name.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

/**
 * @Description 社区文章
 */
public class Article {

	public int id; // 主题id
	public String title; // 主题标题
	public String content; // 主题内容
	public String time; // 发布时间
	public String username; // 用户名
	public String icon; // 用户头像
	public int isNew;

	/**
	 * Missing keys give 0 for the int fields and an empty string for the text fields, so an absent
	 * id looks the same as id 0.
	 */
	public static Article parseJson(JSONObject object) {
		Article article = new Article();
		article.id = object.optInt("id");
		article.title = object.optString("title");
		article.content = object.optString("content");
		article.time = object.optString("time");
		article.username = object.optString("username");
		article.icon = object.optString("icon");
		article.isNew = object.optInt("isNew");
		return article;
	}
}
