package cn.cyvinex.mappy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

/**
 * Blurred header backgrounds: a box blur over a downscaled copy of the picture.
 */
public class FastBlur {

    private static final int SCALE = 8;
    private static final int RADIUS = 6;

    /**
     * Blurs a 1/8 copy of bitmap (the original is left untouched) and sets it as the view's
     * background.
     */
    public static void ms_doBlur(Context context, Bitmap bitmap, View view) {
        if (bitmap == null || view == null) return;
        int w = Math.max(1, bitmap.getWidth() / SCALE);
        int h = Math.max(1, bitmap.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        if (small == bitmap || small.getConfig() != Bitmap.Config.ARGB_8888 || !small.isMutable()) {
            small = small.copy(Bitmap.Config.ARGB_8888, true);
        }
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        box_blur(pixels, w, h, RADIUS);
        box_blur(pixels, w, h, RADIUS);
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        view.setBackground(new BitmapDrawable(context.getResources(), small));
    }

    /** One horizontal and one vertical running-sum pass, edges clamped. */
    private static void box_blur(int[] px, int w, int h, int r) {
        int[] tmp = new int[px.length];
        blur_pass(px, tmp, w, h, r, 1, w);       // rows
        blur_pass(tmp, px, h, w, r, w, 1);       // columns
    }

    /**
     * Blurs `lines` lines of length `len`; step is the distance between neighbours in a line,
     * stride the distance between lines.
     */
    private static void blur_pass(int[] in, int[] out, int len, int lines, int r, int step, int stride) {
        int div = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = in[base + clamp(i, len) * step];
                a += c >>> 24; red += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                int cOut = in[base + clamp(i - r, len) * step];
                int cIn = in[base + clamp(i + r + 1, len) * step];
                a += (cIn >>> 24) - (cOut >>> 24);
                red += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                b += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
