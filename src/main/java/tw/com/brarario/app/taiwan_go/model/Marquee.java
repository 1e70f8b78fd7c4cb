/*
 * Holds one marquee row with column names as constants; COLUMNS lists all three for a query.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One marquee row: a title and the text shown.
 */
public class Marquee implements BaseColumns {

	public static final String ID = "ID";
	public static final String TITLE = "Fun_title";
	/**
	 * INFO names the Marquee_Name column, whose value getInfo returns.
	 */
	public static final String INFO = "Marquee_Name";

	public static final String[] COLUMNS = { ID, TITLE, INFO };

	private int id;
	private String title;
	private String info;

	public void setId(int id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

}
