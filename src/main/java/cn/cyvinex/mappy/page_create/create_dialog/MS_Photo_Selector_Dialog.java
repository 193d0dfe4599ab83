/*
 * Shows the device's images, and videos if enabled, in a full-height grid dialog and lets the user
 * check a set of items of one media kind before passing them to a listener. The constructor merges
 * the caller's Setting, and onCreate inflates the layout, sizes the window, builds the grid and
 * wires the commit button, then scans MediaStore last. The scan fills all_items, which the
 * adapter, check_item and the commit handler all share along with selected_count and
 * which_mine_now. Background compression tasks register in works, and prepare enables the commit
 * button only while that list is empty.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.ms_views.MS_Browser;
import cn.cyvinex.mappy.utils.BitmapUtil;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.bumptech.glide.Glide;
import com.hw.videoprocessor.VideoProcessor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * A bottom-sheet style dialog; callers build it with a Setting, optionally attach a listener, then
 * show it so onCreate runs.
 */
public class MS_Photo_Selector_Dialog extends Dialog {

    /**
     * Created in the constructor, after the settings are merged, because its cell size field reads
     * setting.columnNum and setting.itemspace when it is constructed.
     */
    private MS_GPS_Selector_adapter adapter;
    private View view;
    private RecyclerView recyclerView;
    /**
     * Pending compression tasks; while any are present, prepare keeps the commit button disabled.
     */
    private List<AsyncTask> works;
    private Activity activity;
    /**
     * Every scanned item in query order, newest _ID first; the grid positions map directly onto
     * this list.
     */
    private ArrayList<MS_PublishFile> all_items;
    /**
     * Number of currently checked items across both kinds; a pre-selection in get_data_from_system
     * and each toggle in check_item keep it in step with the checked flags.
     */
    private int selected_count = 0;
    private OnSelectedPhotosLisener onSelectedPhotosLisener;
    public Setting setting = new Setting();
    /**
     * MIME type of the kind currently being selected, such as "image/jpeg"; it is compared by
     * prefix so any image or any video matches.
     */
    private String which_mine_now;

    public MS_Photo_Selector_Dialog(Activity activity,
                                    Setting setting) {

        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.all_items = new ArrayList<>();
        this.works = new ArrayList<>();


        // withGPS and withVideo are always copied, while numeric limits replace the defaults only
        // when positive, so 0 or a negative keeps 30 images, 1 video, spacing 2 and 4 columns.
        if (setting != null) {
            this.setting.withGPS = setting.withGPS;
            this.setting.withVideo = setting.withVideo;
            if (setting.maxImageNum > 0)
                this.setting.maxImageNum = setting.maxImageNum;
            if (setting.maxVideoNum > 0)
                this.setting.maxVideoNum = setting.maxVideoNum;
            if (setting.itemspace > 0)
                this.setting.itemspace = setting.itemspace;
            if (setting.columnNum > 0)
                this.setting.columnNum = setting.columnNum;
            if (setting.selected != null) {
                // The list reference is assigned, so the dialog and the caller share the same list
                // object.
                this.setting.selected = setting.selected;
            }
        }

        adapter = new MS_GPS_Selector_adapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = LayoutInflater.from(activity).inflate(R.layout.ms_gps_photo_selector, null);

        setContentView(view);

        // Runs after setContentView so the window attributes apply to the inflated sheet.
        setViewLocation();

        recyclerView = view.findViewById(R.id.ms_gps_photo_select_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, setting.columnNum));
        recyclerView.setAdapter(adapter);

