/*
 * Holds one area's photos. The two photo columns of a row share one list instead of separate
 * fields, and COLUMNS lists all three names.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Photos of one area. Pic1 and Pic2 are read into the list returned by getPhotos().
 */
public class PoiPhoto implements BaseColumns {

	public static final String AREA = "Area";
	public static final String PHOTO1 = "Pic1";
	public static final String PHOTO2 = "Pic2";

	public static final String[] COLUMNS = { AREA, PHOTO1, PHOTO2 };

	private String area;
	/**
	 * Built with the object, so getPhotos never returns null and a row without photos gives an
	 * empty list.
	 */
	private List<String> photos = new ArrayList<String>();

	public void setArea(String area) {
		this.area = area;
	}

	/**
	 * Returns the live list. Callers add photos to it directly.
	 */
	public List<String> getPhotos() {
		return photos;
	}

}
