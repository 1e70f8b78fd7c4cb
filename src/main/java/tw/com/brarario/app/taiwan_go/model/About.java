/*
 * Holds name/value pairs read from a key-value table whose columns are KEY and VALUE, and looks
 * values up by name. The string constants are item keys expected among those pairs.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class About implements BaseColumns, Serializable {

	private static final long serialVersionUID = 7457949154965879133L;

	public static final String KEY = "Item_Key";
	public static final String VALUE = "Value";

	public static final String DB_VERSION = "db_version";
	public static final String MAP_VERSION = "map_version";

	// package name and url keys
	public static final String HENGCHUN_PKG_NAME = "hengchun_machine_name";
	public static final String HENGCHUN_PKG_URL = "hengchun_machine_url";
	public static final String FUCHENG_PKG_NAME = "tainan_brother_name";
	public static final String FUCHENG_PKG_URL = "tainan_brother_url";
	public static final String LUKANG_PKG_NAME = "lk_guide_name";
	public static final String LUKANG_PKG_URL = "lk_guide_url";

	public static final String[] COLUMNS = { KEY, VALUE };

	/**
	 * Keeps insertion order and allows duplicate names; get returns the first match.
	 */
	private List<NameValuePair> params;

	public About() {
		params = new ArrayList<NameValuePair>();
	}

	public void add(NameValuePair attr) {
		params.add(attr);
	}

	public void remove(NameValuePair attr) {
		params.remove(attr);
	}

	/**
	 * Scans an array snapshot of the list and returns the value of the first pair whose name
	 * equals the argument. Returns null when nothing matches or the list is empty.
	 */
	public String get(String name) {
		String value = null;
		for (Object obj : params.toArray()) {
			NameValuePair pair = (NameValuePair) obj;
			if (pair.getName().equals(name)) {
				value = pair.getValue();
				break;
			}
		}

		return value;
	}

	/**
	 * Returns the live list, so changes made through it are seen by get and toString.
	 */
	public List<NameValuePair> getParams() {
		return this.params;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}

	public void clear() {
		this.params.clear();
	}

	public static	final String ABOUT_MSG = "about_msg";

	public static	final String SHARE_MSG = "share_gmail";

	public static	final String SHARE_LINK = "share_gmail_url";

	/**
	 * One "name = value" line per pair, in list order; an empty list gives an empty string.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (Object obj : params.toArray()) {
			NameValuePair pair = (NameValuePair) obj;
			sb.append(pair.getName()).append(" = ").append(pair.getValue())
					.append("\n");
		}

		return sb.toString();
	}

}
