/*
 * Holds one map row: its key, number and name, the latitude and longitude of its four edges, its
 * column and row counts, width, height and level. COLUMNS lists the twelve column names for a
 * query. MAP_ID names the Map_Num column that MapFile rows also carry, which links tiles to their
 * map.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One row of the map table: a map's id, geographic bounds and tile grid.
 */
public class MapInfo implements BaseColumns {

	/**
	 * ID and MAP_ID are different columns: Map_ID is the row key and Map_Num the map number.
	 */
	public static final String ID = "Map_ID";
	public static final String MAP_ID = "Map_Num";
	public static final String NAME = "Map_Name";
	public static final String NORTH_LATITUDE = "N_Lat";
	public static final String SOUTH_LATITUDE = "S_Lat";
	public static final String EAST_LONGITUDE = "E_Lng";
	public static final String WEST_LONGITUDE = "W_Lng";
	public static final String COL = "Col";
	public static final String ROW = "Row";
	public static final String WIDTH = "W";
	public static final String HEIGHT = "H";
	public static final String LEVEL = "Level";

	/**
	 * As a projection this order sets the cursor indexes: NORTH_LATITUDE is 3, COL is 7 and LEVEL
	 * is 11.
	 */
	public static final String[] COLUMNS = { ID, MAP_ID, NAME, NORTH_LATITUDE, SOUTH_LATITUDE,
			EAST_LONGITUDE, WEST_LONGITUDE, COL, ROW, WIDTH, HEIGHT, LEVEL };

	private int id;
	private String mapId;
	private String name;
	/**
	 * North and south hold latitudes and east and west hold longitudes, all as doubles.
	 */
	private double northLatitude;
	private double southLatitude;
	private double eastLongitude;
	private double westLongitude;
	/**
	 * col and row have setters only; width, height and level can also be read back.
	 */
	private int col;
	private int row;
	private int width;
	private int height;
	private int level;

	public void setId(int id) {
		this.id = id;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getNorthLatitude() {
		return northLatitude;
	}

	public void setNorthLatitude(double northLatitude) {
		this.northLatitude = northLatitude;
	}

	public double getSouthLatitude() {
		return southLatitude;
	}

	public void setSouthLatitude(double southLatitude) {
		this.southLatitude = southLatitude;
	}

	public double getEastLongitude() {
		return eastLongitude;
	}

	public void setEastLongitude(double eastLongitude) {
		this.eastLongitude = eastLongitude;
	}

	public double getWestLongitude() {
		return westLongitude;
	}

	public void setWestLongitude(double westLongitude) {
		this.westLongitude = westLongitude;
	}

	public void setCol(int col) {
		this.col = col;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

}
