/*
 * List adapter for a travel editor: row 0 is a header that edits the travel's cover, title and
 * remark, and every later row is a card for one entry of travel.blogs. Header edits are written
 * straight into the shared MS_Publish and then reported through On_Travel_Create_Adapter_Lisener,
 * which also receives taps on the cover, style and add buttons and clicks or long clicks on cards.
 * Cards are recycled through a CardHolder kept as the view tag, while the header is rebuilt on
 * each call. show_img fills each image slot from a local file or, failing that, a server preview.
 */
package cn.cyvinex.mappy.page_create.create_adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Preview;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Travel_Remark_Dialog;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class MS_Publish_Travel_Create_Adapter extends BaseAdapter {

    /**
     * Callbacks for the host screen; every call site checks for a null listener, so l may be null.
     */
    public interface On_Travel_Create_Adapter_Lisener {
        public void add_blogs_click();//添加踪迹

        public void title_page_click();//封面

        public void remark_changed();//备注

        public void style_click();//样式

        public void item_click(MS_Publish msSubmit);

        public void item_long_click(MS_Publish msSubmit);

        public void title_changed();
    }

    private Activity activity;
    /**
     * Shared with the caller: blogs sets the row count, and header edits write into title and
     * remark.
     */
    private MS_Publish travel;
    private On_Travel_Create_Adapter_Lisener on_travel_create_adapter_lisener;

    public MS_Publish_Travel_Create_Adapter(Activity activity, MS_Publish travel, On_Travel_Create_Adapter_Lisener l) {
        this.activity = activity;
        this.travel = travel;
        on_travel_create_adapter_lisener = l;

    }

    @Override
    public int getCount() {
        // One extra row for the header, so 3 blogs give 4 rows, with blog i at row i + 1.
        return travel.blogs.size() + 1;
    }

    @Override
    public Object getItem(int arg0) {


        // The header row has no backing item, so position 0 yields null.
        if (arg0 == 0) {
            return null;
        } else {
            return travel.blogs.get(arg0 - 1);
        }
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int arg0, View arg1, ViewGroup arg2) {


        // The header is built fresh on every call and the recycled view is ignored; it carries no
        // tag, so if it comes back as convertView for a card row, the getTag() check below
        // inflates a new card.
        if (arg0 == 0) {
            MS_Publish_Travel_Hand control_view = new MS_Publish_Travel_Hand(activity);
            if (travel.files.size() > 0) {
                // The cover is loaded with memory and disk caching off, so each bind reads the
                // source again.
                Glide.with(activity).load("" + travel.files.get(0))
                        .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop())
                        .into(control_view.title_page);

            }

            // Text is filled in before the watcher is attached, so restoring the saved title
            // doesn't fire title_changed.
            if (travel.title != null) {
                control_view.title_text.setText(travel.title);
            }
            if (travel.remark != null) {
                control_view.remark_text.setText(travel.remark);
            }


            control_view.title_text.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke writes the whole title back into travel before the listener
                    // is told.
                    travel.title = s + "";

                    if (on_travel_create_adapter_lisener != null) {
                        on_travel_create_adapter_lisener.title_changed();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            control_view.title_page_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (on_travel_create_adapter_lisener != null) {
                        on_travel_create_adapter_lisener.title_page_click();
                    }
                }
            });
            control_view.remark_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The dialog gets the travel itself; on dismiss the header re-reads
                    // travel.remark, so whatever the dialog stored there is shown and reported
                    // through remark_changed.
                    MS_Travel_Remark_Dialog d = new MS_Travel_Remark_Dialog(activity, travel);
                    d.setOnDismissListener(new OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            control_view.remark_text.setText(travel.remark);
                            if (on_travel_create_adapter_lisener != null) {
                                on_travel_create_adapter_lisener.remark_changed();
                            }
                        }
                    });
                    d.show();

                }
            });
            control_view.style_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    if (on_travel_create_adapter_lisener != null) {
                        on_travel_create_adapter_lisener.style_click();
                    }
                }
            });
            control_view.add_blog_btn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (on_travel_create_adapter_lisener != null) {
                        on_travel_create_adapter_lisener.add_blogs_click();
                    }
                }
            });
            return control_view;
        } else {
            CardHolder holder = null;


            // Inflates when there is nothing to recycle or the recycled view is not a card;
            // CardHolder's constructor stores itself as the tag, so the next line finds it in both
            // cases.
            if (arg1 == null || arg1.getTag() == null) {
                arg1 = LayoutInflater.from(activity).inflate(R.layout.ms_blog_card_layout, arg2, false);
                holder = new CardHolder(arg1);
            }

            holder = (CardHolder) arg1.getTag();
            MS_Publish blog = travel.blogs.get(arg0 - 1);

            // A recycled card keeps the previous blog's visibility, so the optional parts are
            // hidden first and shown again only as this blog needs them.
            holder.text_layout.setVisibility(View.GONE);
            holder.layout23.setVisibility(View.GONE);
            holder.layout3.setVisibility(View.GONE);

            // Local files take precedence; previews count only when the blog has no local files.
            int num = blog.files.size();
            if (num == 0) {
                num = blog.previews.size();

            }

            // Audio blogs show a fixed icon whatever num is; clearing img1 first cancels any
            // pending Glide load from this view's earlier use, which could otherwise replace the
            // icon.
            if (blog.file_type.equals("audio")) {
                Glide.with(activity).clear(holder.img1);
                holder.img1.setImageResource(R.mipmap.personal_button_myvoice_def);
                holder.img1.setScaleType(ScaleType.CENTER_INSIDE);
            } else if (num > 0) {

                show_img(holder.img1, 0, blog);
                if (num > 1) {
                    holder.layout23.setVisibility(View.VISIBLE);
                    show_img(holder.img2, 1, blog);
                }

                // With 5 images, img1 to img3 are filled and the badge reads "+2"; with exactly 3
                // the badge is hidden.
                if (num > 2) {
                    holder.layout3.setVisibility(View.VISIBLE);
                    show_img(holder.img3, 2, blog);

                    holder.num_text.setVisibility(View.INVISIBLE);
                }
                if (num > 3) {
                    holder.num_text.setVisibility(View.VISIBLE);
                    holder.num_text.setText("+" + (num - 3));
                }

            } else {

                // Without images the remark is shown with its first character split out, so
                // "Hello" puts "H" in first_word and "ello" in remark; a null or empty remark
                // leaves the card blank.
                if (blog.remark != null && blog.remark.length() > 0) {
                    holder.text_layout.setVisibility(View.VISIBLE);
                    holder.first_word.setText("" + blog.remark.charAt(0));
                    holder.remark.setText(blog.remark.substring(1));
                }
            }

            // Listeners are set on every bind so they capture this row's blog, not the one a
            // recycled view showed before.
            arg1.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (on_travel_create_adapter_lisener != null) {
                        on_travel_create_adapter_lisener.item_click(blog);
                    }


                }
            });
            arg1.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (on_travel_create_adapter_lisener != null) {
                        on_travel_create_adapter_lisener.item_long_click(blog);
                    }
                    // Returning true consumes the long press, so no click is delivered as well.
                    return true;
                }
            });
            return arg1;
        }

    }

    /**
     * Loads slot index of blog into imageView: the local MS_PublishFile at that index when there
     * is one, otherwise the matching server preview, otherwise the view is left as it is.
     */
    private void show_img(ImageView imageView, int index, MS_Publish blog) {


        imageView.setScaleType(ScaleType.CENTER_CROP);
        if (index < blog.files.size() && blog.files.get(index) instanceof MS_PublishFile) {
            MS_PublishFile blogfile = (MS_PublishFile) blog.files.get(index);

            String url;
            // A single local file is shown from its full datapath; with several files, each slot
            // uses that file's thumbnail path.
            if (blog.files.size() == 1) {
                url = blogfile.datapath;
            } else {
                url = blogfile.getThumb_path();
            }


            // Local images bypass the disk cache; remote previews below use AUTOMATIC.
            Glide.with(activity).load(url)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).centerCrop())
                    .into(imageView);


        } else if (index < blog.previews.size() && blog.previews.get(index) instanceof MS_Preview) {
            MS_Preview blogfile = blog.previews.get(index);

            String url = blogfile.p_url;
            // p_url is relative and is prefixed with the media host before loading.
            url = "https://www.media-host.example" + url;


            Glide.with(activity).load(url)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).centerCrop())
                    .into(imageView);
        }
    }

    /**
     * Header row view; getView creates one per call and wires listeners on its public views.
     */
    class MS_Publish_Travel_Hand extends LinearLayout {
        public RoundImageView title_page;
        public EditText title_text;

        public View title_page_layout, add_blog_btn, remark_layout, style_layout;
        public TextView remark_text;


        public MS_Publish_Travel_Hand(Context context) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.ms_travel_creator_hand_cell, this);

            title_page = findViewById(R.id.ms_travel_creator_title_page_img);
            title_page_layout = findViewById(R.id.ms_travel_creator_title_page_layout);

            {
                // The cover area is the screen width minus 24 dp wide and 45% of the screen width
                // tall, so a 1080 px wide screen gives a height of (int)(1080 * 0.45) = 486 px.
                int width = ScreenUtil.getScreenWidth(context) - Utils.dip2px(context, 24);
                int height = (int) (ScreenUtil.getScreenWidth(context) * 0.45);

                // The existing layout params are changed in place before the view is attached, so
                // the first layout uses this size.
                title_page_layout.getLayoutParams().width = width;
                title_page_layout.getLayoutParams().height = height;

            }
            title_text = findViewById(R.id.ms_travel_creator_title_text);
            remark_layout = findViewById(R.id.ms_travel_creator_remark_text_layout);
            remark_text = findViewById(R.id.ms_travel_creator_remark_text);
            style_layout = findViewById(R.id.ms_travel_creator_style_layout);
            add_blog_btn = findViewById(R.id.ms_travel_creator_add_blog_btn);

        }

    }

    /**
     * Views of one card row, looked up once per inflate and kept as the row's tag for reuse.
     */
    class CardHolder {
        public TextView group_text;

        public ImageView img1, img2, img3;
        public TextView num_text;
        public ViewGroup layout23, layout3, text_layout;

        public TextView first_word, remark;

        public CardHolder(View view) {

            group_text = view.findViewById(R.id.ms_blog_card_group_text);

            img1 = view.findViewById(R.id.ms_blog_card_img_1);
            img2 = view.findViewById(R.id.ms_blog_card_img_2);
            img3 = view.findViewById(R.id.ms_blog_card_img_3);

            num_text = view.findViewById(R.id.ms_blog_card_text);
            layout23 = view.findViewById(R.id.ms_blog_card_layout_2_3);
            layout3 = view.findViewById(R.id.ms_blog_card_layout_3);
            text_layout = view.findViewById(R.id.ms_blog_card_text_layout);

            first_word = view.findViewById(R.id.ms_blog_card_text_first_word);
            remark = view.findViewById(R.id.ms_blog_card_remark);

            // Storing the holder as the tag is what lets getView recognize a card when it is
            // recycled.
            view.setTag(this);
        }
    }
}
