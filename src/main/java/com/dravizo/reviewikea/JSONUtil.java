/*
 * Static helpers that parse JSON text into org.json objects or arrays, and flatten objects into
 * string maps; the private constructor prevents instances. Parse failures print a stack trace and
 * come back as null instead of throwing.
 */
package com.dravizo.reviewikea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONUtil {
	
	private JSONUtil() {}
	
	
	/**
	 * An element that is not an object makes the whole result null, while objects with no string
	 * values are left out: [{"a":"1"},{"b":2}] gives one map.
	 */
	public static ArrayList<HashMap<String, String>> objectArrayToArrayList(JSONArray jsonArray) {
		ArrayList<HashMap<String, String>> objects = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				JSONObject object = jsonArray.getJSONObject(i);
				if (object != null) {
					HashMap<String, String> map = objectToHashMap(object);
					if (map != null) {
						objects.add(map);
					}
				}
			} catch (JSONException e) {
				objects = null;
				break;
			}
		}
		
		return objects;
	}
	
	
	public static HashMap<String, String> objectToHashMap(JSONObject jsonObject) {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			try {
				String key = keys.next();
				// Non-string values fail the cast and are skipped, so {"a":1} keeps no entry.
				String value = (String) jsonObject.get(key);
				map.put(key, value);
			} catch (Exception e) {
				// NoOp
			}
		}
		
		// An object with no string values gives null rather than an empty map.
		if (map.size() <= 0) {
			map = null;
		}
		return map;
	}
	
	
	public static JSONObject createJsonObject(String jsonString) {
		// Returns null when the text is not a JSON object.
		JSONTokener tokener = new JSONTokener(jsonString);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(tokener);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	
	public static JSONArray createJsonArray(String jsonString) {
		JSONTokener tokener = new JSONTokener(jsonString);
		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(tokener);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
}
