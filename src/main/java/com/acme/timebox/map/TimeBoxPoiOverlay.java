/*
 * Draws one marker per POI of a search result on an AMap map, remembers the markers in order so a
 * tapped marker can be mapped back to its POI, and can move the camera to fit every POI. The list
 * passed in is held by reference, and after a single addToMap marker i belongs to POI i.
 */
package com.acme.timebox.map;

import com.acme.timebox.R;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于显示poi的overlay
 */
public  class TimeBoxPoiOverlay {
    private AMap mAMap;
    private List<PoiItem> mPoiItems;
    /**
     * Filled in POI order by addToMap; removeFromMap takes the markers off the map but keeps them
     * in this list.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<Marker>();

    public TimeBoxPoiOverlay(AMap amap , List<PoiItem> pois) {
        mAMap = amap;
        mPoiItems = pois;
    }

    /**
     * 添加Marker到地图中。
     */
    public void addToMap() {
        for (int i = 0; i < mPoiItems.size(); i++) {
            Marker marker = mAMap.addMarker(createMarkerOptions(i));
            // The POI index is also stored on the marker itself.
            marker.setObject(i);
            mMarkers.add(marker);
        }
    }

    /**
     * 去掉TimeBoxOverlay上所有的Marker。
     */
    public void removeFromMap() {
        for (Marker mark : mMarkers) {
            mark.remove();
        }
    }

    /**
     * 移动镜头到当前的视角。
     */
    public void zoomToSpan() {
        if (mPoiItems != null && mPoiItems.size() > 0) {
            if (mAMap == null) {
                return;
            }
            LatLngBounds bounds = createMarkerOptions();
            // The bounds cover every POI, and 5 is the padding passed to newLatLngBounds.
            mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
        }
    }

    /**
     * Builds the smallest bounds containing every POI's latitude and longitude.
     */
    private LatLngBounds createMarkerOptions() {
    	LatLngBounds.Builder builder = LatLngBounds.builder();
        for (int i = 0; i < mPoiItems.size(); i++) {
        	builder.include(new LatLng(mPoiItems.get(i).getLatLonPoint().getLatitude(),
                    mPoiItems.get(i).getLatLonPoint().getLongitude()));
        }
        return builder.build();
    }

    private MarkerOptions createMarkerOptions(int index) {
        return new MarkerOptions().position(
                new LatLng(mPoiItems.get(index).getLatLonPoint().getLatitude(),
                        mPoiItems.get(index).getLatLonPoint().getLongitude()))
                .title(getTitle(index)).snippet(getSnippet(index))
                .icon(getBitmapDescriptor(index));
    }

    /**
     * Every POI gets the same unselected icon that MapFragment restores when a marker is
     * deselected.
     */
    protected BitmapDescriptor getBitmapDescriptor(int index) {
        return BitmapDescriptorFactory
                .fromResource(R.drawable.ic_custom_place_marker);
    }

    protected String getTitle(int index) {
        return mPoiItems.get(index).getTitle();
    }

    protected String getSnippet(int index) {
    	return mPoiItems.get(index).getSnippet();
    }

    /**
     * 从marker中得到poi在list的位置。
     * @param marker 一个标记的对象。
     * @return 返回该marker对应的poi在list的位置。
     */
    public int getPoiIndex(Marker marker) {
        // Linear search by equals; returns -1 for a marker this overlay did not add, such as a
        // long-press marker.
        for (int i = 0; i < mMarkers.size(); i++) {
            if (mMarkers.get(i).equals(marker)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 返回第index的poi的信息。
     * @param index 第几个poi。
     * @return poi的信息。
     */
    public PoiItem getPoiItem(int index) {
        // Out-of-range indexes, including -1 from getPoiIndex, give null.
        if (index < 0 || index >= mPoiItems.size()) {
            return null;
        }
        return mPoiItems.get(index);
    }

}
