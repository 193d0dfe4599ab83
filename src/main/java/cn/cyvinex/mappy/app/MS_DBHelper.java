/*
 * SQLite helper that keeps one open database per user. It creates three tables: travels, blog
 * entries carrying a _travel_id, and files carrying a _blog_id. The static helper method caches a
 * single instance keyed by the derived file name and swaps it when the name changes. onConfigure
 * turns on foreign keys for every connection. onCreate builds the tables and then calls onUpgrade
 * with equal versions.
 */
package cn.cyvinex.mappy.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.cyvinex.mappy.models.MS_User;

public class MS_DBHelper extends SQLiteOpenHelper {

	/**
	 * The superclass compares DB_VERSION with the version stored in the file; a higher value
	 * triggers onUpgrade(old, DB_VERSION).
	 */
	private static final int DB_VERSION = 2001;
	private static final int CREATE_VERSION = 2001;

	public static String TRAVEL_TABLE = "travel_table";

	public static String BLOG_TABLE = "blog_table";

	public static String FILE_TABLE = "file_table";

	/**
	 * DB_Name and db_helper are static, so every caller shares the same cached helper until the
	 * user identifier changes.
	 */
	private static String DB_Name;

	private static MS_DBHelper db_helper;

	/**
	 * Keeps one helper per user. The file name comes from the current identifier: "u1" gives
	 * "Torrazo_u1_DB". When the user changes, the cached helper is dropped and the next user's
	 * file is opened. MS_User.currend_user must be set first, or this throws NullPointerException.
	 */
	public static MS_DBHelper helper (Context context) {

		String db_name = "Torrazo_" + MS_User.currend_user.identifier + "_DB";

		if (!db_name.equals(DB_Name)) {
			DB_Name = db_name;
			if (db_helper != null) {
				// Closing the previous helper releases the old user's database before the new
				// user's file is opened.
				db_helper.close();
			}
			db_helper = null;
		}

		if (db_helper == null) {
			// The constructor does not open the file; it is created or opened on the first
			// getReadableDatabase or getWritableDatabase call.
			db_helper = new MS_DBHelper(context, DB_Name, null, DB_VERSION);
		}

		return db_helper;
	}

	private MS_DBHelper (Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate (SQLiteDatabase db) {

		StringBuffer buffer = new StringBuffer();
		buffer.append("create table " + TRAVEL_TABLE + "(_id integer primary key autoincrement, ");
		buffer.append("_identifier VARCHAR(64),");
		buffer.append("_title NVARCHAR(128),");
		buffer.append("_remark NTEXT,");
		buffer.append("_title_page VARCHAR(256),");
		buffer.append("_title_file BLOB,");
		buffer.append("_line_width INTEGER,");
		buffer.append("_color INTEGER,");
		buffer.append("_icon_key VARCHAR(64),");
		buffer.append("_map_style_key VARCHAR(64),");
		buffer.append("_map_style_data BLOB,");
		buffer.append("_created_at INTEGER);");

		db.execSQL(buffer.toString());


		buffer = new StringBuffer();
		buffer.append("create table " + BLOG_TABLE + "(_id integer primary key autoincrement, ");
		buffer.append("_travel_id INTEGER,");
		buffer.append("_identifier VARCHAR(64),");
		buffer.append("_file_type VARCHAR(64),");
		buffer.append("_remark NTEXT,");
		buffer.append("_lon REAL,");
		buffer.append("_lat REAL,");
		buffer.append("_build NVARCHAR,");
		buffer.append("_address NVARCHAR,");
		buffer.append("_created_at INTEGER);");

		db.execSQL(buffer.toString());


		buffer = new StringBuffer();
		buffer.append("create table " + FILE_TABLE + " (_id integer primary key autoincrement, ");
		buffer.append("_blog_id INTEGER, ");
		buffer.append("_source_id INTEGER, " );
		buffer.append("_file_type VARCHAR(64));");

		db.execSQL(buffer.toString());


		// With both arguments 2001, the loop in onUpgrade runs zero times.
		this.onUpgrade(db, CREATE_VERSION, CREATE_VERSION);

	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);

		// 在onCreat建表前，先设置关联
		db.execSQL("PRAGMA foreign_keys = ON;");
	}

	@Override
	public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
		// The loop steps once per version gap; for example, old 2001 and new 2003 give i = 2001
		// and then 2002. Its body is empty.
		for(int i = oldVersion; i < newVersion; i++) {
		}
	}
}
