// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps.model;

/** Custom style data; kept by AMap, which only tints its blank surface when a style is enabled. */
public class CustomMapStyleOptions {
    private boolean enable;
    private byte[] styleData;

    public CustomMapStyleOptions setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public CustomMapStyleOptions setStyleData(byte[] styleData) {
        this.styleData = styleData;
        return this;
    }

    public boolean isEnable() {
        return enable;
    }
}
