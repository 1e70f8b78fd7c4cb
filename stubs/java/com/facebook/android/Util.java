// Stand-in for the Facebook SDK's Util: only the JSON answer parsing the app calls.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	/**
	 * @throws FacebookError when the answer is an error object ({"error":{...}})
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		// Only an "error" object is detected; the SDK's parseJson also handles plain "true" and
		// "false" answers and error_code fields.
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
