/*
 * Holds a reply to a post, read from JSON.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

/**
 * @Description 回复
 */
public class Reply {

	public int id; // 回复id
	public String username; // 回复人
	public String content; // 回复内容
	public String time; // 回复时间

	public static Reply parseJson(JSONObject object) {
		Reply reply = new Reply();
		reply.id = object.optInt("id");
		reply.username = object.optString("username");
		reply.content = object.optString("content");
		// time is read from "reply_time", unlike the other fields, which match their keys.
		reply.time = object.optString("reply_time");
		return reply;
	}
}
