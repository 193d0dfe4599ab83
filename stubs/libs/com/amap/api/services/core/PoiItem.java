// Stand-in for the AMap search SDK, written from the app's callers; it reaches no server.
package com.amap.api.services.core;

/** A place found by a search: title is its name, snippet its address. */
public class PoiItem {
    private final String title, snippet;
    private final LatLonPoint point;

    public PoiItem(String id, LatLonPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
