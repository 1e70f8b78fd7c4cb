/*
 * Map item for one POI that carries the POI together with display extras: an optional icon bitmap,
 * a caption flag and a marker URL, which PoiItemizedOverlay reads when drawing. Its base point is
 * the POI's position in microdegrees, with the POI's title as title and its address as snippet.
 */
package tw.com.brarario.app.taiwan_go.map;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import tw.com.brarario.app.taiwan_go.model.Poi;

public class PoiOverlayItem extends OverlayItem {
    private Poi mPoi;
    /**
     * False by default, so no caption bubble is drawn until this is set.
     */
    private boolean mShowCaption;
    private Bitmap mIcon;
    private String mMarkerUrl;

    public PoiOverlayItem(Poi poi) {
        super(new GeoPoint((int) (poi.getLatitude() * 1e6), (int) (poi.getLongitude() * 1e6)), poi.getTitle(),
                poi.getAddress());
        mPoi = poi;
    }

    public Poi getPoi() {
        return mPoi;
    }

    /**
     * Replaces only the POI, while the base point, title and snippet keep the values set at
     * construction.
     */
    public void setPoi(Poi poi) {
        mPoi = poi;
    }

    public boolean isShowCaption() {
        return mShowCaption;
    }

    public void setShowCaption(boolean showCaption) {
        this.mShowCaption = showCaption;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public void setIcon(Bitmap icon) {
        this.mIcon = icon;
    }

    public String getMarkerUrl() {
        return mMarkerUrl;
    }

    public void setMarkerUrl(String url) {
        mMarkerUrl = url;
    }
}
