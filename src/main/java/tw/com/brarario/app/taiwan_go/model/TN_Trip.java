/*
 * Bean with the column names as constants; COLUMNS lists ID, Title_Name and Path, which become
 * cursor indexes 0 to 2 when used as a projection.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One trip row of the tn_travel table: a name and the path of its page.
 */
public class TN_Trip implements BaseColumns {

	public static final String ID = "ID";
	public static final String NAME = "Title_Name";
	public static final String PATH = "Path";

	public static final String[] COLUMNS = { ID, NAME, PATH };

	private int id;
	/**
	 * name holds the Title_Name column.
	 */
	private String name;
	private String path;

	public void setId(int id) {
		this.id = id;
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

}
