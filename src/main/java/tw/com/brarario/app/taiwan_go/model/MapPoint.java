/*
 * Mutable pair of doubles; the no-argument constructor leaves both at 0.
 */
package tw.com.brarario.app.taiwan_go.model;

/**
 * A geographic point: x is the latitude and y the longitude, in degrees.
 */
public class MapPoint {

	public double x;
	public double y;

	public MapPoint() {
	}

	public MapPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

}
