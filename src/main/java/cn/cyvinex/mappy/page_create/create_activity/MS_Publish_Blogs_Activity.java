/*
 * Builds a post made of text, topics, up to nine images or one video, a creation time and a
 * location, then uploads it. All state lives in one shared `blog` object: initData fills it from
 * the intent, and the topic and time dialogs get the same reference and change it. On dismiss, the
 * activity rereads it to refresh the labels. The commit button goes through show_select_location,
 * which opens a location screen when coordinates are missing and otherwise compresses the files.
 * After compression the post is sent, and the compressed copies are deleted once the server
 * answers.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_Browser;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Photo_Selector_Dialog;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Select_Time_Dialog;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Select_Topice_Dialog;
import cn.cyvinex.mappy.utils.BitmapUtil;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Publish_Blogs_Activity extends MS_BaseActivity{

    private MS_TitleBar titleBar;
    private EditText remark_text;
    private LableFlowLayout topic_list;
    private RecyclerView images_gridview;
    private ImgAdapter adapter;
    private View add_image_btn;
    private MS_Photo_Selector_Dialog select_dialog;
    private MS_Select_Topice_Dialog topice_dialog;
    private MS_Select_Time_Dialog select_time_dialog;
    /**
     * The draft post being edited; the dialogs receive this same instance and change it directly,
     * so every label and list here is rebuilt from it.
     */
    private MS_Publish blog;

    private TextView select_time_text;
    private View select_time_btn;
    private View topic_layout;
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        blog = new MS_Publish();
        // Missing extras leave the strings null and the coordinates at 0, which is what
        // is_has_coord later decides on.
        blog.circle_id = getIntent().getStringExtra("circle_identifier");
        blog.build = getIntent().getStringExtra("build");
        blog.address = getIntent().getStringExtra("address");
        blog.lon = getIntent().getDoubleExtra("lon",0.f);
        blog.lat = getIntent().getDoubleExtra("lat",0.f);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_publish_blogs_activity);

        // initView reads blog, so initData must already have run. The label is either publish or
        // next step, depending on whether coordinates are already known, but both go through
        // show_select_location, which makes the same check again.
        titleBar = new MS_TitleBar(this).set_title_text("创建图文")
                .set_left_cancel_btn()
                .set_commit_text(blog.is_has_coord() ? "发布" : "下一步")
                .set_commit_ntn_lisener(v -> show_select_location());
        remark_text = findViewById(R.id.ms_create_blog_edit_text);
        topic_list = findViewById(R.id.blog_lable);
        images_gridview = findViewById(R.id.ms_create_blog_gridview);
        add_image_btn = $(R.id.add_image);
        select_time_text = $(R.id.ms_publish_blog_select_time_text);
        select_time_btn = $(v -> show_select_time(),R.id.ms_publish_blog_select_time_btn);
        add_image_btn.setOnClickListener(v -> select_photo());
        topic_layout = $(v -> edit_topic(),R.id.ms_publis_blog_topic_layout);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // The text is set before the watcher is attached, so this initial fill does not call
        // perpear; the explicit call at the end of setData covers it.
        remark_text.setText((blog.remark == null) ? "" : blog.remark);
        remark_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is copied into the draft at once, and the commit button state is
                // re-evaluated.
                blog.remark = remark_text.getText().toString();
                perpear();
            }
        });
        // Three columns, matching the width/3 tile size computed in the adapter.
        images_gridview.setLayoutManager(new GridLayoutManager(this,3));
        adapter = new ImgAdapter(this);
        images_gridview.setAdapter(adapter);
        // Enables drag reordering of the selected files through the callback below.
        new ItemTouchHelper(itemTouchHelper_callback()).attachToRecyclerView(images_gridview);
        update_select_time();
        set_topics();
        perpear();
    }

    //添加或编辑标签
    private void edit_topic(){
        // A new dialog is only built when none is showing, which avoids stacking two on top of
        // each other; it edits blog.topics in place, and the chips are rebuilt on dismiss.
        if ((topice_dialog == null) || !topice_dialog.isShowing()){
            topice_dialog = new MS_Select_Topice_Dialog(this,blog);
            topice_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    set_topics();
                }
            });
            topice_dialog.show();
        }
    }

    private void set_topics(){
        // When topics is null nothing is cleared or hidden. Otherwise the whole list is rebuilt,
        // so repeated calls never duplicate chips, and it is hidden when empty.
        if (blog.topics != null){
            topic_list.removeAllViews();
            for (String topic: blog.topics){
                View item = View.inflate(this, R.layout.ms_topic_item, null);
                TextView text = item.findViewById(R.id.telable_item);
                text.setTag(topic);
                text.setSelected(true);
                text.setText("#" + topic + "#");
                topic_list.addView(item);
            }
            topic_list.setVisibility(blog.topics.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    //有文件或文字时才可以提交
    private void perpear(){
        // Commit is enabled when there is at least one file or non-empty text. Once any file is
        // chosen the standalone add button hides; further adding then happens only through the
        // grid's add tile, which show_add_btn offers only for images, so a selected video cannot
        // be added to.
        boolean file_done = blog.files.size() > 0;
        boolean text_done = blog.remark != null && blog.remark.length() > 0;
        boolean commit_done = file_done || text_done;
        add_image_btn.setVisibility(blog.files.size() > 0 ? View.GONE:View.VISIBLE);
        titleBar.set_commit_btn_enabled(commit_done);
    }

    //选择照片
    private void select_photo(){
        if ((select_dialog == null) || !select_dialog.isShowing()){
            // The ids of the current files are passed so the picker opens with them preselected.
            List<Long> already_selected = new ArrayList<>();
            for (MS_PublishFile temp: (ArrayList<MS_PublishFile>) blog.files){
                already_selected.add(temp.id);
            }
            // The picker allows at most nine images or one video, without filtering by GPS data.
            MS_Photo_Selector_Dialog.Setting setting = new MS_Photo_Selector_Dialog.Setting()
                    .setWithGPS(false)
                    .setWithVideo(true)
                    .setMaxImageNum(9)
                    .setMaxVideoNum(1)
                    .setSelected(already_selected);
            select_dialog = new MS_Photo_Selector_Dialog(this,setting).setOnSelectedPhotosLisener(new MS_Photo_Selector_Dialog.OnSelectedPhotosLisener() {
                @Override
                public void commit(ArrayList<MS_PublishFile> photos) {
                    // An empty selection leaves the current files untouched.
                    if (photos.size() > 0){
                        // Sorts ascending by the picker's index, so the grid order follows the
                        // order in which the items were picked.
                        Collections.sort(photos, new Comparator<MS_PublishFile>() {
                            @Override
                            public int compare(MS_PublishFile o1, MS_PublishFile o2) {
                                return o1.index < o2.index ? -1 : 1;
                            }
                        });
                        // Type and duration come from the first item alone; for example, if the
                        // first item is a video the whole post is treated as video.
                        blog.file_type = photos.get(0).isVideo() ? "video" : "image";
                        blog.duration = photos.get(0).duration;
                        blog.files = photos;
                        perpear();
                        adapter.notifyDataSetChanged();
                        // The creation time defaults to the first file's, so update_select_time
                        // finds it at index 0 and shows the media label.
                        blog.created_at = new Date(photos.get(0).createtime);
                        update_select_time();
                    }
                }
            });

            // The picker opens only after read-storage permission is granted; on denial nothing is
            // shown. The isShowing check keeps a second emission from opening it twice.
            new RxPermissions(this)
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (!select_dialog.isShowing()){
                                if (aBoolean) {
                                    select_dialog.show();
                                }}}});
        }
    }

    //已选图片列表
    class ImgAdapter extends RecyclerView.Adapter {
        /**
         * View type of the trailing add tile, distinct from the default type 0 that super returns
         * for file tiles.
         */
        public final int ADD_BTN = 9112;
        private Context context;
        public ImgAdapter(Context context){
            this.context = context;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Square tiles: the parent width minus 20 px is split into three, so a width of 1080
            // gives 353 px per side.
            int width = (parent.getMeasuredWidth() - 20) / 3;
            View itemView = LayoutInflater.from(context).inflate(R.layout.ms_gps_photo_itme,parent,false);
            itemView.setLayoutParams(new RelativeLayout.LayoutParams(width,width));
            return new MS_Holder(itemView);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            MS_Holder holder = (MS_Holder)viewHolder;
            // The slot just past the last file is the add tile; it exists only when getItemCount
            // added it, so this branch never hides a real file.
            if (position > 0 && position == blog.files.size()){
                holder.imageView.setImageResource(R.mipmap.adds_img);
                holder.checkbox.setAlpha(0.f);
                holder.time.setText("");
                holder.imageView.setOnClickListener(v -> select_photo());
                return;
            }
            MS_PublishFile file = (MS_PublishFile) blog.files.get(position);
            Glide.with(context).load(file.getThumb()).into(holder.imageView);
            holder.checkbox.setImageResource(R.mipmap.more_icons_select_sel);
            holder.checkbox.setAlpha(1.f);
            // Formats the duration in milliseconds as minutes and zero-padded seconds, for example
            // 75000 gives 1:15; a duration of 0 leaves the label empty.
            holder.time.setText((blog.duration > 0) ? String.format("%d:%02d",blog.duration / 60000, blog.duration / 1000 % 60) : "");
            holder.checkbox.setOnClickListener(v -> {
                        // Removes by object rather than position, then refreshes the whole grid
                        // and the commit and add button state.
                        blog.files.remove(file);
                        adapter.notifyDataSetChanged();
                        perpear();
                    });
            holder.imageView.setOnClickListener(v -> new MS_Browser(context,v,file.datapath));
            holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true marks the long press as handled, so releasing the finger does
                    // not also fire the click that opens the browser.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra slot for the add tile whenever it should be shown.
            if (show_add_btn()){
                return blog.files.size() + 1;
            }else{
                return blog.files.size();
            }
        }
        @Override
        public int getItemViewType(int position) {
            if (position > 0 && position == blog.files.size()){
                return ADD_BTN;
            }else {
                return super.getItemViewType(position);
            }
        }
        class MS_Holder extends RecyclerView.ViewHolder {
            public RoundImageView imageView;
            public ImageView checkbox;
            public TextView time;
            public MS_Holder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.ms_gps_item_thumb);
                RelativeLayout.LayoutParams para= (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                // A 7 px gap under each thumbnail.
                para.bottomMargin = 7;
                imageView.setLayoutParams(para);
                checkbox = itemView.findViewById(R.id.ms_gps_item_check_box);
                time = itemView.findViewById(R.id.ms_gps_item_time);
            }
        }
        private boolean show_add_btn(){
            // The add tile appears only for image posts with between one and eight files; for
            // example, nine images or one video give no tile.
            if (blog.files.size() > 0 && blog.file_type.equals("image") && blog.files.size() < 9){
                return true;
            }
            return false;
        }
    }
    //拖拽监听
    private ItemTouchHelper.Callback itemTouchHelper_callback(){
        return new ItemTouchHelper.Callback() {
            // Positions recorded at drag start and updated on each move; the file list itself is
            // only reordered once, in clearView.
            int from;
            int to;

            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // The add tile cannot be dragged, so it is never selected and clearView never runs
                // for it.
                if (viewHolder.getItemViewType() == adapter.ADD_BTN){
                    return makeMovementFlags(0,0);
                }else{
                    return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.UP | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN, 0);
                }

            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    viewHolder.itemView.setAlpha(0.9f);
                    // Both ends start at the picked-up position, so a drop without any move puts
                    // the file back where it was.
                    to = from = viewHolder.getAdapterPosition();
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                int fromPos = source.getAdapterPosition();
                int targetPos = target.getAdapterPosition();
                to = targetPos;
                if (adapter != null)
                    if (targetPos < blog.files.size()){
                        adapter.notifyItemMoved(fromPos, targetPos);
                    }
                return true;
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setAlpha(1f);
                // Commits the drag: the file is taken out at its start position and put back at
                // the last target. With 3 files, dragging index 0 to 2 removes it, leaving 2
                // files, then inserts it at 2, the end.
                MS_PublishFile file = (MS_PublishFile) blog.files.remove(from);
                // A drop on the add tile leaves to equal to the old size, one past the shortened
                // list, so it is clamped to the end. The grid is fully refreshed because no visual
                // move was issued for that slot.
                boolean dropped_on_add_tile = to > blog.files.size();
                to = to > blog.files.size() ? blog.files.size() : to ;
                blog.files.add(to,file);
                if (dropped_on_add_tile && adapter != null)
                    adapter.notifyDataSetChanged();
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            }
        };
    }

    //创建日期
    private void show_select_time(){
        // The dialog may change blog.created_at, so the label is recomputed when it is dismissed.
        if ((select_time_dialog == null) || !select_time_dialog.isShowing()){
            select_time_dialog = new MS_Select_Time_Dialog(this,blog);
            select_time_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    update_select_time();
                }
            });
            select_time_dialog.show();
        }
    }
    //定位
    private void show_select_location(){
        // Without coordinates, the location screen receives the files and the current location,
        // and the flow continues in onActivityResult under request code 7866. Otherwise the post
        // is compressed and sent, and the screen closes.
        if (!blog.is_has_coord()){
            startActivityForResult(new Intent(this, MS_Publish_Locate_Activity.class)
                    .putExtra("requestCode", 7866)
                    .putExtra("photos",blog.files)
                    .putExtra("lon",blog.lon)
                    .putExtra("lat",blog.lat)
                    .putExtra("build",blog.build)
                    .putExtra("address",blog.address)
                    ,7866);
        }else {
            compress_files();
            finish();
        }
    }

    private void update_select_time(){
        // Null means the current time, a time equal to some file's creation time shows the media
        // label, and any other time shows the history label.
        if (blog.created_at == null){
            select_time_text.setText("当前");
        }else if (is_midia_time() >= 0){
            select_time_text.setText("媒体");
        }else {
            select_time_text.setText("历史");
        }
    }

    /**
     * Returns the index of the first file whose creation time equals created_at in milliseconds,
     * or -1. created_at must be non-null, which update_select_time checks before calling this.
     */
    private int is_midia_time(){
        if (blog.files != null && blog.files.size() > 0){
            for (int i = 0;i < blog.files.size();i ++){
                MS_PublishFile temp = (MS_PublishFile) blog.files.get(i);
                if (temp.createtime == blog.created_at.getTime()){
                    return i;
                }
            }
        }
        return - 1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for 7866 that carries data continues to publishing. Coordinates keep
        // their old values if absent, while build and address are replaced even when the extras
        // are missing.
        if (resultCode == Activity.RESULT_OK && requestCode == 7866 && data != null){
            blog.lon = data.getDoubleExtra("lon",blog.lon);
            blog.lat = data.getDoubleExtra("lat",blog.lat);
            blog.build = data.getStringExtra("build");
            blog.address = data.getStringExtra("address");
            compress_files();
            finish();
        }
    }

    //压缩
    private void compress_files(){
        // Only the first file is compressed for a video, while every path is passed for images;
        // the post is sent from the done callback. A draft without files is posted directly.
        if (blog.files != null && blog.files.size() > 0){
            if (blog.file_type.equals("video")){
                MS_PublishFile video = (MS_PublishFile) blog.files.get(0);
                BitmapUtil.compress_video(video.datapath,video.get_compress_path(),new BitmapUtil.OnCompressFileListener() {
                    @Override
                    public void done() {
                        create_request();
                    }
                });
            }
            if (blog.file_type.equals("image")){
                List<String> images = new ArrayList<>();
                for (MS_PublishFile temp: (ArrayList<MS_PublishFile>) blog.files){
                    images.add(temp.datapath);
                }
                BitmapUtil.compress_photos(this,images,new BitmapUtil.OnCompressFileListener() {
                    @Override
                    public void done() {
                        create_request();
                    }
                });
            }
        }else {
            create_request();
        }
    }

    private void create_request(){
        // The post is sent with the user's token and the body built from blog; a toast reports the
        // result.
        MS_Server.ser.post_Blog(MS_User.mstoken(),blog.to_blog_body()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    Toast.makeText(context,"发布成功", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(context,"发布失败", Toast.LENGTH_SHORT).show();
                }
                // The compressed copies are removed whether the server accepted the post or not.
                delete_compress_files();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(context,"请求失败", Toast.LENGTH_SHORT).show();
                // Cleanup runs on a network failure as well, so no path leaves compressed copies
                // behind.
                delete_compress_files();
            }
        });

    }

    //删除压缩文图片
    private void delete_compress_files(){
        // Deletes the compressed copy of every file, images and video alike, using each file's own
        // compress path.
        if (blog.files != null && blog.files.size() > 0){
            for (MS_PublishFile image: (ArrayList<MS_PublishFile>) blog.files){
                Utils.deleteFile(image.get_compress_path());
            }
        }
    }
}
