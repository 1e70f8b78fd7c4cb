/*
 * Holds one search keyword row, with column names as constants and COLUMNS listing both.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One keyword row of the search table.
 */
public class Keyword implements BaseColumns {

	public static final String ID = "ID";
	public static final String KEYWORD = "Search_keyword";

	/**
	 * As a projection, ID is index 0 and KEYWORD index 1.
	 */
	public static final String[] COLUMNS = { ID, KEYWORD };

	private int id;
	private String keyword;

	public void setId(int id) {
		this.id = id;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

}
