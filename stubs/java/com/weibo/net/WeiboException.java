// Stand-in for the Sina Weibo SDK's WeiboException: a Weibo call failed.
package com.weibo.net;

public class WeiboException extends Exception {

	public WeiboException(String message) {
		super(message);
	}

	public WeiboException(Exception cause) {
		super(cause);
	}
}
