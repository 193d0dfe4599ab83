/*
 * Checks four coordinates worked out by hand: 39 + 54/60 + 27/3600 = 39.9075 north, and 0 + 30/60
 * = 0.5, made negative by the W ref.
 */
package cn.cyvinex.mappy.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BitmapUtil.toCoord: EXIF GPS degrees/minutes/seconds rationals and ref to signed degrees. */
public class BitmapUtilTest {

    @Test
    public void exifRationalsBecomeSignedDegrees() {
        assertEquals(39.9075, BitmapUtil.toCoord("39/1,54/1,2700/100", "N"), 1e-9);
        assertEquals(116.3975, BitmapUtil.toCoord("116/1,23/1,51/1", "E"), 1e-9);
        assertEquals(-33.8688, BitmapUtil.toCoord("33/1,52/1,768/100", "S"), 1e-9);
        assertEquals(-0.5, BitmapUtil.toCoord("0/1,30/1,0/1", "W"), 1e-9);
    }
}
