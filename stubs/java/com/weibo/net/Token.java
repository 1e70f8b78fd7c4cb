// Stand-in for the Sina Weibo SDK's OAuth token: a token string and its secret.
package com.weibo.net;

public class Token {
	private final String mToken;
	private final String mSecret;

	public Token(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return mSecret;
	}
}
