package cn.cyvinex.mappy.page_create;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The phone's media store for tests: a provider at MediaStore's authority ("media") over one SQLite
 * table of files, which tests fill through the ContentResolver with JPEG pictures written to the
 * device's DCIM folder (EXIF GPS and time where a job needs them).
 */
public class Gallery extends ContentProvider {
    private SQLiteDatabase db;

    /** Registers the media store provider (once per test). */
    public static void install() {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes a w x h JPEG (GPS in EXIF when lat/lon are given) and adds it to the media store as
     * taken at that time; returns its row id.
     */
    public static long photo(String name, int w, int h, Double lat, Double lon, long taken) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, name);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", file);
        if (lat != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setLatLong(lat, lon);
            exif.saveAttributes();
        }
        return add(file, "image/jpeg", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 0, taken);
    }

    /** Adds a file of that type to the media store; returns its row id. */
    public static long add(File file, String mime, int mediaType, long duration, long taken) {
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("mime_type", mime);
        v.put("media_type", mediaType);
        v.put("duration", duration);
        v.put("datetaken", taken);
        v.put("_size", file.length());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), v);
        return ContentUris.parseId(uri);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, media_type INTEGER, "
                + "duration INTEGER, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, latitude REAL, "
                + "longitude REAL, _size INTEGER)");
        return true;
    }

    /** external/file, external/images/media and external/video/media; thumbnails are never made. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String path = uri.getPath();
        if (path.contains("thumbnails")) return new MatrixCursor(projection);
        String where = path.contains("/images/") ? "media_type=1" : path.contains("/video/") ? "media_type=3" : "1";
        return db.query("files", projection, where + (selection == null ? "" : " AND (" + selection + ")"), args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete("files", selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("files", values, selection, args);
    }
}
