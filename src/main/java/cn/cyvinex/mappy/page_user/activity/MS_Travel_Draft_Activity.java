/*
 * Runs a drafts screen that lists locally saved travels from SQLite and provides the static
 * helpers that write travels, their blogs and the blogs' file references into three tables. On
 * each resume, refresh_adapter queries the travel table and binds each row to a card. Tapping a
 * card opens the batch editor. A long press offers edit, publish or delete, where publish reloads
 * the travel with its blogs and files, compresses videos and then photos, and posts them as one
 * batch. The static insert, update and remove_travel helpers call refresh(), which redraws the
 * list through the static instance only while that activity exists and is not destroyed. Byte and
 * file conversion helpers round out the class.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_DBHelper;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Travel_batch_Activity;
import cn.cyvinex.mappy.utils.BitmapUtil;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

//草稿箱界面

public class MS_Travel_Draft_Activity extends MS_BaseActivity {

    /**
     * Set in initView and read by the static refresh(), so that database writers in other screens
     * can redraw this list. It keeps the last activity created, which is why refresh() also checks
     * isDestroyed().
     */
    private static MS_Travel_Draft_Activity instance;

    /**
     * Replaced by a fresh query on every refresh_adapter call. The previous cursor is handed off
     * through changeCursor, which closes it.
     */
    private Cursor cursor;
    /**
     * Created lazily on the first refresh_adapter call and reused afterwards; later refreshes only
     * swap its cursor.
     */
    private CursorAdapter adapter;

    @Override
    protected void initView(Bundle bundle) {

        setContentView(R.layout.ms_travel_draft_activity);
        instance = this;

        findViewById(R.id.ms_travel_draft_goback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Reads every travel row, newest _created_at first. Because update_travel rewrites _created_at
     * with the current time, a draft that was just edited moves to the top of the list.
     */
    private void refresh_adapter() {

        SQLiteDatabase d = MS_DBHelper.helper(this).getReadableDatabase();
        cursor = d.query(MS_DBHelper.TRAVEL_TABLE, null, null, null, null, null, "_created_at DESC");

        if (adapter == null) {
            // Passing true for autoRequery makes the adapter requery when the cursor's data
            // reports a change.
            adapter = new CursorAdapter(this, cursor, true) {

                @Override
                public View newView(Context context, Cursor cursor, ViewGroup view) {

                    View v = LayoutInflater.from(context).inflate(R.layout.ms_travel_card, null);
                    // The holder stores itself as the view's tag, so keeping the constructed
                    // object in a variable is not needed; bindView gets it back through getTag().
                    new Draft_Holder(v);
                    return v;
                }

                @Override
                public void bindView(View view, Context context, Cursor cursor) {
                    // Views are recycled, so everything below, including both listeners, is reset
                    // on every bind for the row now under the cursor.
                    final Draft_Holder holder = (Draft_Holder) view.getTag();

                    // _title_page holds the string form of the travel's first file, as written by
                    // insert_travel_to_database. Both Glide caches are skipped, so a cover
                    // replaced at the same path is loaded again instead of being shown stale.
                    Glide.with(context).load(cursor.getString(cursor.getColumnIndex("_title_page"))).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop()).into(holder.imageView);
                    holder.title.setText(cursor.getString(cursor.getColumnIndex("_title")));
                    // Kept on the holder so that the listeners read the id of the row currently
                    // bound at click time, not the id from when the listener was first made.
                    holder.id = cursor.getInt(cursor.getColumnIndex("_id"));

                    //点击进入编辑模式
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The editor receives the draft's row id as the "travel_id" extra and
                            // loads the travel from the database itself.
                            startActivity(new Intent(context, MS_Publish_Travel_batch_Activity.class).putExtra("travel_id", holder.id));
                        }
                    });

                    //长按弹出编辑、发布、删除选项
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The items are edit, publish and delete, plus a cancel button. The
                            // which index in the click handler follows this array order: 0, 1, 2.
                            new AlertDialog.Builder(MS_Travel_Draft_Activity.this)
                                    .setNegativeButton("取消", null)
                                    .setItems(new String[]{" 编辑", "  发布", "  删除"}, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    startActivity(new Intent(MS_Travel_Draft_Activity.this, MS_Publish_Travel_batch_Activity.class).putExtra("travel_id", holder.id));
                                                    break;

                                                case 1:
                                                    // Rebuilds the complete travel, including its blogs
                                                    // and their file objects, because a list row only
                                                    // carries the id, cover and title.
                                                    MS_Publish travel = get_travel_from_database(MS_Travel_Draft_Activity.this, holder.id);//将具体travel从数据库中读取出来
                                                    compress_files(travel);
                                                    break;

                                                case 2:
                                                    // remove_travel deletes the files, the travel and
                                                    // the blogs, then calls refresh() itself; the call
                                                    // after it requeries the list once more.
                                                    remove_travel(context, holder.id);
                                                    refresh_adapter();
                                                    break;
                                            }
                                        }
                                    }).show();

                            // Returning true consumes the long press, so the card's click listener
                            // does not also fire and open the editor.
                            return true;
                        }
                    });
                }

                // Caches the cover and title views of a card, together with the draft id currently
                // bound to it.
                class Draft_Holder {

                    public RoundImageView imageView;
                    public TextView title;
                    public int id;

                    public Draft_Holder(View view) {

                        imageView = view.findViewById(R.id.ms_travel_card_image);
                        title = view.findViewById(R.id.ms_travel_card_title);
                        view.setTag(this);
                    }
                }
            };

            ((ListView) findViewById(R.id.ms_travel_draft_listview)).setAdapter(adapter);
        }

        // changeCursor swaps in the new query and closes the old cursor, so only one travel cursor
        // stays open for the list.
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
        // The empty-state message is shown only when the query returned zero drafts.
        findViewById(R.id.ms_travel_draft_msg).setVisibility(cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Collects the first file of each video blog and every file of each image blog; blogs with any
     * other file_type add nothing. For example, one video blog plus one image blog with three
     * photos gives one video path and three image paths. Video compression finishes before photo
     * compression starts, and the upload is sent only after both have reported done. A video blog
     * must carry at least one file, because get(0) is read.
     */
    private void compress_files(final MS_Publish travel) {

        List<String> vids = new ArrayList<String>();
        final List<String> imgs = new ArrayList<String>();

        for (MS_Publish p : travel.blogs) {

            if (p.file_type.equals("video"))
                vids.add(((MS_PublishFile) p.files.get(0)).datapath);

            if (p.file_type.equals("image"))
                for (MS_PublishFile f : (ArrayList<MS_PublishFile>) p.files)
                    imgs.add(f.datapath);
        }

        BitmapUtil.compress_videos(vids, new BitmapUtil.OnCompressFileListener() {
            @Override
            public void done() {

                BitmapUtil.compress_photos(context, imgs, new BitmapUtil.OnCompressFileListener() {
                    @Override
                    public void done() {

                        // The batch body is built only here, after both compressions have called
                        // done().
                        MS_Server.ser.post_travel_batch(MS_User.mstoken(), travel.to_batch_travel_body()).enqueue(new Callback<JsonObject>() {

                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                                // Only a successful response removes the draft, which also
                                // refreshes the list. On a failed response or a network failure
                                // the rows stay in place, which is why both failure toasts say the
                                // travel was kept in the draft box.
                                if (Utils.success(response)) {
                                    remove_travel(context, travel._id);
                                    Toast.makeText(context, "发布成功", Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(context, "发布失败，已保存到草稿箱", Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                Toast.makeText(context, "发布失败，已保存到草稿箱", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requerying on every resume shows drafts that the editor added or changed while this
        // screen was in the background.
        refresh_adapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null closes the cursor the adapter still holds when the screen goes away.
        if (adapter != null)
            adapter.changeCursor(null);
    }

    /**
     * Safe to call from any screen after a write: it does nothing when no drafts screen has been
     * created or when the last one is destroyed.
     */
    public static void refresh() {

        if (instance != null && !instance.isDestroyed())
            instance.refresh_adapter();
    }

    /**
     * Stores only the travel header; blogs are added separately with insert_blog_to_database,
     * using the returned id. travel.files must hold at least one entry, because its first element,
     * converted to a string, becomes the cover. SQLiteDatabase.insert returns -1 on failure, so
     * _id is assigned only for a real row id.
     */
    public static long insert_travel_to_database(Context context, MS_Publish travel) {

        ContentValues c = new ContentValues();
        c.put("_identifier", travel.identifier);
        c.put("_title", travel.title);
        c.put("_remark", travel.remark);
        c.put("_title_page", "" + travel.files.get(0));
        c.put("_line_width", travel.lineWidth);
        c.put("_color", travel.color);
        c.put("_icon_key", travel.icon_key);
        c.put("_map_style_key", travel.map_style_key);
        c.put("_map_style_data", travel.mapstyle);
        c.put("_created_at", new Date().getTime());

        SQLiteDatabase d = MS_DBHelper.helper(context).getReadableDatabase();
        long id = d.insert(MS_DBHelper.TRAVEL_TABLE, null, c);
        if (id >= 0)
            travel._id = id;
        refresh();
        return id;
    }

    /**
     * Writes the same columns as insert_travel_to_database, matching the row by travel._id. It
     * stamps _created_at with the current time and returns true only when at least one row
     * matched.
     */
    public static boolean update_travel(Context context, MS_Publish travel) {

        ContentValues c = new ContentValues();
        c.put("_identifier", travel.identifier);
        c.put("_title", travel.title);
        c.put("_remark", travel.remark);
        c.put("_title_page", "" + travel.files.get(0));
        c.put("_line_width", travel.lineWidth);
        c.put("_color", travel.color);
        c.put("_icon_key", travel.icon_key);
        c.put("_map_style_key", travel.map_style_key);
        c.put("_map_style_data", travel.mapstyle);
        c.put("_created_at", new Date().getTime());

        SQLiteDatabase d = MS_DBHelper.helper(context).getReadableDatabase();
        int result = d.update(MS_DBHelper.TRAVEL_TABLE, c, "_id=" + travel._id, null);
        refresh();
        return result > 0;
    }

    /**
     * The blog row is linked to travel_id. Its file references are written only when the insert
     * produced a valid id; the returned id is -1 on failure.
     */
    public static long insert_blog_to_database(Context context, MS_Publish blog, long travel_id) {

        ContentValues c = new ContentValues();
        c.put("_identifier", blog.identifier);
        c.put("_travel_id", travel_id);
        c.put("_remark", blog.remark);
        c.put("_file_type", blog.file_type);
        c.put("_lon", blog.lon);
        c.put("_lat", blog.lat);
        c.put("_build", blog.build);
        c.put("_address", blog.address);
        c.put("_created_at", blog.created_at.getTime());

        SQLiteDatabase d = MS_DBHelper.helper(context).getReadableDatabase();
        blog._id = d.insert(MS_DBHelper.BLOG_TABLE, null, c);
        if (blog._id >= 0)
            publish_files_to_db(context, blog._id, blog.files);
        return blog._id;
    }

    /**
     * Leaves _identifier and _travel_id unchanged, and rewrites the blog's file references only
     * when a row with this _id was actually updated.
     */
    public static boolean update_blog(Context context, MS_Publish blog) {

        ContentValues c = new ContentValues();
        c.put("_remark", blog.remark);
        c.put("_file_type", blog.file_type);
        c.put("_lon", blog.lon);
        c.put("_lat", blog.lat);
        c.put("_build", blog.build);
        c.put("_address", blog.address);
        c.put("_created_at", blog.created_at.getTime());

        SQLiteDatabase d = MS_DBHelper.helper(context).getReadableDatabase();
        int result = d.update(MS_DBHelper.BLOG_TABLE, c, "_id=" + blog._id, null);

        if (result > 0)
            publish_files_to_db(context, blog._id, blog.files);
        return result > 0;
    }

    /**
     * Deletes all file rows of the blog before inserting, so the stored list always equals the
     * given list. A null or empty list leaves the blog with no files. Only each file's source id
     * and mime type are kept; get_blogs_from_database rebuilds the file objects from these two
     * values.
     */
    private static void publish_files_to_db(Context context, long blog_id, ArrayList files) {

        SQLiteDatabase d = MS_DBHelper.helper(context).getWritableDatabase();
        d.delete(MS_DBHelper.FILE_TABLE, "_blog_id=" + blog_id, null);

        if (files != null && files.size() > 0)
            for (MS_PublishFile pf : (ArrayList<MS_PublishFile>) files) {
                ContentValues c = new ContentValues();
                c.put("_blog_id", blog_id);
                c.put("_source_id", pf.id);
                c.put("_file_type", pf.mime);

                d = MS_DBHelper.helper(context).getReadableDatabase();
                d.insert(MS_DBHelper.FILE_TABLE, null, c);
            }
    }

    /**
     * File rows must be deleted first, because their subquery finds the blog ids through
     * _travel_id. If the blogs were deleted before this step, it would match nothing and the file
     * rows would be left behind.
     */
    public static void remove_travel(Context context, long travel_id) {

        StringBuffer sql = new StringBuffer();
        sql.append("delete from " + MS_DBHelper.FILE_TABLE + " where _blog_id in (")
                .append("select _id from " + MS_DBHelper.BLOG_TABLE + " where _travel_id=?)");

        SQLiteDatabase d = MS_DBHelper.helper(context).getReadableDatabase();
        d.execSQL(sql.toString(), new Object[]{travel_id});

        //删除游记
        d = MS_DBHelper.helper(context).getWritableDatabase();
        d.delete(MS_DBHelper.TRAVEL_TABLE, "_id=?", new String[]{travel_id + ""});

        //删除间记
        d = MS_DBHelper.helper(context).getReadableDatabase();
        d.delete(MS_DBHelper.BLOG_TABLE, "_travel_id=?", new String[]{travel_id + ""});

        // VACUUM rebuilds the database file so that the space freed by these deletes is returned.
        d.execSQL("VACUUM");
        refresh();
    }

    /**
     * Removes one blog and its file references, files first. Unlike remove_travel, it does not
     * call refresh().
     */
    public static void remove_blogs(Context context, long blog_id) {

        SQLiteDatabase d = MS_DBHelper.helper(context).getReadableDatabase();
        d.delete(MS_DBHelper.FILE_TABLE, "_blog_id=?", new String[]{blog_id + ""});
        d.delete(MS_DBHelper.BLOG_TABLE, "_id=?", new String[]{blog_id + ""});
        d.execSQL("VACUUM");
    }

    /**
     * Returns null when no travel row has this id. In the returned travel, files holds only the
     * cover string, and blogs holds the fully loaded blogs.
     */
    public static MS_Publish get_travel_from_database(Context context, long travel_id) {

        MS_Publish travel = null;

        SQLiteDatabase d = MS_DBHelper.helper(context).getReadableDatabase();
        Cursor cursor = d.query(MS_DBHelper.TRAVEL_TABLE, null, "_id=" + travel_id, null, null, null, null);

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {

            travel = new MS_Publish();
            travel._id = travel_id;
            travel.identifier = cursor.getString(cursor.getColumnIndex("_identifier"));
            travel.title = cursor.getString(cursor.getColumnIndex("_title"));
            travel.remark = cursor.getString(cursor.getColumnIndex("_remark"));
            travel.files.add(cursor.getString(cursor.getColumnIndex("_title_page")));
            travel.lineWidth = cursor.getInt(cursor.getColumnIndex("_line_width"));
            travel.color = cursor.getInt(cursor.getColumnIndex("_color"));
            travel.icon_key = cursor.getString(cursor.getColumnIndex("_icon_key"));
            travel.map_style_key = cursor.getString(cursor.getColumnIndex("_map_style_key"));
            travel.mapstyle = cursor.getBlob(cursor.getColumnIndex("_map_style_data"));

            // Loads the blogs together with their files through get_blogs_from_database.
            travel.blogs = get_blogs_from_database(context, travel_id);
        }
        cursor.close();
        return travel;
    }

    /**
     * Returns the blogs oldest first, never null, and empty when the travel has none. Each blog
     * runs its own query on the file table, and any file for which getInstance_by_id returns null
     * is skipped.
     */
    public static ArrayList<MS_Publish> get_blogs_from_database(Context context, long travel_id) {

        SQLiteDatabase d = MS_DBHelper.helper(context).getReadableDatabase();
        Cursor cursor = d.query(MS_DBHelper.BLOG_TABLE, null, "_travel_id=" + travel_id, null, null, null, "_created_at ASC");
        ArrayList<MS_Publish> blogs = new ArrayList<MS_Publish>();

        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                MS_Publish blog = new MS_Publish();
                blog._id = cursor.getLong(cursor.getColumnIndex("_id"));
                blog.remark = cursor.getString(cursor.getColumnIndex("_remark"));
                blog.file_type = cursor.getString(cursor.getColumnIndex("_file_type"));
                blog.lon = cursor.getDouble(cursor.getColumnIndex("_lon"));
                blog.lat = cursor.getDouble(cursor.getColumnIndex("_lat"));
                blog.build = cursor.getString(cursor.getColumnIndex("_build"));
                blog.address = cursor.getString(cursor.getColumnIndex("_address"));
                // _created_at is stored as epoch milliseconds by insert_blog_to_database and
                // update_blog, so it converts straight back to a Date.
                blog.created_at = new Date(cursor.getLong((cursor.getColumnIndex("_created_at"))));

                Cursor c2 = MS_DBHelper.helper(context).getReadableDatabase().query(
                        MS_DBHelper.FILE_TABLE, null, "_blog_id=" + blog._id, null, null, null, null);
                if (c2 != null && c2.getCount() > 0 && c2.moveToFirst()) {

                    do {
                        long source_id = c2.getLong(c2.getColumnIndex("_source_id"));
                        MS_PublishFile f = MS_PublishFile.getInstance_by_id(
                                c2.getString(c2.getColumnIndex("_file_type")), source_id);
                        if (f != null)
                            blog.files.add(f);
                    }
                    while (c2.moveToNext());
                }
                c2.close();
                blogs.add(blog);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return blogs;
    }

    /**
     * Uses Java serialization, so obj must be Serializable. Any IOException, including
     * NotSerializableException, is printed and null is returned.
     */
    public static byte[] toByteArray(Object obj) {
        byte[] bytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.flush();
            bytes = baos.toByteArray();
            oos.close();
            baos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return bytes;
    }

    /**
     * Reverses toByteArray. It returns null when the bytes cannot be read as a serialized object
     * or when the object's class is not found.
     */
    public static Object toObject(byte[] bytes) {

        Object obj = null;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ObjectInputStream ois = new ObjectInputStream(bis);
            obj = ois.readObject();
            ois.close();
            bis.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();

        }
        return obj;
    }

    /**
     * Reads the whole file into one array sized from its length. It returns null if opening or
     * reading fails, and the file is closed in every case.
     */
    public static byte[] readFile(File file) {

        RandomAccessFile raf = null;
        byte[] bytes = null;

        try {
            raf = new RandomAccessFile(file, "r");
            bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    /**
     * Creates filePath and any missing parent directories, then writes buf to filePath/fileName,
     * replacing any existing file. Errors are printed, not thrown, so the caller cannot tell
     * whether the write succeeded.
     */
    public static void byte2File(byte[] buf, String filePath, String fileName) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
        try {
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(filePath + File.separator + fileName);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
