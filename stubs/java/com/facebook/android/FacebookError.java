// Stand-in for the Facebook SDK's FacebookError: the service answered with an error object.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
