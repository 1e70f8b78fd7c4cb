/*
 * Static helpers around the shared Weibo instance. authorize sets the consumer key and secret,
 * fetches a request token, and opens an authorization dialog that reports back to the listener.
 * share2weibo, getFriendTimeline, upload and update each read the access token from that same
 * instance and pass it to the request. Results come back as the response string from
 * Weibo.request, and failures reach the caller as exceptions.
 */
package com.weibo.net;

import android.app.Activity;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;

import tw.com.brarario.app.utils.WeiboAuthorizeListener;

/**
 * 微博登入协助
 * 
 * 
 */
public class WeiboHelper {

	private static final String CONSUMER_KEY = Weibo.APP_KEY;
	private static final String CONSUMER_SECRET = Weibo.APP_SECRET;

	/**
	 * Appended as the from parameter of the authorization URL built in authorize.
	 */
	private static final String FROM = "xweibo";

	/**
	 * 开启微博授权画面
	 * @param activity
	 * @param listener 回调
	 */
	public static void authorize(Activity activity,
			WeiboAuthorizeListener listener) {
		Weibo weibo = Weibo.getInstance();
		// The consumer key and secret are set on the singleton before any token is requested from
		// it.
		weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
			
		// On WeiboException the trace is printed, the dialog is never opened, and the listener's
		// onWeiboError tells the user.
		try {
			RequestToken requestToken = weibo.getRequestToken(activity,
					Weibo.APP_KEY, Weibo.APP_SECRET, "weiboandroidsdk://WallPostActivity");
			// With a request token abc, info becomes URL_AUTHENTICATION followed by
			// ?display=wap2.0&oauth_token=abc&from=xweibo.
			String info = Weibo.URL_AUTHENTICATION + "?display=wap2.0&oauth_token="
					+ requestToken.getToken() + "&from=" + FROM;
			weibo.dialog(activity, info,listener);
		} catch (WeiboException e) {
			e.printStackTrace();
			listener.onWeiboError(e);
		}
	}
	
	public static void share2weibo(Activity activity,  String tweet, String file) throws WeiboException{
		Weibo weibo=Weibo.getInstance();		
		weibo.share2weibo(activity, weibo.getAccessToken().getToken() , weibo.getAccessToken().getSecret(), tweet, file);
		
	}
	
	
	public static String getFriendTimeline(Activity activity) throws MalformedURLException, IOException, WeiboException{
		Weibo weibo=Weibo.getInstance();
		// Only the source parameter is sent, and the GET is given whatever access token the
		// singleton currently holds.
		String url=Weibo.SERVER + "statuses/" + "friends_timeline.json";		
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", Weibo.APP_KEY);
		return weibo.request(activity,url,bundle,"GET",weibo.getAccessToken());
	}
	
	/**
	 * 上傳圖片並發送微博
	 * @param activity
	 * @param source
	 * @param file
	 * @param status
	 * @param lon
	 * @param lat
	 * @return
	 * @throws WeiboException
	 */
	public static String upload(Activity activity, String source,String file, String status,String lon,String lat) throws WeiboException{
		Weibo weibo=Weibo.getInstance();
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		bundle.add("pic",file);
		bundle.add("status", status);
		// lon and lat are each added only when non-null and non-empty, so a post without a
		// location omits both keys instead of sending blanks.
		if (!TextUtils.isEmpty(lon)) {
				bundle.add("lon", lon);
		}
		if (!TextUtils.isEmpty(lat)) {
				bundle.add("lat", lat);
		}
		String url = Weibo.SERVER + "statuses/" + "upload.json";
		try {
				return weibo.request(activity, url, bundle,
					"POST", weibo.getAccessToken());
		} catch (WeiboException e) {
				throw new WeiboException(e);
		}
	}
	
	/**
	 * 發送微博文字
	 * @param activity
	 * @param source
	 * @param status
	 * @param lon
	 * @param lat
	 * @return
	 * @throws WeiboException
	 */
	public static String update(Activity activity, String source,String status,String lon,String lat) throws WeiboException{
		Weibo weibo=Weibo.getInstance();
		WeiboParameters bundle = new WeiboParameters();
		bundle.add("source", source);
		
		// This takes the same parameters as upload except pic, and they are posted to update.json
		// instead.
		bundle.add("status", status);
		
		if (!TextUtils.isEmpty(lon)) {
				bundle.add("lon", lon);
		}
		
		if (!TextUtils.isEmpty(lat)) {
				bundle.add("lat", lat);
		}
		String url = Weibo.SERVER + "statuses/" + "update.json";
				return weibo.request(activity, url, bundle,
					"POST", weibo.getAccessToken());
		
	}
}
