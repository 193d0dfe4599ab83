// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

import java.util.function.Function;

/** A camera change, computed against the map's camera and size when it is applied. */
public final class CameraUpdate {
    final Function<AMap, CameraPosition> apply;

    CameraUpdate(Function<AMap, CameraPosition> apply) {
        this.apply = apply;
    }
}
