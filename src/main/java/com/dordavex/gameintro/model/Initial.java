/*
 * Holds the single gamedisplay string from a JSON object; it is empty when the key is missing.
 */
package com.dordavex.gameintro.model;

import org.json.JSONObject;

public class Initial {
	public String gamedisplay;
	
	public static Initial parseJson(JSONObject object) {
		Initial initial = new Initial();
		initial.gamedisplay= object.optString("gamedisplay");
		return initial;
	}
}
