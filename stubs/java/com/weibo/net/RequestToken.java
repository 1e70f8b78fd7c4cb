// Stand-in for the Sina Weibo SDK's RequestToken: the OAuth request token, which takes the
// verifier the authorization page gives back.
package com.weibo.net;

public class RequestToken extends Token {
	private String mVerifier;

	public RequestToken(String token, String secret) {
		super(token, secret);
	}

	public void setVerifier(String verifier) {
		mVerifier = verifier;
	}

	public String getVerifier() {
		return mVerifier;
	}
}
