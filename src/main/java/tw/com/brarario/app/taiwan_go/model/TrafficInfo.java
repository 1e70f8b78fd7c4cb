/*
 * Holds one traffic information row, with column names as constants and COLUMNS listing all five
 * for a query.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One traffic information row: its type code, name, page path and icon.
 */
public class TrafficInfo implements BaseColumns {

	public static final String ID = "Tra_ID";
	/**
	 * Tra_Num is also TrafficType's type column, so an item and its type can be matched on it.
	 */
	public static final String TYPE = "Tra_Num";
	public static final String NAME = "Tra_Name";
	public static final String PATH = "Path";
	public static final String ICON = "Icon";

	public static final String[] COLUMNS = { ID, TYPE, NAME, PATH, ICON };

	private int id;
	/**
	 * type has a setter only; id, name, path and icon can be read back.
	 */
	private String type;
	private String name;
	private String path;
	private String icon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

}
