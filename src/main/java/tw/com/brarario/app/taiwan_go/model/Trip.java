/*
 * Serializable bean for one suggested trip row. The constants name its columns, COLUMNS lists all
 * seven for a query, and every field but id can be read back, so a whole trip can travel in a
 * Bundle.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * One suggested trip row.
 */
public class Trip implements BaseColumns, Serializable {

	/**
	 * Explicit id keeps serialized trips readable after compatible class changes.
	 */
	private static final long serialVersionUID = 3267600626761193856L;

	public static final String ID = "Travel_ID";
	public static final String AREA = "Travel_Area";
	public static final String NAME = "Travel_Title";
	/**
	 * Date, place and length are kept as the strings the table holds; nothing here parses them.
	 */
	public static final String DEPART_DATE = "Travel_date";
	public static final String DEPART_LOCATION = "Travel_place";
	public static final String PERIOD = "Travel_day";
	public static final String ICON = "Travel_Icon";

	/**
	 * As a projection, ID is index 0 and ICON index 6.
	 */
	public static final String[] COLUMNS = { ID, AREA, NAME, DEPART_DATE, DEPART_LOCATION, PERIOD,
			ICON };

	private int id;
	private String area;
	private String name;
	private String departDate;
	private String departLocation;
	private String period;
	private String icon;

	public void setId(int id) {
		this.id = id;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDepartDate() {
		return departDate;
	}

	public void setDepartDate(String departDate) {
		this.departDate = departDate;
	}

	public String getDepartLocation() {
		return departLocation;
	}

	public void setDepartLocation(String departLocation) {
		this.departLocation = departLocation;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

}
