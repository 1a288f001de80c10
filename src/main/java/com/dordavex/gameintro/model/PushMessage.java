/*
 * Holds a push notification's title, message, type, target id and url, read from JSON.
 */
package com.dordavex.gameintro.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class PushMessage {
	public String title;
	public String message;
	public String type;
	public int tid;
	public String url;
	/**
	 * parseJson never fills Data, so it stays null unless other code sets it.
	 */
	public ArrayList<Game> Data;

	public static PushMessage parseJson(JSONObject object) {
		PushMessage pushmessage = new PushMessage();
		pushmessage.title = object.optString("title");
		pushmessage.message = object.optString("message");
		pushmessage.type = object.optString("type");
		pushmessage.tid = object.optInt("tid");
		pushmessage.url = object.optString("url");
		return pushmessage;
	}
}
