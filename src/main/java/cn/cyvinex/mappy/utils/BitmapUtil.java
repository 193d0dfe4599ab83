package cn.cyvinex.mappy.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.cyvinex.mappy.models.MS_PublishFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Compresses picked photos and videos into the cache copies that the uploads read
 * (MS_PublishFile.get_compress_path), and converts EXIF GPS values.
 */
public class BitmapUtil {

    /** Longest side of a compressed photo. */
    private static final int BOUND = 1280;
    private static final int QUALITY = 80;

    public interface OnCompressFileListener {
        void done();
    }

    /**
     * Writes each photo as a JPEG of at most 1280 px on its longer side to its compress path, on a
     * worker thread, then calls done() on the main thread. An existing cache copy is reused, and
     * a file that cannot be decoded is copied as it is.
     */
    public static void compress_photos(Context context, List<String> paths, OnCompressFileListener listener) {
        final List<String> list = new ArrayList<>(paths);
        new Thread(() -> {
            for (String src : list) {
                String dst = MS_PublishFile.get_compress_path(src);
                if (dst == null || new File(dst).exists()) continue;
                try {
                    if (!compress_photo(src, dst)) copy(src, dst);
                } catch (IOException e) {
                    e.printStackTrace();
                    new File(dst).delete();
                }
            }
            post_done(listener);
        }).start();
    }

    /**
     * Videos are already re-encoded when picked (MS_Photo_Selector_Dialog), so here the file is
     * copied to dst on a worker thread; done() runs on the main thread.
     */
    public static void compress_video(String src, String dst, OnCompressFileListener listener) {
        new Thread(() -> {
            try {
                if (dst != null && !new File(dst).exists()) copy(src, dst);
            } catch (IOException e) {
                e.printStackTrace();
                new File(dst).delete();
            }
            post_done(listener);
        }).start();
    }

    /**
     * compress_video for each path, to its compress path, with a single done() at the end.
     */
    public static void compress_videos(List<String> paths, OnCompressFileListener listener) {
        final List<String> list = new ArrayList<>(paths);
        new Thread(() -> {
            for (String src : list) {
                String dst = MS_PublishFile.get_compress_path(src);
                try {
                    if (dst != null && !new File(dst).exists()) copy(src, dst);
                } catch (IOException e) {
                    e.printStackTrace();
                    new File(dst).delete();
                }
            }
            post_done(listener);
        }).start();
    }

    /**
     * EXIF GPS rationals "d/1,m/1,s/100" plus the N/S/E/W ref to signed decimal degrees; S and W
     * are negative. A missing or malformed value gives 0.
     */
    public static double toCoord(String dms, String ref) {
        if (dms == null) return 0;
        String[] parts = dms.split(",");
        double value = 0;
        double unit = 1;
        try {
            for (int i = 0; i < parts.length && i < 3; i++) {
                String[] r = parts[i].trim().split("/");
                double num = Double.parseDouble(r[0].trim());
                double den = r.length > 1 ? Double.parseDouble(r[1].trim()) : 1;
                if (den != 0) value += num / den / unit;
                unit *= 60;
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        if (ref != null && (ref.trim().equalsIgnoreCase("S") || ref.trim().equalsIgnoreCase("W"))) {
            value = -value;
        }
        return value;
    }

    private static boolean compress_photo(String src, String dst) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return false;

        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        while (longer / (sample * 2) >= BOUND) sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) return false;

        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > BOUND) {
            float scale = (float) BOUND / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        try (OutputStream out = new FileOutputStream(dst)) {
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
            bitmap.recycle();
            return ok;
        }
    }

    private static void copy(String src, String dst) throws IOException {
        if (src == null || src.equals(dst)) return;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
    }

    private static void post_done(OnCompressFileListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(listener::done);
    }
}
