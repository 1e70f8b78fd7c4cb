// Stand-in for the Sina Weibo SDK's AccessToken: the OAuth token a signed-in session posts with.
package com.weibo.net;

public class AccessToken extends Token {

	public AccessToken(String token, String secret) {
		super(token, secret);
	}
}
