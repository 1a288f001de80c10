/*
 * Holds a news item and fills it from JSON keys of the same names.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

public class News {
	public int id; // 新闻id
	public int type; // 新闻类型
	public String title; // 新闻标题
	public String author; // 新闻作者
	public String source; // 新闻来源
	public String pubTime; // 发布时间
	public String content; // 新闻内容
	
	public static News parseJson(JSONObject object) {
		News news = new News();
		news.id = object.optInt("id");
		news.type = object.optInt("type");
		news.title = object.optString("title");
		news.author = object.optString("author");
		news.source = object.optString("source");
		news.content = object.optString("content");
		// pubTime is kept as a raw string, with no date parsing, so its format is whatever the
		// server sends.
		news.pubTime = object.optString("pubTime");
		return news;
	}
}
