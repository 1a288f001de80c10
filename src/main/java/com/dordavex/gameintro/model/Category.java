/*
 * Holds a category's id, icon, name and description, read from JSON keys of the same names.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

/**
 * @Description 分类
 */
public class Category {

	public int id; // 分类id
	public String icon; // 分类图标
	public String name; // 分类名
	public String desc; // 分类描述

	/**
	 * Absent keys yield 0 or an empty string, not null.
	 */
	public static Category parseJson(JSONObject object) {
		Category category = new Category();
		category.id = object.optInt("id");
		category.icon = object.optString("icon");
		category.name = object.optString("name");
		category.desc = object.optString("desc");
		return category;
	}
}
