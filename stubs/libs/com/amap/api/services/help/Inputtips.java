// Stand-in for the AMap search SDK, written from the app's callers; it reaches no server.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Input tips from StandInPlaces: every place whose name, address, district or city contains the
 * keyword (case-insensitive), places in the query's city first, then name matches before the
 * others. Delivered with code 1000 on the main looper (an empty list when nothing matches).
 */
public class Inputtips {
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        String key = query.keyword == null ? "" : query.keyword.trim().toLowerCase();
        String city = query.city == null ? "" : query.city.trim();
        List<List<Tip>> ranks = new ArrayList<>();
        for (int i = 0; i < 4; i++) ranks.add(new ArrayList<>());
        if (!key.isEmpty()) {
            for (StandInPlaces.Place p : StandInPlaces.all()) {
                boolean byName = p.name.toLowerCase().contains(key);
                if (!byName && !(p.address + "\n" + p.district + "\n" + p.city).toLowerCase().contains(key)) continue;
                boolean inCity = !city.isEmpty() && (p.city.startsWith(city) || city.startsWith(p.city));
                ranks.get((inCity ? 0 : 2) + (byName ? 0 : 1)).add(new Tip(p.name, p.address, new LatLonPoint(p.lat, p.lon)));
            }
        }
        List<Tip> tips = new ArrayList<>();
        for (List<Tip> r : ranks) tips.addAll(r);
        InputtipsListener l = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) l.onGetInputtips(tips, 1000);
        });
    }
}
