/*
 * Data holder for one check-point row. It has column-name constants for the table and a field with
 * getter and setter for each column. It also carries a distance value that has no column and is
 * set separately. toString builds a one-line description for logging.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

import java.io.Serializable;

public class CheckPoint implements BaseColumns, Serializable {

	private static final long serialVersionUID = -8870781259521187353L;

	private static final String TAG = "CheckPoint";

	public static final String ID = "ID";
	public static final String INTRO_ID = "Intro_ID";
	public static final String LATITUDE = "Lat";
	public static final String LONGITUDE = "Lng";
	public static final String NAME = "Name";
	public static final String STYLE1_ICON = "Passport_Icon";
	public static final String STYLE2_ICON = "Gary_Icon";
	public static final String BADGE_ICON = "Badge_Icon";

	/**
	 * Column order here is ID, INTRO_ID, NAME, the three icon columns, then LATITUDE and
	 * LONGITUDE. This differs from the order the constants are declared, and a query projection
	 * built from this array returns columns in this order.
	 */
	public static final String[] COLUMNS = { ID, INTRO_ID, NAME, STYLE1_ICON, STYLE2_ICON, BADGE_ICON, LATITUDE,
			LONGITUDE };

	private int id;
	private String introId;
	private String name;
	private String style1Icon;
	private String style2Icon;
	private String badgeIcon;
	private double latitude;
	private double longitude;
	/**
	 * Not backed by a column; it stays 0 until setDistance is called.
	 */
	private double distance;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIntroId() {
		return introId;
	}

	public void setIntroId(String introId) {
		this.introId = introId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStyle1Icon() {
		return style1Icon;
	}

	public void setStyle1Icon(String style1Icon) {
		this.style1Icon = style1Icon;
	}

	public String getStyle2Icon() {
		return style2Icon;
	}

	public void setStyle2Icon(String style2Icon) {
		this.style2Icon = style2Icon;
	}

	public String getBadgeIcon() {
		return badgeIcon;
	}

	public void setBadgeIcon(String badgeIcon) {
		this.badgeIcon = badgeIcon;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * Labels style1Icon and style2Icon as passportIcon and passportGrayIcon, which match the
	 * column names of their constants.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("id: ").append(id);
		sb.append(", introId: ").append(introId);
		sb.append(", name: ").append(name);
		sb.append(", name: ").append(name);
		sb.append(", passportIcon: ").append(style1Icon);
		sb.append(", passportGrayIcon: ").append(style2Icon);
		sb.append(", badgeIcon: ").append(badgeIcon);
		sb.append(", latitude: ").append(latitude);
		sb.append(", longitude: ").append(longitude);
		sb.append(", distance: ").append(distance);
		return sb.toString();
	}

}
