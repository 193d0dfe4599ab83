/*
 * Edits an MS_Publish draft held in the shared static map MS_Publish.params, looked up by the
 * "identifier" intent extra. Every edit (remark, time, location, topics, photos, drag order)
 * writes straight into that live object. A snapshot taken on open is put back into the map if the
 * user leaves with the left button. After each change, perpear recomputes whether the commit
 * button is enabled and whether the standalone add-image button shows. Files appear in a
 * three-column grid whose ImgAdapter adds a trailing add cell for image posts. An ItemTouchHelper
 * callback reorders blog.files once a drag ends.
 */
package cn.cyvinex.mappy.page_create.create_activity;

import android.Manifest;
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

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.ms_views.MS_Browser;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Photo_Selector_Dialog;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Select_Time_Dialog;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Select_Topice_Dialog;
import cn.cyvinex.mappy.utils.LableFlowLayout;
import cn.cyvinex.mappy.utils.RoundImageView;

import com.bumptech.glide.Glide;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MS_Publish_Blog_InTravel_Activity extends MS_BaseActivity {

    /**
     * Dialogs are kept so a second tap while one is still showing does not open another.
     */
    private MS_Select_Time_Dialog select_time_dialog;
    private MS_Select_Topice_Dialog topice_dialog;
    private MS_Photo_Selector_Dialog select_dialog;

    //视图
    private EditText remark_text;
    private LableFlowLayout topic_list;
    private RecyclerView images_gridview;
    private View add_image_btn,select_location_btn,select_time_btn,topic_layout;
    private TextView select_time_text,select_location_text;
    private ImgAdapter adapter;

    //通用
    private MS_TitleBar titleBar;
    private MS_Publish blog;
    /**
     * Snapshot of the draft taken on open; it is written back to the map on cancel to undo all
     * edits.
     */
    private MS_Publish copy;
    private String identifier_param;

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        identifier_param = getIntent().getStringExtra("identifier");
        // The identifier must already be registered in MS_Publish.params, because copy() is called
        // on the result right away and initView and setData read blog.
        blog = MS_Publish.params.get(identifier_param);
        copy = blog.copy();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_publish_blogs_activity);

        titleBar = new MS_TitleBar(this)
                .set_title_text(blog._id > 0 ? "编辑" : "创建")
                .set_commit_text("完成")
                .set_commit_ntn_lisener(v -> {
                    // The edits already live in the mapped object, so only the identifier is
                    // returned and the caller reads the draft back from MS_Publish.params.
                    setResult(Activity.RESULT_OK,new Intent().putExtra("identifier",blog.identifier));
                    finish();
                })
                .set_left_btn_lisener(v -> {
                    setResult(Activity.RESULT_CANCELED,new Intent().putExtra("identifier",blog.identifier));
                    // Replaces the edited object under blog's identifier with the snapshot,
                    // discarding every change made on this screen.
                    MS_Publish.params.put(blog.identifier,copy);
                    finish();
                });

        remark_text = findViewById(R.id.ms_create_blog_edit_text);
        topic_list = findViewById(R.id.blog_lable);

        images_gridview = findViewById(R.id.ms_create_blog_gridview);
        add_image_btn = $(R.id.add_image);
        select_time_text = $(R.id.ms_publish_blog_select_time_text);
        select_time_btn = $(v -> {
            show_select_time();
        },R.id.ms_publish_blog_select_time_btn);
        select_location_btn = $(v -> {
            show_select_location();
        },R.id.ms_publish_blog_select_location_btn);
        select_location_text = $(R.id.ms_publish_blog_select_location_text);
        select_location_btn.setVisibility(View.VISIBLE);
        add_image_btn.setOnClickListener(v -> {
            select_photo();
        });
        topic_layout = $(v -> {
            edit_topic();
        },R.id.ms_publis_blog_topic_layout);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        // The text is set before the watcher is attached, so loading the stored remark does not
        // run afterTextChanged.
        remark_text.setText(blog.remark == null ? "" : blog.remark);
        remark_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke writes the remark back into the draft and re-checks whether
                // commit is allowed.
                blog.remark = remark_text.getText().toString();
                perpear();
            }
        });

        // Three columns, matching the (width - 20) / 3 cell size in onCreateViewHolder.
        images_gridview.setLayoutManager(new GridLayoutManager(this,3));
        new ItemTouchHelper(itemTouchHelper_callback()).attachToRecyclerView(images_gridview);

        // May overwrite created_at with the current time; see update_select_time.
        update_select_time();
        select_location_text.setText(blog.build == null ? "" : blog.build);
        set_topics();

        perpear();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is created only on the first resume, so returning from the locate screen or
        // a dialog keeps the same adapter instance.
        if(adapter == null) {
            images_gridview.setAdapter(adapter = new ImgAdapter(this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK){
            // 7867 is the request code used by show_select_location. Missing coordinate extras
            // keep the previous values, but build and address become null when absent.
            if(requestCode == 7867 && data != null) {
                blog.lon = data.getDoubleExtra("lon",blog.lon);
                blog.lat = data.getDoubleExtra("lat",blog.lat);
                blog.build = data.getStringExtra("build");
                blog.address = data.getStringExtra("address");

                select_location_text.setText(blog.build == null ? "" : blog.build);

                perpear();
            }
        }
    }

    private void show_select_time() {
        if(select_time_dialog == null || !select_time_dialog.isShowing()) {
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

    private void update_select_time() {
        // Picks the time label. Example: created_at 30 s ago (under 60000 ms) gives "当前" and
        // resets created_at to now, as a null created_at also does. Five minutes ago, matching the
        // createtime of one file, gives "媒体"; matching no file gives "历史".
        if(blog.created_at != null && (new Date().getTime() - blog.created_at.getTime()) >= 1 * 60 * 1000) {
            if(is_midia_time() >= 0)
                select_time_text.setText("媒体");
            else {
                select_time_text.setText("历史");
            }
        } else {
            select_time_text.setText("当前");
            blog.created_at = new Date();
        }
    }

    /**
     * Returns the index of the first file whose createtime equals created_at in milliseconds
     * exactly, or -1. The only caller has already checked created_at for null.
     */
    private int is_midia_time() {
        if(blog.files != null && blog.files.size() > 0) {
            for (int i = 0; i < blog.files.size(); i++) {
                if(((MS_PublishFile) blog.files.get(i)).createtime == blog.created_at.getTime())
                    return i;
            }
        }
        return -1;
    }

    private void show_select_location() {
        // The current files and location go to the locate screen as its starting point; the result
        // comes back in onActivityResult.
        startActivityForResult(new Intent(this, MS_Publish_Locate_Activity.class)
                .putExtra("requestCode",7867)
                .putExtra("photos",blog.files)
                .putExtra("lon",blog.lon)
                .putExtra("lat",blog.lat)
                .putExtra("build",blog.build)
                .putExtra("address",blog.address),7867);
    }

    private void select_photo() {
        if(select_dialog == null || !select_dialog.isShowing()) {

            //设置选中的
            List<Long> selected = new ArrayList<>();

            for(MS_PublishFile publishFile: (ArrayList<MS_PublishFile>) blog.files) {
                selected.add(publishFile.id);
            }


            // Settings: GPS off, video allowed, at most 9 images and at most 1 video.
            select_dialog = new MS_Photo_Selector_Dialog(this, new MS_Photo_Selector_Dialog.Setting()
                    .setWithGPS(false)
                    .setWithVideo(true)
                    .setMaxImageNum(9)
                    .setMaxVideoNum(1)
                    .setSelected(selected));
            select_dialog.setOnSelectedPhotosLisener(new MS_Photo_Selector_Dialog.OnSelectedPhotosLisener() {
                @Override
                public void commit(ArrayList<MS_PublishFile> publishFiles) {
                    // An empty commit leaves the draft's files as they were, so this dialog never
                    // empties the list.
                    if(publishFiles.size() > 0) {
                        blog.files.clear();
                        // Orders the chosen files by their index field, ascending.
                        Collections.sort(publishFiles, new Comparator<MS_PublishFile>() {
                            @Override
                            public int compare(MS_PublishFile o1, MS_PublishFile o2) {
                                return o1.index < o2.index ? -1 : 1;
                            }
                        });
                        // The first file alone decides file_type and the duration shown on every
                        // cell.
                        blog.file_type = publishFiles.get(0).isVideo() ? "video" : "image";
                        blog.duration = publishFiles.get(0).duration;
                        blog.files = publishFiles;
                        perpear();
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            RxPermissions rxPermissions = new RxPermissions(this);
            // The dialog opens only once read-storage permission is granted, and not if it is
            // already showing.
            rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).
                    subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            if (!select_dialog.isShowing() && aBoolean)
                                select_dialog.show();
                        }
                    });
        }
    }

    private void edit_topic() {
        if(topice_dialog == null || !topice_dialog.isShowing()) {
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

    private void set_topics() {
        // With null topics nothing is touched. Otherwise all chips are removed first, so
        // re-running after the dialog closes does not duplicate them.
        if(blog.topics != null) {
            topic_list.removeAllViews();
            for(String tag:blog.topics) {
                View view = View.inflate(this, R.layout.ms_topic_item,null);

                TextView tv = view.findViewById(R.id.telable_item);
                // The tag holds the raw topic, while the text wraps it in '#' for display.
                tv.setTag(tag);
                tv.setSelected(true);
                tv.setText("#" + tag + "#");

                topic_list.addView(view);
            }
            topic_list.setVisibility(blog.topics.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private ItemTouchHelper.Callback itemTouchHelper_callback(){
        return new ItemTouchHelper.Callback(){
            // from is the drag's start position and to the last target reached; blog.files changes
            // only once, in clearView.
            int from;
            int to;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
                int dragFlags;
                // The trailing add cell cannot be dragged. Swipe flags are 0 everywhere, so
                // onSwiped is never reached.
                if(holder.getItemViewType() == adapter.ADD_BTN) {
                    dragFlags = 0;
                    return makeMovementFlags(dragFlags,0);
                }
                else {
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                            | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    return makeMovementFlags(dragFlags,0);
                }
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                // onSelectedChanged is also called with a null holder when the drag ends, which
                // this state check skips.
                if(actionState != ItemTouchHelper.ACTION_STATE_IDLE){
                    viewHolder.itemView.setAlpha(0.9f);
                    from = to = viewHolder.getAdapterPosition();
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setAlpha(1.0f);

                // Example: 3 files plus the add cell at position 3, and file 0 dropped on the add
                // cell. to is 3, and after removal the size is 2, so the drop counts as on the add
                // cell. to is clamped to 2, the file goes last, and a full refresh runs because
                // onMove skipped that move. With no movement, from equals to and the list is
                // unchanged.
                MS_PublishFile tem = (MS_PublishFile) blog.files.remove(from);
                boolean dropped_on_add_cell = to > blog.files.size();
                to = to <= blog.files.size() ? to : blog.files.size();
                blog.files.add(to,tem);
                if(dropped_on_add_cell && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                int start = viewHolder.getAdapterPosition();
                int end = target.getAdapterPosition();
                to = end;

                // Moves onto the add cell (end equal to the file count) get no animation, so that
                // cell stays in place on screen; returning true still records the target in to.
                if(adapter != null && end < blog.files.size()){
                    adapter.notifyItemMoved(start,end);
                }
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }
        };
    }

    /**
     * Example: coordinates set with no files and remark "a" enables commit; no coordinates
     * disables it whatever else is filled in.
     */
    private void perpear() {

        boolean has_image = blog.files.size() > 0;
        boolean has_remark = blog.remark != null && blog.remark.length() > 0;
        boolean commit_enable = blog.is_has_coord() && (has_image || has_remark);

        // The standalone add button shows only while there are no files; after that the grid's add
        // cell, when present, takes over.
        add_image_btn.setVisibility(blog.files.size() > 0 ? View.GONE : View.VISIBLE);
        titleBar.set_commit_btn_enabled(commit_enable);
    }

    class ImgAdapter extends RecyclerView.Adapter {

        public final int ADD_BTN = 9112;
        private Context context;

        public ImgAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Square cells: a measured width of 1000 px gives (1000 - 20) / 3 = 326 px per side.
            int item_width = (parent.getMeasuredWidth() - 20) / 3;
            View view = LayoutInflater.from(context).inflate(R.layout.ms_gps_photo_itme, parent,false);
            view.setLayoutParams(new RelativeLayout.LayoutParams(item_width,item_width));

            return new MS_Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            MS_Holder holder1 = (MS_Holder)holder;

            // The cell after the last file is the add cell; position > 0 keeps that from happening
            // with zero files.
            if(position > 0 && position == blog.files.size()){
                holder1.imageView.setImageResource(R.mipmap.adds_img);
                holder1.checkbox.setAlpha(0);
                holder1.time.setText("");

                holder1.imageView.setOnClickListener(v -> {
                    select_photo();
                });
            } else {
                MS_PublishFile item = (MS_PublishFile) blog.files.get(position);

                Glide.with(context).load(item.getThumb()).into(holder1.imageView);
                holder1.checkbox.setImageResource(R.mipmap.more_icons_select_sel);
                holder1.checkbox.setAlpha(1);
                // Milliseconds as m:ss, e.g. 75000 gives "1:15"; the draft's single duration is
                // shown on each cell.
                holder1.time.setText(blog.duration > 0? String.format("%d:%02d",blog.duration / (60 * 1000),(blog.duration / 1000) % 60) : "");

                holder1.checkbox.setOnClickListener(v -> {
                    // Removes by object, then refreshes the grid and commit state; removing the
                    // last file brings back the standalone add button.
                    blog.files.remove(item);
                    adapter.notifyDataSetChanged();
                    perpear();
                });

                holder1.imageView.setOnClickListener(v -> {
                    new MS_Browser(context,v,item.datapath);
                });
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the add cell only when show_add_btn allows it.
            return show_add_btn() ? blog.files.size() + 1 : blog.files.size();
        }

        @Override
        public int getItemViewType(int position) {
            if(position > 0 && position == blog.files.size())
                return ADD_BTN;
            else
                return super.getItemViewType(position);
        }

        private boolean show_add_btn() {
            // An add cell only for image posts with 1 to 8 files; video posts and full 9-image
            // posts get none.
            return blog.files.size() > 0 && blog.file_type.equals("image") && blog.files.size() < 9;
        }

        class MS_Holder extends RecyclerView.ViewHolder{

            public RoundImageView imageView;
            public ImageView checkbox;
            public TextView time;

            public MS_Holder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.ms_gps_item_thumb);
                // The cast requires the thumbnail's parent in ms_gps_photo_itme to be a
                // RelativeLayout.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                lp.bottomMargin = 7;
                imageView.setLayoutParams(lp);

                checkbox = itemView.findViewById(R.id.ms_gps_item_check_box);
                time = itemView.findViewById(R.id.ms_gps_item_time);
            }
        }
    }
}
