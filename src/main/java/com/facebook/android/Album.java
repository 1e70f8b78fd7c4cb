/*
 * Turns a parsed JSON answer into Album objects. The list parser walks the "data" array in order
 * and passes each element to the single-album parser. Each element yields one list entry, and an
 * element without an id becomes a null entry.
 */
package com.facebook.android;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook photo album, read from Graph JSON answers.
 */
public class Album {
	private String mId;
	private String mName;

	public Album(String id, String name) {
		mId = id;
		mName = name;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * @param json an album list answer, {"data":[{"id":...,"name":...}, ...]}
	 */
	public static List<Album> parseAlbumsFromJson(JSONObject json) throws JSONException {
		List<Album> albums = new ArrayList<Album>();
		// getJSONArray throws JSONException when "data" is absent or is not an array, so the whole
		// parse fails instead of giving an empty list.
		JSONArray data = json.getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			albums.add(parseAlbumFromJson(data.getJSONObject(i)));
		}
		return albums;
	}

	/**
	 * @param json one album, {"id":...} with an optional "name"
	 * @return the album, or null when json has no id
	 */
	public static Album parseAlbumFromJson(JSONObject json) {
		if (!json.has("id")) {
			return null;
		}
		return new Album(json.optString("id"), json.optString("name"));
	}
}
