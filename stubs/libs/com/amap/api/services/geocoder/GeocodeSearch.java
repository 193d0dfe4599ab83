// Stand-in for the AMap search SDK, written from the app's callers; it reaches no server.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Reverse geocoding against StandInPlaces: the places within the query radius (metres) of the
 * point, nearest first, delivered as POIs with code 1000 on the main looper. Coordinates are taken
 * as map coordinates whatever the query's type.
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    private OnGeocodeSearchListener listener;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLng at = new LatLng(query.point.getLatitude(), query.point.getLongitude());
        List<StandInPlaces.Place> near = new ArrayList<>();
        List<Float> dist = new ArrayList<>();
        for (StandInPlaces.Place p : StandInPlaces.all()) {
            float d = AMapUtils.calculateLineDistance(at, new LatLng(p.lat, p.lon));
            if (d > query.radius) continue;
            int i = 0;
            while (i < dist.size() && dist.get(i) <= d) i++;
            near.add(i, p);
            dist.add(i, d);
        }
        List<PoiItem> pois = new ArrayList<>();
        for (StandInPlaces.Place p : near) pois.add(new PoiItem(p.id, new LatLonPoint(p.lat, p.lon), p.name, p.address));
        RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(pois));
        OnGeocodeSearchListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) l.onRegeocodeSearched(result, 1000);
        });
    }
}