        // On commit, each checked item gets its EXIF GPS position re-read and converted, then the
        // list goes to the listener in all_items order, newest first, not in the order the items
        // were checked.
        view.findViewById(R.id.ms_gps_photo_select_commit)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onSelectedPhotosLisener != null && all_items.size() > 0) {
                            ArrayList<MS_PublishFile> final_files = new ArrayList<>();
                            for (MS_PublishFile publishFile : all_items) {
                                if (publishFile.checked) {

                                    try {
                                        // An IOException here leaves the file's coordinates as
                                        // they were but still adds it to the result.
                                        ExifInterface exifInterface = new ExifInterface(publishFile.datapath);

                                        String LONGITUDE = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                                        String LATITUDE = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);

                                        // Convert the EXIF GPS position to the map's coordinate system, if present
                                        if (LONGITUDE != null && LATITUDE != null) {
                                            double lon = BitmapUtil.toCoord(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                                            double lat = BitmapUtil.toCoord(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
                                            LatLng sourceLatLng = new LatLng(lat, lon);

                                            // Converts raw GPS (WGS84) coordinates into the AMap
                                            // map coordinate system; the scan stored raw values,
                                            // so converting here keeps lat and lon in map
                                            // coordinates only for committed items.
                                            CoordinateConverter coordinateConverter = new CoordinateConverter(activity);
                                            coordinateConverter.from(CoordinateConverter.CoordType.GPS);
                                            coordinateConverter.coord(sourceLatLng);
                                            LatLng desLatLng = coordinateConverter.convert();

                                            publishFile.lat = desLatLng.latitude;
                                            publishFile.lon = desLatLng.longitude;
                                        }


                                    } catch (IOException e) {
                                    }

                                    final_files.add(publishFile);

                                }
                            }
                            // The listener is called only with a non-empty list, but the dialog
                            // closes in every case, including with no listener or no selection.
                            if (final_files.size() > 0)
                                onSelectedPhotosLisener.commit(final_files);
                        }
                        dismiss();
                    }
                });

        get_data_from_system();
    }

    /**
     * Queries MediaStore for media files, builds one MS_PublishFile per row, and filters on GPS if
     * required. It then marks items whose ids appear in setting.selected.
     */
    private void get_data_from_system() {

        // SQL AND binds tighter than OR, so this matches non-GIF images or videos over one second,
        // and then requires a positive size for both.
        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[]{
                        MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.MIME_TYPE,
                        MediaStore.Files.FileColumns.DATA,
                        MediaStore.MediaColumns.DURATION,
                        MediaStore.Images.Media.DATE_TAKEN,
                        MediaStore.Images.Media.DATE_MODIFIED,
                        MediaStore.Images.Media.LATITUDE,
                        MediaStore.Images.Media.LONGITUDE,
                },
                "(media_type=?"
                        + " AND mime_type!='image/gif'"
                        + " OR media_type=? AND duration>1000" +
                        ") AND _size>0"
                ,
                new String[]{
                        String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                        setting.withVideo ? String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) : "",
                },
                MediaStore.Files.FileColumns._ID + " DESC");

        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {

                MS_PublishFile file = new MS_PublishFile();
                file.id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                file.mime = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                file.datapath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                file.duration = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION));

                // DATE_TAKEN is in milliseconds, and the fallback columns are in seconds, hence
                // the multiplication by 1000; a column missing from the cursor gives index -1 and
                // is skipped.
                file.createtime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                if (file.createtime == 0) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
                    if (columnIndex != -1)
                        file.createtime = cursor.getLong(columnIndex) * 1000;
                }
                if (file.createtime == 0) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
                    if (columnIndex != -1)
                        file.createtime = cursor.getLong(columnIndex) * 1000;
                }

                // In GPS mode an item is kept only if its EXIF has a latitude, and an unreadable
                // file is dropped; the stored lat and lon stay in raw GPS degrees at this point.
                if (setting.withGPS) {
                    try {
                        ExifInterface exifInterface = new ExifInterface(file.datapath);

                        if (exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
                            double lon = BitmapUtil.toCoord(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE), exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
                            double lat = BitmapUtil.toCoord(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE), exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));

                            file.lon = lon;
                            file.lat = lat;

                            all_items.add(file);
                        }


                    } catch (IOException e) {
                        //如果没有经纬度，那就不加入
                    }
                } else {
                    all_items.add(file);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();

        // Restores a pre-selection: the position in setting.selected becomes the 1-based order
        // index, so ids [42, 7] give indexes 1 and 2, and which_mine_now ends as the MIME of the
        // last match found.
        for (MS_PublishFile file : all_items) {
            if (setting.selected.indexOf(file.id) >= 0){
                file.checked = true;
                file.index = setting.selected.indexOf(file.id) + 1;

                selected_count ++;
                which_mine_now = file.mime;
            }
        }
    }

    /**
     * Returns the cache path at once, named after the source file, while the scaled JPEG is
     * written in the background; an existing cache file is reused without new work.
     */
    private String compress_image_size(String ori_path) {
        String outPath = Utils.getDiskCacheDir(activity) + "/" + ori_path.substring(ori_path.lastIndexOf("/") + 1);
        if (!new File(outPath).exists()) {

            new AsyncTask() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // onPreExecute runs on the thread that calls execute, and registering here
                    // before prepare disables the commit button until onPostExecute removes the
                    // task.
                    works.add(this);

                    prepare();
                }

                @Override
                protected void onPostExecute(Object o) {
                    super.onPostExecute(o);
                    works.remove(this);
                    prepare();
                }

                @Override
                protected Object doInBackground(Object[] objects) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(ori_path, options);

                    // Targets 1280 px. Images under 1280 on both sides keep full size at quality
                    // 100. For 4000x3000, both sides are over, so the short side is scaled:
                    // 1280/3000 gives about 1707x1280. For 1500x1000, only one side is over and
                    // the ratio is within 2:1, so the long side is scaled to 1707x1280... that is,
                    // 1280x853.
                    float scale = 1;
                    int bound = 1280;

                    int quality = 80;
                    if (options.outWidth < bound && options.outHeight < bound) {
                        scale = 1;
                        quality = 100;
                    } else if (options.outWidth > bound && options.outHeight > bound) {
                        if (options.outWidth > options.outHeight * 2 || (options.outWidth * 2 >= options.outHeight && options.outWidth > options.outHeight)) {
                            scale = ((float)bound) / options.outHeight;
                        } else {
                            scale = ((float)bound) / options.outWidth;
                        }
                    } else if (options.outWidth > options.outHeight * 2 || options.outWidth * 2 < options.outHeight) {
                        scale = 1;
                    } else {
                        if (options.outWidth > options.outHeight) {
                            scale = ((float)bound) / options.outWidth;
                        } else {
                            scale = ((float)bound) / options.outHeight;
                        }
                    }

                    try {
                        // Glide decodes at the computed size and get blocks this background thread
                        // until the bitmap is ready; any failure is printed and no file is
                        // written.
                        Bitmap bitmap = Glide.with(activity).asBitmap().load(ori_path)
                                .submit(Math.round(options.outWidth * scale), Math.round(options.outHeight * scale))
                                .get();

                        FileOutputStream out = new FileOutputStream(outPath);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        out.flush();
                        out.close();

                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.gc();
                    return null;
                }

            }.execute();
        }
        return outPath;
    }

    /**
     * Re-encodes a video into the cache when it is wider or taller than 1000 px or longer than 15
     * s, and otherwise returns the original path. As with images, the output path is returned
     * before the background work finishes.
     */
    private String compress_vidio_size(String ori_path) {
        String outPath = Utils.getDiskCacheDir(activity) + "/" + ori_path.substring(ori_path.lastIndexOf("/") + 1);

        if (!new File(outPath).exists()) {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(ori_path);
            int w = Integer.parseInt(
                    retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int h = Integer.parseInt(
                    retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            long endMs = Long.parseLong(
                    retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            if (w > 1000 || h > 1000 || endMs > 15 * 1000){

                // Caps the output at the first 15 seconds.
                endMs = endMs < 15 * 1000 ? endMs : 15 * 1000;

                int size = 960;

                // Fits the long side to 960 with the aspect kept: 1920x1080 becomes 960x540, and
                // 1080x1920 becomes 540x960.
                int outw = w > h ? size : w * size/h;
                int outh = w > h ? h * size/w : size;

                // A video sent here only by its length, such as 640x480 lasting 20 s, keeps its
                // own size and is just trimmed.
                if (w < 1000 && h < 1000){
                    outw = w;
                    outh = h;
                }


                // Effectively final copies are needed for capture by the anonymous task.
                long finalEndMs = endMs;
                int finalOutw = outw;
                int finalOutH = outh;
                new AsyncTask() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        works.add(this);

                        prepare();
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        super.onPostExecute(o);
                        works.remove(this);
                        prepare();
                    }

                    @Override
                    protected Object doInBackground(Object[] objects) {
                        try {
                            // Trims, scales and re-encodes at a fixed bitrate into outPath;
                            // exceptions are printed and the task still completes, which
                            // re-enables the button.
                            VideoProcessor.processor(activity)
                                    .input(ori_path)
                                    .output(outPath)
                                    .outWidth(finalOutw)
                                    .outHeight(finalOutH)
                                    .endTimeMs((int) finalEndMs)
                                    .bitrate(1536000)
                                    .process();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.execute();
            } else {
                // Small and short enough: use the original video as is
                return ori_path;
            }
        }
        return outPath;
    }

    /**
     * Makes the window span the full width and the screen height minus the status bar, placing it
     * at y equal to that same height.
     */
    protected void setViewLocation() {
        WindowManager.LayoutParams parames = getWindow().getAttributes();
        parames.x = 0;
        parames.y = ScreenUtil.getScreenHeight(activity) - ScreenUtil.getStatusBarHeight(activity);
        parames.width = ViewGroup.LayoutParams.MATCH_PARENT;
        parames.height = parames.y;
        onWindowAttributesChanged(parames);
    }

    /**
     * Returns the dialog so the call can be chained after the constructor.
     */
    public MS_Photo_Selector_Dialog setOnSelectedPhotosLisener(OnSelectedPhotosLisener onSelectedPhotosLisener) {
        this.onSelectedPhotosLisener = onSelectedPhotosLisener;
        return this;
    }

    /**
     * Needs the content view set, since it looks up the commit button; it uses the ready style
     * only when no task is pending.
     */
    private void prepare() {
        boolean enable = works.size() == 0;
        findViewById(R.id.ms_gps_photo_select_commit).setEnabled(enable);
        findViewById(R.id.ms_gps_photo_select_commit)
                .setBackgroundResource(enable ? R.drawable.button_ok : R.drawable.button_background);
    }

    class MS_GPS_Selector_adapter extends RecyclerView.Adapter {

        /**
         * Square cell edge, where the screen width minus the gaps between columns is divided by
         * the count, so 1080 px, 4 columns and spacing 2 give (1080 - 6) / 4 = 268.
         */
        int size = (ScreenUtil.getScreenWidth(activity) - (setting.columnNum - 1) * setting.itemspace) / setting.columnNum;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(activity).inflate(R.layout.ms_gps_photo_itme, parent, false);
            view.setLayoutParams(new RelativeLayout.LayoutParams(size, size));
            return new GPSHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            MS_PublishFile file = all_items.get(position);

            GPSHolder gpsHolder = (GPSHolder) holder;

            // Listeners are reattached on every bind so that recycled holders act on the item now
            // shown.
            Glide.with(activity).load(file.getThumb_path()).into(gpsHolder.imageView);
            gpsHolder.checkbox.setImageResource(file.checked ? R.mipmap.momebts_icons_select_sel : R.mipmap.momebts_icons_select_def);
            // Formats the duration in milliseconds as minutes:seconds, so 75000 shows "1:15";
            // images have duration 0 and show nothing.
            gpsHolder.time.setText(file.duration > 0 ? String.format("%d:%02d", file.duration / (60 * 1000), ((file.duration / 1000) % 60)): "");

            gpsHolder.checkbox.setOnClickListener(v -> {
                check_item(file, gpsHolder);
            });

            gpsHolder.imageView.setOnClickListener(v -> {
                new MS_Browser(activity, v, file.datapath);
            });
        }

        @Override
        public int getItemCount() {
            return all_items.size();
        }

        /**
         * Toggles one item, enforcing a single media kind and the per-kind limits, and returns
         * false with a toast when refused. The caller ignores the result.
         */
        private boolean check_item(MS_PublishFile file, GPSHolder gpsHolder) {
            //由于是改状态，要反着来

            //使每次只能选择一组
            if (selected_count == 0){
                which_mine_now = file.mime;
            }else if (!which_mine_now.startsWith(file.mime.split("/")[0])){
                Toast.makeText(activity, "只能选择视频或图片", Toast.LENGTH_SHORT).show();
                return false;
            }

            //选中的如果已经选满了
            int selected_pic_count = file.checked ? selected_count - 1 : selected_count + 1;
            if (which_mine_now.startsWith("image") && selected_pic_count > setting.maxImageNum){
                Toast.makeText(activity, "最多可选" + setting.maxImageNum + "张照片", Toast.LENGTH_SHORT).show();
                return false;
            }
            //选中的如果已经选满了
            int selected_video_count = file.checked ? selected_count - 1 : selected_count + 1;
            if (which_mine_now.startsWith("video") && selected_video_count > setting.maxVideoNum){
                Toast.makeText(activity, "最多可选" + setting.maxVideoNum + "个视频", Toast.LENGTH_SHORT).show();
                return false;
            }

            file.checked = !file.checked;
            selected_count += file.checked ? 1 : -1;
            // A newly checked item takes one more than the highest index among checked items, with
            // its own index cleared first so it is ignored; unchecking leaves the other items'
            // indexes as they are.
            file.index = 0;
            if (file.checked) {
                for (MS_PublishFile other : all_items)
                    if (other.checked && other.index > file.index)
                        file.index = other.index;
                file.index++;
            }
            // Updates only this holder's checkbox rather than notifying the adapter.
            gpsHolder.checkbox.setImageResource(file.checked ? R.mipmap.momebts_icons_select_sel : R.mipmap.momebts_icons_select_def);

            return true;
        }



        class GPSHolder
                extends RecyclerView.ViewHolder {
            public RoundImageView imageView;
            public ImageView checkbox;
            public TextView time;

            public GPSHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.ms_gps_item_thumb);
                checkbox = itemView.findViewById(R.id.ms_gps_item_check_box);
                time = itemView.findViewById(R.id.ms_gps_item_time);
            }
        }
    }

    /**
     * Options with their defaults. The setters return this for chaining, and the dialog
     * constructor copies these values rather than keeping this object.
     */
    public static class Setting {
        public boolean withGPS = true;
        public boolean withVideo = false;
        public int maxImageNum = 30;
        public int maxVideoNum = 1;
        public int itemspace = 2;
        public int columnNum = 4;
        /**
         * Media ids to show as already checked, where list order sets their selection indexes.
         */
        public List<Long> selected = new ArrayList<>();

        public Setting setWithGPS(boolean withGPS) {
            this.withGPS = withGPS;
            return this;
        }

        public Setting setWithVideo(boolean withVideo) {
            this.withVideo = withVideo;
            return this;
        }

        public Setting setMaxImageNum(int maxImageNum) {
            this.maxImageNum = maxImageNum;
            return this;
        }

        public Setting setMaxVideoNum(int maxVideoNum) {
            this.maxVideoNum = maxVideoNum;
            return this;
        }

        public Setting setItemspace(int itemspace) {
            this.itemspace = itemspace;
            return this;
        }

        public Setting setColumnNum(int columnNum) {
            this.columnNum = columnNum;
            return this;
        }

        public Setting setSelected(List<Long> selected) {
            this.selected = selected;
            return this;
        }
    }


    /**
     * Receives the checked items when the commit button is pressed, and only when at least one is
     * checked.
     */
    public interface OnSelectedPhotosLisener {
        void commit(ArrayList<MS_PublishFile> data);
    }

}
