/*
 * Holds one area row. The constants name the table columns, COLUMNS lists them for a query, and
 * the setters let a row reader fill the fields.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One area row: its code, introduction and marquee text.
 */
public class AreaInfo implements BaseColumns {

	public static final String ID = "ID";
	public static final String AREA = "Area";
	public static final String INTRODUCTION = "Intro";
	public static final String MARQUEE = "Marquee";

	/**
	 * As a projection this order sets the cursor indexes: ID is 0 and MARQUEE is 3.
	 */
	public static final String[] COLUMNS = { ID, AREA, INTRODUCTION, MARQUEE };

	private int id;
	private String area;
	private String introduction;
	private String marquee;

	public void setId(int id) {
		this.id = id;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getMarquee() {
		return marquee;
	}

	public void setMarquee(String marquee) {
		this.marquee = marquee;
	}

}
