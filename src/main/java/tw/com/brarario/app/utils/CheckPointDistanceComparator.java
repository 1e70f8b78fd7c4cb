/*
 * Orders check points by descending getDistance(), so the farthest sorts first and equal distances
 * compare as 0.
 */
package tw.com.brarario.app.utils;

import java.util.Comparator;

import tw.com.brarario.app.taiwan_go.model.CheckPoint;

public class CheckPointDistanceComparator implements Comparator<CheckPoint>
{
	@Override
	public int compare(CheckPoint cp1, CheckPoint cp2)
	{
		return (cp1.getDistance() > cp2.getDistance()) ? -1 : (cp1.getDistance() == cp2.getDistance()) ? 0 : 1;
	}
}
