// Stand-in for the Facebook SDK's Facebook client. Nothing goes over the network: sign-in
// completes at once and keeps its session in SharedPreferences, the feed dialog completes with
// its parameters, and Graph requests are answered from albums and photos kept in memory.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private static final String PREFS_NAME = "facebook-session";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	/** Albums created through request(), id to name, in creation order. */
	public static final Map<String, String> sAlbums = new LinkedHashMap<String, String>();
	/** Photos posted through request(), by album id; each Bundle holds the request parameters. */
	public static final Map<String, List<Bundle>> sPhotos = new LinkedHashMap<String, List<Bundle>>();
	/** Dialogs opened through dialog(): their parameters, with the action under "action". */
	public static final List<Bundle> sDialogs = new ArrayList<Bundle>();
	private static int sNextId = 1;

	private final String mAppId;
	private String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		// Only the token is checked; the SDK's isSessionValid also requires the expiry time to be
		// unset or not yet passed.
		return mAccessToken != null;
	}

	/**
	 * Signs in at once: reuses the token kept on the device, or makes and keeps a new one, then
	 * completes the listener with it.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String key = KEY_ACCESS_TOKEN + "_" + mAppId;
		mAccessToken = prefs.getString(key, null);
		if (mAccessToken == null) {
			mAccessToken = UUID.randomUUID().toString();
			prefs.edit().putString(key, mAccessToken).commit();
		}
		Bundle values = new Bundle();
		values.putString(KEY_ACCESS_TOKEN, mAccessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	/** authorize() never leaves the app, so there is no activity result to take. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Keeps the dialog's parameters and completes the listener with them. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle shown = new Bundle(parameters);
		shown.putString("action", action);
		synchronized (sDialogs) {
			sDialogs.add(shown);
		}
		// The listener gets the caller's own parameters back, where the SDK passes the values the
		// dialog's web page returned.
		listener.onComplete(parameters);
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
		return request(graphPath, parameters, "GET");
	}

	/**
	 * Answers Graph-style JSON: GET me/albums lists the albums, POST me/albums creates one, POST
	 * {albumId}/photos adds a photo to an album. Anything else answers an error object.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod)
			throws MalformedURLException, IOException {
		try {
			synchronized (Facebook.class) {
				if (graphPath.equals("me/albums") && httpMethod.equals("GET")) {
					JSONArray data = new JSONArray();
					for (Map.Entry<String, String> album : sAlbums.entrySet()) {
						data.put(new JSONObject().put("id", album.getKey()).put("name", album.getValue()));
					}
					return new JSONObject().put("data", data).toString();
				}
				if (graphPath.equals("me/albums") && httpMethod.equals("POST")) {
					String id = String.valueOf(sNextId++);
					sAlbums.put(id, parameters.getString("name"));
					sPhotos.put(id, new ArrayList<Bundle>());
					return new JSONObject().put("id", id).toString();
				}
				List<Bundle> photos = graphPath.endsWith("/photos") && httpMethod.equals("POST")
						? sPhotos.get(graphPath.substring(0, graphPath.lastIndexOf('/'))) : null;
				if (photos != null) {
					String id = String.valueOf(sNextId++);
					Bundle photo = new Bundle(parameters);
					photo.putString("id", id);
					photos.add(photo);
					return new JSONObject().put("id", id).toString();
				}
				return new JSONObject().put("error", new JSONObject().put("type", "GraphMethodException")
						.put("message", "Unsupported request: " + httpMethod + " " + graphPath)).toString();
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
