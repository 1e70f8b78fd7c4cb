/*
 * Holds one check-in row, with the table's column names as constants and COLUMNS listing both.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One row of the user's check-in table. ref_id is stored as INTEGER but kept here as a string.
 */
public class CheckIn implements BaseColumns {

	/**
	 * Same name as BaseColumns._ID, the key column Android cursor adapters look for.
	 */
	public static final String ID = "_id";
	public static final String REF_ID = "ref_id";

	public static final String[] COLUMNS = { ID, REF_ID };

	private int id;
	private String refId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

}
