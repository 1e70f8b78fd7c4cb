// Stand-in for the Sina Weibo SDK's WeiboParameters: the named values of a request.
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
	final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mParams.put(key, value);
	}

	public String getValue(String key) {
		return mParams.get(key);
	}
}
