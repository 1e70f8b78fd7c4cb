/*
 * Holds one search history row, with column names as constants and COLUMNS listing both.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One row of the user's search history table.
 */
public class SearchHistory implements BaseColumns {

	/**
	 * Same name as BaseColumns._ID, the key column Android cursor adapters look for.
	 */
	public static final String ID = "_id";
	public static final String KEYWORD = "keyword";

	public static final String[] COLUMNS = { ID, KEYWORD };

	private int id;
	private String keyword;

	public int getId() {
		return id;
	}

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
