/*
 * Serializable bean for one gift row: the constants name the columns, COLUMNS lists them for a
 * query, and the fields hold one row so a gift can travel whole in a Bundle.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 * One gift row: thumbnail, large photo, class id, position and coupon.
 */
public class Gift implements BaseColumns, Serializable {

	/**
	 * Explicit id keeps serialized gifts readable after compatible class changes.
	 */
	private static final long serialVersionUID = -843064712881926091L;

	public static final String ID = "Gift_ID";
	public static final String THUMB = "Gift_Pic";
	public static final String PHOTO = "Gift_Big_Pic";
	public static final String CLASS_ID = "Class_ID";
	/**
	 * Both coordinates are held as doubles.
	 */
	public static final String LATITUDE = "Lat";
	public static final String LONGITUDE = "Lng";
	public static final String COUPON = "Coupon";

	/**
	 * As a projection this order sets the cursor indexes, e.g. CLASS_ID is 3 and COUPON is 6.
	 */
	public static final String[] COLUMNS = { ID, THUMB, PHOTO, CLASS_ID, LATITUDE, LONGITUDE,
			COUPON };

	private int id;
	private String thumb;
	private String photo;
	private String classId;
	private double latitude;
	private double longitude;
	private String coupon;

	public void setId(int id) {
		this.id = id;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setCoupon(String coupon) {
		this.coupon = coupon;
	}

}
