// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** An icon image; the bitmap may be null when a resource could not be decoded. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }
}
