// Stand-in for the Sina Weibo SDK's Weibo client. Nothing goes over the network: authorization
// completes at once with a verifier, the token exchange gives a session, and posts are kept in
// memory and answered with a small JSON string; the timeline answers the kept posts.
package com.weibo.net;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.DialogError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Weibo {
	public static final String APP_KEY = "app_key";
	public static final String APP_SECRET = "app_secret";
	public static final String SERVER = "http://api.t.sina.com.cn/";
	public static final String URL_AUTHENTICATION = SERVER + "oauth/authorize";

	/** Posts made through share2weibo() and POST requests: their parameters, plus "url" for requests. */
	public static final List<Bundle> sPosts = new ArrayList<Bundle>();

	private static Weibo sInstance;

	private String mAppKey;
	private String mAppSecret;
	private RequestToken mRequestToken;
	private AccessToken mAccessToken;

	public static synchronized Weibo getInstance() {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}

	public void setupConsumerConfig(String appKey, String appSecret) {
		mAppKey = appKey;
		mAppSecret = appSecret;
	}

	public RequestToken getRequestToken(Context context, String key, String secret, String callbackUrl)
			throws WeiboException {
		// This stub ignores context, key, secret and callbackUrl, unlike the SDK, which signs its
		// request-token call over the network with them.
		mRequestToken = new RequestToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		return mRequestToken;
	}

	/** Authorizes at once: completes with the request token and a new oauth verifier. */
	public void dialog(Context context, String url, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("oauth_token", mRequestToken.getToken());
		values.putString("oauth_verifier", UUID.randomUUID().toString());
		listener.onComplete(values);
	}

	public void addOauthverifier(String verifier) {
		mRequestToken.setVerifier(verifier);
	}

	/**
	 * Exchanges the verified request token (the last one asked for when null) for the session's
	 * access token.
	 */
	public AccessToken generateAccessToken(Context context, RequestToken requestToken) throws WeiboException {
		RequestToken token = requestToken != null ? requestToken : mRequestToken;
		if (token == null || token.getVerifier() == null) {
			throw new WeiboException("request token is not verified");
		}
		mAccessToken = new AccessToken(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		return mAccessToken;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	/** Keeps the text and picture path as a post. */
	public boolean share2weibo(Activity activity, String accessToken, String tokenSecret, String content,
			String picPath) throws WeiboException {
		Bundle post = new Bundle();
		post.putString("status", content);
		post.putString("pic", picPath);
		synchronized (sPosts) {
			sPosts.add(post);
		}
		return true;
	}

	/**
	 * A POST is kept as a post and answered {"id":...,"text":status}; a GET (the timeline) is
	 * answered with the kept posts, newest first, in the same form.
	 */
	public String request(Context context, String url, WeiboParameters params, String httpMethod,
			AccessToken token) throws WeiboException {
		if (token == null) {
			throw new WeiboException("not signed in");
		}
		try {
			// Any method but POST, whatever the url, gets the kept posts in this stub, with ids
			// counting from 1 for the oldest, so three posts come back as ids 3, 2, 1; the SDK
			// sends every request to url.
			if (!"POST".equals(httpMethod)) {
				JSONArray timeline = new JSONArray();
				synchronized (sPosts) {
					for (int i = sPosts.size() - 1; i >= 0; i--) {
						timeline.put(new JSONObject().put("id", i + 1).put("text", sPosts.get(i).getString("status")));
					}
				}
				return timeline.toString();
			}
			Bundle post = new Bundle();
			post.putString("url", url);
			for (Map.Entry<String, String> param : params.mParams.entrySet()) {
				post.putString(param.getKey(), param.getValue());
			}
			synchronized (sPosts) {
				sPosts.add(post);
				return new JSONObject().put("id", sPosts.size()).put("text", params.getValue("status")).toString();
			}
		} catch (JSONException e) {
			throw new WeiboException(e);
		}
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onWeiboError(WeiboException e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
