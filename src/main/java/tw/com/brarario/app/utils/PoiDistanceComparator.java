/*
 * Orders points of interest by descending distance, so the farthest sorts first and equal
 * distances tie.
 */
package tw.com.brarario.app.utils;

import java.util.Comparator;

import tw.com.brarario.app.taiwan_go.model.Poi;

public class PoiDistanceComparator implements Comparator<Poi> {
	@Override
	public int compare(Poi lhs, Poi rhs) {
		return (lhs.getDistance() > rhs.getDistance()) ? -1
				: ((lhs.getDistance() == rhs.getDistance()) ? 0 : 1);
	}
}
