/*
 * Holds one map tile image row: its map, its grid coordinates and its image path, with column
 * names as constants and COLUMNS listing all seven.
 */
package tw.com.brarario.app.taiwan_go.model;

import android.provider.BaseColumns;

/**
 * One map tile image row: its map, grid position and image path.
 */
public class MapFile implements BaseColumns {

	public static final String ID = "Map_Tile";
	/**
	 * Map_Num is also MapInfo's map number column, which ties a tile to its map.
	 */
	public static final String MAP_ID = "Map_Num";
	public static final String X = "X";
	public static final String Y = "Y";
	public static final String Z = "Z";
	public static final String S = "S";
	public static final String PATH = "Image";

	public static final String[] COLUMNS = { ID, MAP_ID, X, Y, Z, S, PATH };

	private int id;
	private String mapId;
	/**
	 * Of the grid values only x and y have getters; z and s can be set but not read here.
	 */
	private int x;
	private int y;
	private int z;
	private int s;
	private String path;

	public void setId(int id) {
		this.id = id;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public void setZ(int z) {
		this.z = z;
	}

	public void setS(int s) {
		this.s = s;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
