/*
 * Describes one local media file from the device MediaStore. getInstance_by_id fills its id, mime,
 * path, duration, capture time and EXIF GPS coordinates from one row, and the thumbnail methods
 * fetch a preview bitmap or path by that id. isImage and isVideo classify the file by mime prefix
 * or extension, and isImage's answer picks the image or video tables for thumbnails.
 * get_compress_path maps the source path to a file with the same name in the app disk cache.
 */
package cn.cyvinex.mappy.models;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import cn.cyvinex.mappy.app.MS_Application;
import cn.cyvinex.mappy.utils.BitmapUtil;
import cn.cyvinex.mappy.utils.Utils;

import java.io.IOException;
import java.io.Serializable;

//本地图片
public class MS_PublishFile implements Serializable {
	public long id; //数据库id
	public String mime;
	public long duration; //视频时间
	public double lon;   //经度
	public double lat;   //纬度
	public String datapath;  //路径

	public long createtime;  //创建时间
	private String thumb_path;
	public int index;
	public boolean checked=false;

	/**
	 * Keeps only the file name and puts it under the disk cache dir, e.g. /sdcard/DCIM/a.jpg
	 * becomes <cache>/a.jpg; null gives null.
	 */
	public static String get_compress_path(String datapath){
		if(datapath == null)return null;

		return Utils.getDiskCacheDir(MS_Application.getContext()) + "/" + datapath.substring(datapath.lastIndexOf("/") + 1);
	}

	public String get_compress_path() {
		return MS_PublishFile.get_compress_path(this.datapath);
	}

	/**
	 * Any type starting with video queries the video table and every other value the image table;
	 * returns null when no row matches, closing the cursor either way.
	 */
	public static MS_PublishFile getInstance_by_id(String type, long id) {
		Uri tableUri;
		if (type.startsWith("video")) {
			tableUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			tableUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Cursor c = MS_Application.getContext().getContentResolver().query(tableUri, null, "_id=" + id, null, null);
		if (c != null && c.getCount() > 0 && c.moveToFirst()) {
			MS_PublishFile target = new MS_PublishFile();
			target.id = c.getLong(c.getColumnIndex("_id"));
			target.mime = c.getString(c.getColumnIndex("mime_type"));
			target.datapath = c.getString(c.getColumnIndex("_data"));
			int durationIndex = c.getColumnIndex("duration");
			if (durationIndex != -1) {
				target.duration = c.getInt(durationIndex);
			}

			// createtime is in milliseconds: datetaken is used as is, and only when it is 0 are
			// the seconds columns date_added, then date_modified, tried and scaled by 1000, e.g.
			// 1000 s becomes 1000000 ms.
			target.createtime = c.getLong(c.getColumnIndex("datetaken"));

			if (target.createtime == 0) {
				int index = c.getColumnIndex("date_added");
				if (index != -1) {
					target.createtime = c.getLong(index) * 1000;
				}
			}

			if (target.createtime == 0) {
				int index = c.getColumnIndex("date_modified");
				if (index != -1) {
					target.createtime = c.getLong(index) * 1000;
				}
			}

			try {
				ExifInterface exif = new ExifInterface(target.datapath);
				String el = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);

				// Coordinates are read only when a latitude tag exists; an unreadable file keeps
				// them at 0, which isHasCoord treats as no coordinates.
				if (el != null) {
					target.lon = BitmapUtil.toCoord(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
					target.lat = BitmapUtil.toCoord(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
				}
			} catch (IOException e) {
			}

			c.close();
			return target;
		}else{
			if (c != null) c.close();
			return null;
		}
	}


    public boolean isHasCoord(){
        // Same 0.01 degree threshold as MS_Publish.is_has_coord.
        return lon*lon + lat*lat > 0.0001;
    }

	public Bitmap getThumb() {
		ContentResolver resolver = MS_Application.getContext().getContentResolver();

		// Anything not classed as an image, e.g. a .png with null mime, is looked up among video
		// thumbnails.
		if (isImage()) {
			return MediaStore.Images.Thumbnails.getThumbnail(resolver, this.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
		} else {
			return MediaStore.Video.Thumbnails.getThumbnail(resolver, this.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
		}

	}

	public String getThumb_path() {

		// Caches the first path found; a miss leaves thumb_path null, so the next call queries
		// again.
		if(this.thumb_path == null){
			ContentResolver resolver = MS_Application.getContext().getContentResolver();
			String[] projection={MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA};
			if(isImage()){
				Cursor cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,projection, MediaStore.Images.Thumbnails.IMAGE_ID+"="+id,null,null);
				if(cursor!=null && cursor.getCount()>0 && cursor.moveToFirst()){
					thumb_path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
				if(cursor!=null) cursor.close();
			}else{
				Cursor cursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,projection, MediaStore.Video.Thumbnails.VIDEO_ID+"="+id,null,null);
				if(cursor!=null && cursor.getCount()>0 && cursor.moveToFirst() ){
					thumb_path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
				}
				if(cursor!=null) cursor.close();
			}
		}

		return this.thumb_path;
	}


	public boolean isImage() {
		boolean finded = false;
		// Either test suffices: a mime with an image prefix or a path ending in lowercase .jpg.
		if (this.mime != null && this.mime.startsWith("image")) finded = true;
		if (this.datapath != null && this.datapath.endsWith(".jpg")) finded = true;

		return finded;
	}

	public boolean isVideo() {
		boolean finded = false;
		if (this.mime != null && this.mime.startsWith("video")) finded = true;
		if (this.datapath != null && this.datapath.endsWith(".mp4")) finded = true;

		return finded;
	}

}
