/*
 * Holds one traffic type row: key, type code and title, with column names as constants.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One traffic type row: its type code and title.
 */
public class TrafficType implements BaseColumns {

	public static final String ID = "ID";
	public static final String TYPE = "Tra_Num";
	/**
	 * NAME maps to the Title column, not to TrafficInfo's Tra_Name.
	 */
	public static final String NAME = "Title";

	public static final String[] COLUMNS = { ID, TYPE, NAME };

	private int id;
	private String type;
	private String name;

	public void setId(int id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
