/*
 * org.json helpers; jsonNvl gives an empty string for a missing field.
 */
package com.welmelix.wowza.util;

import org.json.JSONObject;

public class JsonUtils {

	public static JSONObject getStrToJson(String str) {
		return new JSONObject(str);
	}

	public static String jsonNvl(JSONObject json, String name) {
		return json.optString(name, "");
	}
}
