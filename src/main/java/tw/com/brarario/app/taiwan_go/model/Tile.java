/*
 * Value key for a tile position, usable in hash maps and sets.
 */
package tw.com.brarario.app.taiwan_go.model;

/**
 * Column and row of one map tile. Equal positions are equal keys.
 */
public class Tile {

	public int col;
	public int row;

	public Tile(int col, int row) {
		this.col = col;
		this.row = row;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tile)) {
			return false;
		}
		Tile other = (Tile) o;
		return col == other.col && row == other.row;
	}

	@Override
	public int hashCode() {
		// Tile(1,2) hashes to 33, as does Tile(0,33); equals then tells them apart.
		return 31 * col + row;
	}

}
