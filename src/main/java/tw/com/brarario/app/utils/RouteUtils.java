/*
 * Fetches a route between two GeoPoints from a Google Maps directions request that returns KML,
 * and turns it into a list of GeoPoints. getPath builds the request with buildConnectionString,
 * opens it through downloadFrom, parses the XML and returns the coordinate text of the first
 * GeometryCollection. getRoutePoints then splits that text into points. Failures are caught and
 * printed, and show up as a null path or a shorter or empty list.
 */
package tw.com.brarario.app.utils;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class RouteUtils {

	private static final String TAG = "RouteUtils";	

	/**
	 * Tag name whose first match holds the route's coordinate text.
	 */
	public static final String GEOMETRY_COLLECTION = "GeometryCollection";

	/**
	 * Build a connection string
	 */
	public static String buildConnectionString(int type, GeoPoint from, GeoPoint to) {
		StringBuilder connectionStringBuilder = new StringBuilder();
		String connectionString;
		String typeString = "";

		// The route type only adds a query parameter; CAR, DEFAULT and any unlisted value add
		// nothing.
		switch (type) {
		case ROUTE_TYPE.TRANSIT:
			typeString = "&lci=transit_comp";
			break;

		case ROUTE_TYPE.CAR:
			typeString = "";
			break;

		case ROUTE_TYPE.WALK:
			typeString = "&dirflg=w";
			break;
		}

		// Start and destination go in as "lat,lng" degrees converted from microdegrees, and KML
		// output is requested for getPath to parse.
		connectionStringBuilder.append("http://maps.google.com.tw/?f=d");
		connectionStringBuilder.append("&saddr=");
		connectionStringBuilder.append(Double.toString(from.getLatitudeE6()/1e6));
		connectionStringBuilder.append(",");
		connectionStringBuilder.append(Double.toString(from.getLongitudeE6()/1e6));
		connectionStringBuilder.append("&daddr=");
		connectionStringBuilder.append(Double.toString(to.getLatitudeE6()/1e6));
		connectionStringBuilder.append(",");
		connectionStringBuilder.append(Double.toString(to.getLongitudeE6()/1e6));
		connectionStringBuilder.append("&hl=zh-TW");
		connectionStringBuilder.append(typeString);
		connectionStringBuilder.append("&output=kml");

		connectionString = connectionStringBuilder.toString();
		Log.i(TAG, "connect to: " + connectionString);

		return connectionString;
	}

	/**
	 * Download file from urlString.
	 */
	public static BufferedInputStream downloadFrom(String urlString) {

		// On any failure this prints the stack trace and returns null; the caller owns the
		// returned stream and must close it.
		InputStream is = null;
		BufferedInputStream bis = null;

		try {
			// get URL from input string
			URL url = new URL(urlString);

			// create connection
			URLConnection conn = url.openConnection();
			is = conn.getInputStream();
			bis = new BufferedInputStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bis;
	}

	/**
	 * Get path of route, or null if it cannot be retrieved
	 */
	public static String getPath(int type, GeoPoint from, GeoPoint to) {
		String connectionWanted = buildConnectionString(type, from, to);
		BufferedInputStream bis = null;

		String path = "";
		try {
			// A null stream makes db.parse throw, and that exception is caught below, giving a
			// null path.
			bis = downloadFrom(connectionWanted);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// refuse DOCTYPE declarations where the parser supports it
			try {
				// Asks the parser to reject DOCTYPE declarations; a parser without that feature
				// throws ParserConfigurationException, and entity expansion is turned off instead.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(bis);

			if (doc.getElementsByTagName(GEOMETRY_COLLECTION) != null
					&& doc.getElementsByTagName(GEOMETRY_COLLECTION).getLength() > 0) {
				Log.i(TAG, "path: " + doc.getElementsByTagName(GEOMETRY_COLLECTION)
						.item(0).getFirstChild().getFirstChild().getFirstChild().getNodeValue());
				// Walks three levels of first children to the text node; any other structure
				// throws NullPointerException, which is caught below and yields null.
				path = doc.getElementsByTagName(GEOMETRY_COLLECTION).item(0)
				.getFirstChild().getFirstChild().getFirstChild().getNodeValue();
			} else {
				path = null;
			}
		} catch(Exception e) {
			e.printStackTrace();
			path = null;
		} finally {
			// The stream is closed on every path; a failure to close is only printed.
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return path;
	}

	/**
	 * Get route (in GeoPoints) from a path of space separated "lng,lat" pairs
	 */
	public static List<GeoPoint> getRoutePoints(String path) {		
		List<GeoPoint> list = new ArrayList<GeoPoint>();

		try {
			// Pairs are "lng,lat", so the indexes swap for GeoPoint(lat, lng), e.g. "121.5,25.0"
			// gives GeoPoint(25000000, 121500000). A null path or a malformed pair ends the loop
			// through the catch, returning the points parsed so far.
			String[] pairs = path.split(" ");
			Log.i(TAG, "pairs: " + pairs.length);
			String[] lngLat;

			for (int i = 0; i < pairs.length; i++)
			{
				lngLat = pairs[i].split(",");

				GeoPoint point = new GeoPoint((int) (Double.parseDouble(lngLat[1]) * 1e6),
						(int) (Double.parseDouble(lngLat[0]) * 1e6));
				if (point != null) {
					list.add(point);
					Log.d(TAG, "pair(" + i + "): " + pairs[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	public interface MODE {

		int FROM = 1;

		int TO = 2;

		int PATH = 3;

		int TAP_START = 4;

		int TAP_DEST = 5;
	}

	/**
	 * Values passed as the type argument of buildConnectionString and getPath.
	 */
	public interface ROUTE_TYPE {

		int DEFAULT = 0;

		int CAR = 1;

		int WALK = 2;

		int TRANSIT = 3;
	}
}
