/*
 * Serializable bean for one point of interest row, filled by a row reader through its setters. The
 * constants name the table's twenty-three columns, and COLUMNS lists them for a query. The fields
 * follow the columns one for one, with two exceptions. The key_Word column is held as a list of
 * strings. Distance has no column at all, so it is set after the row is read.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.List;

/**
 * One point of interest row, plus a distance computed outside the table.
 */
public class Poi implements BaseColumns, Serializable {

	/**
	 * Explicit id keeps serialized Poi objects readable after compatible class changes.
	 */
	private static final long serialVersionUID = -2389420582727336910L;

	/**
	 * The key column is Nei_ID, and id is held as a string, not an int.
	 */
	public static final String ID = "Nei_ID";
	public static final String AREA = "Area";
	public static final String NUMBER = "POI_No";
	public static final String MAP_ID = "Map";
	public static final String TITLE = "Store_Name";
	public static final String LABEL = "Ref_Name";
	public static final String TEL = "Store_Tel";
	public static final String WEB = "Url";
	public static final String ADDRESS = "Address";
	/**
	 * The offsets are held as ints and the coordinates as doubles.
	 */
	public static final String OFFSET_X = "OffsetX";
	public static final String OFFSET_Y = "OffsetY";
	public static final String LATITUDE = "Lat";
	public static final String LONGITUDE = "Lng";
	public static final String ICON = "POI_Icon";
	public static final String PHOTO = "Store_Pic";
	public static final String COUPON = "Coupon";
	public static final String LANDMARK = "Landmark";
	public static final String VISIT_TIME = "Vist_Time";
	public static final String BUSSINESS_HOURS = "Busi_Time";
	public static final String NOTE = "Remine_Mob";
	public static final String INTRODUCTION = "Intro_Mob";
	public static final String TRAFFIC = "POI_Tra_Mob";
	/**
	 * One column whose value the bean keeps as List<String>; setKeywords takes the list already
	 * built.
	 */
	public static final String KEYWORDS = "key_Word";

	/**
	 * As a projection this order sets the cursor indexes: ID is 0, OFFSET_X 9, LATITUDE 11 and
	 * KEYWORDS 22.
	 */
	public static final String[] COLUMNS = { ID, AREA, NUMBER, MAP_ID, TITLE, LABEL, TEL, WEB,
			ADDRESS, OFFSET_X, OFFSET_Y, LATITUDE, LONGITUDE, ICON, PHOTO, COUPON, LANDMARK,
			VISIT_TIME, BUSSINESS_HOURS, NOTE, INTRODUCTION, TRAFFIC, KEYWORDS };

	private String id;
	private String area;
	private String number;
	private String mapId;
	private String title;
	private String label;
	private String tel;
	private String web;
	private String address;
	private int offsetX;
	private int offsetY;
	private double latitude;
	private double longitude;
	private String icon;
	private String photo;
	/**
	 * coupon has a setter only, so it can be filled but not read back through this class.
	 */
	private String coupon;
	private String landmark;
	/**
	 * Visit time and business hours are kept as the strings the table holds; nothing here parses
	 * them.
	 */
	private String visitTime;
	private String bussinessHours;
	private String note;
	private String introduction;
	private String traffic;
	/**
	 * Stored and returned by reference, so a caller's later changes to the list show in this Poi.
	 * It is serialized with the Poi, so it must be a Serializable list such as ArrayList.
	 */
	private List<String> keywords;
	/**
	 * Zero until setDistance is called; its unit is whatever the caller computes.
	 */
	private double distance;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getWeb() {
		return web;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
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

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setCoupon(String coupon) {
		this.coupon = coupon;
	}

	public String getLandmark() {
		return landmark;
	}

	public void setLandmark(String landmark) {
		this.landmark = landmark;
	}

	public String getVisitTime() {
		return visitTime;
	}

	public void setVisitTime(String visitTime) {
		this.visitTime = visitTime;
	}

	public String getBussinessHours() {
		return bussinessHours;
	}

	public void setBussinessHours(String bussinessHours) {
		this.bussinessHours = bussinessHours;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getTraffic() {
		return traffic;
	}

	public void setTraffic(String traffic) {
		this.traffic = traffic;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

}
