/*
 * Static helpers for HTTP traffic: DownloadFrom fetches a URL into memory, requestHttpPost sends a
 * URL-encoded form post and returns the response text, and decodeStream drains a stream into a
 * byte array for the post. getBoundaryMessage builds the headers of a multipart form upload. The
 * nested PARAM and RETURN_CODE interfaces hold string constants named for request fields and
 * response codes.
 */
package tw.com.brarario.app.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;

public class HttpUtils {

	private static final String TAG = "HttpUtils";

	/**
	 * Returns the whole body as bytes, or null if opening or reading fails. The stream is read one
	 * byte at a time through a buffer, and once opened it is closed in every case.
	 */
	public static byte[] DownloadFrom(String url) {

		BufferedInputStream bis = null;

		try {
			URL urlCon = new URL(url);
			URLConnection con = urlCon.openConnection();
			InputStream in = con.getInputStream();
			bis = new BufferedInputStream(in);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;

			while ((current = bis.read()) != -1) {

				baf.append((byte) current);
			}

			return baf.toByteArray();

		} catch (Exception e) {

			e.printStackTrace();
			return null;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Creates a new client for each call and shuts its connection manager down in finally, so no
	 * connection outlives the call. The returned text is the response body, decoded with the
	 * platform default charset, followed directly by each cookie's toString. On a protocol or IO
	 * failure, whatever was appended so far is returned, possibly an empty string.
	 */
	public static String requestHttpPost(String url, List<NameValuePair> param) {

		StringBuilder sb = new StringBuilder();

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		String cookie;
		if (param.contains(PARAM.COOKIE)) {
			cookie = param.get(param.indexOf(PARAM.COOKIE)).toString();
			httpPost.addHeader(PARAM.SET_COOKIE, cookie);
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);

			HttpEntity httpEntity = response.getEntity();
			Log.i(TAG, "response status: "
					+ String.valueOf(response.getStatusLine()));

			if (httpEntity != null) {
				byte[] respData = decodeStream(httpEntity.getContent());
				if (respData != null && respData.length > 0) {
					sb.append(new String(respData));
				}
			}
			
			Log.i(TAG, "Post cookies");
			List<Cookie> cookies = httpClient.getCookieStore().getCookies();
			if (!cookies.isEmpty()) {
				for (int i = 0; i < cookies.size(); i++) {
					sb.append(cookies.get(i).toString());
				}
				Log.i(TAG, "cookie count: " + cookies.size());
			} else {
				Log.i(TAG, "no cookie");
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		return sb.toString();
	}

	/**
	 * Produces the multipart prefix: an opening boundary, one form-data part per parameter each
	 * closed by a boundary line, then the file part's headers ending in a blank line, ready for
	 * the file bytes. The content type comes from the text after the last dot, so "photo.jpg"
	 * gives "image/jpg". A name with no dot, "photo", gives "image/photo" because lastIndexOf
	 * returns -1.
	 */
	private static String getBoundaryMessage(String boundary,
			Hashtable<String, String> params, String fileField,
			String fileName) {

		StringBuffer res = new StringBuffer("--").append(boundary)
				.append("\r\n");

		Enumeration<String> keys = params.keys();

		while (keys.hasMoreElements()) {

			String key = keys.nextElement();
			String value = params.get(key);

			res.append("Content-Disposition: form-data; name=\"")
					.append(key).append("\"\r\n")
					.append("\r\n").append(value).append("\r\n")
					.append("--").append(boundary).append("\r\n");
		}

		res.append("Content-Disposition: form-data; name=\"").append(fileField)
				.append("\"; filename=\"").append(fileName).append("\"\r\n")
				.append("Content-Type: ")
				.append("image/" + fileName.substring(fileName.lastIndexOf(".") + 1))
				.append("\r\n")
				.append("\r\n");

		return res.toString();
	}

	// 將 InputStream 轉換成 byte[]
	public static byte[] decodeStream(InputStream is) {

		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;

			while ((current = bis.read()) != -1) {

				baf.append((byte) current);
			}

			return baf.toByteArray();

		} catch (Exception e) {

			e.printStackTrace();
			return null;

		} finally {

			try {
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public interface PARAM {
		String FUNC = "func";
		String LOGIN = "login";
		String ACCOUNT = "account";
		String PASSWORD = "password";
		String MOBILE_ID = "mobile";
		String ADD_COMMENT = "addcomment";
		String UPLOAD = "fileupload";
		String UPLOAD_TYPE = "utype";
		String POI_PHOTO = "poiphoto";
		String IMEI = "imei";
		String MODEL = "pmodel";
		String LANGUAGE = "lan";
		String EMAIL = "email";
		String NICKNAME = "nickname";
		String CONTENT = "content";
		String COOKIE = "cookie";
		String SET_COOKIE = "set-cookie";
		String STORE_ID = "sid";
		String POI_ID = "poiid";
		String COMMENT_ID = "scid";
		String STAR = "star";
		String QTY = "limit";
		String OFFSET = "offset";
		String JSON = "jdata";
		String ACTION = "act";
		String MEMBER_ID = "memberid";
		/**
		 * Interface fields are implicitly public static final, so this int is a shared constant
		 * like the strings above it.
		 */
		public int DEFAULT_MEMBER_ID = 0;
	}

	public interface RETURN_CODE {
		String STATUS = "status";
		String OK = "ok";
		String ERROR = "error";
		String COOKIE = "cookie";
		String FAIL = "fail";
		String POI_ID = "poiid";
		String ID = "id";
		String DATA = "data";
		String RESULT = "result";
		String ALL = "all";
		String LIMIT = "limit";
		String OFFSET = "offset";
	}
}
