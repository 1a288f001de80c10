/*
 * Holds a forum and the list of Game entries parsed from its "data" array.
 */
package com.dordavex.gameintro.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 论坛
 */
public class Forum {

	public int id; // 论坛id
	public String name; // 论坛名称
	public ArrayList<Game> categories; // 论坛分类

	public static Forum parseJson(JSONObject object) {
		Forum forum = new Forum();
		forum.id = object.optInt("id");
		forum.name = object.optString("name");
		JSONArray array = object.optJSONArray("data");
		// Without a "data" array, categories stays null rather than empty, so it must be checked
		// before iterating.
		if (array != null) {
			forum.categories = new ArrayList<Game>();
			for (int i = 0; i < array.length(); i++) {
				Game category = Game.parseJson(array.optJSONObject(i));
				forum.categories.add(category);
			}
		}
		return forum;
	}
}
