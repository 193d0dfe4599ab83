/*
 * Lays out a post's preview thumbnails in a grid of up to three columns, or as one full-width
 * picture for a single item, and reports taps with the item index. setData stores the post. The
 * grid is built by notifyDataSetChanged, which waits for the first onLayout and then posts
 * create_images_video to the view's queue. create_images_video sets this view's height, removes
 * old children and adds one ImageView per item, giving each its bounds directly with layout(),
 * since onLayout does not position children.
 */
package cn.cyvinex.mappy.ms_views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.utils.ScreenUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class MS_Nine_Image_view extends ViewGroup {

    private Context mContext;
    private float mSpacing = 6f;
    /**
     * True until the first onLayout. While true, setData only stores the post, and that first
     * layout builds the grid.
     */
    private boolean mIsFirst = true;
    private MS_Publish data;

    private OnItemClickLisener _lisener;

    public MS_Nine_Image_view(Context context) {
        super(context);
        mContext = context;
    }

    public MS_Nine_Image_view(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if(mIsFirst) {
            notifyDataSetChanged();
            mIsFirst = false;
        }
    }

    public void setData(MS_Publish data) {
        // A post with the same identifier as the current one is ignored, so binding the same post
        // again does not rebuild its images.
        if(this.data != null && this.data.identifier.equals(data.identifier)){
            return;
        }

        this.data = data;
        if(!mIsFirst) {
            notifyDataSetChanged();
        }
    }

    private void notifyDataSetChanged() {
        if(data != null && data.previews != null && data.previews.size() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Only "image" and "video" posts get thumbnails. "audio" and any other type
                    // add nothing.
                    switch (data.file_type){
                        case "image":
                        case "video":
                            create_images_video();
                            break;
                        case "audio":
                            break;
                    }
                }
            });
        }
    }

    private void create_images_video(){
        ViewGroup.LayoutParams params = getLayoutParams();

        // row_count is computed with three columns before col_count is adjusted, so 1–3 items give
        // one row, 4–6 give two and 7–9 give three. Columns then become the item count below 4, 2
        // for exactly 4 (a 2×2 grid), and 3 otherwise.
        int col_count = 3;
        int itemCount = data.previews.size();
        int row_count = (int) Math.ceil(data.previews.size() / (double)col_count);
        col_count = itemCount < 4 ? itemCount:itemCount == 4 ? 2:3;

        // For nine items on a 1080 px screen, 1080 − 6 × 2 = 1068, so items are 356 px square and
        // the total height is 356 × 3 + 6 × 2 = 1080.
        int screen_width = ScreenUtil.getScreenWidth(mContext);
        float parent_width = screen_width - mSpacing * (col_count - 1);

        int item_width = (int) (parent_width / col_count);
        int item_height = item_width;

        // A single item spans the screen width. Its height follows the stored aspect ratio when it
        // is landscape or square, so 1600×900 at 1080 px gives 607. It is square when portrait or
        // when the size is unknown.
        if(itemCount == 1){
            int w = data.previews.get(0).width;
            int h = data.previews.get(0).height;

            // fall back to reading the bounds of a local file
            if(w * h == 0){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(data.previews.get(0).p_url,options);
                w = options.outWidth;
                h = options.outHeight;
            }

            if(w * h == 0){
                params.height = screen_width;
            }
            else {
                params.height = w >= h ? screen_width * h / w :screen_width;
            }
            item_height = params.height;
        }
        else {
            params.height = (int) (item_width * row_count + mSpacing * (row_count - 1));
        }
        setLayoutParams(params);

        removeAllViews();

        for (int i = 0; i < row_count; i++) {
            for (int j = 0; j < col_count; j++) {
                final int index = i * col_count + j;
                if (index < itemCount) {
                    int left = (int) ((mSpacing + item_width) * j);
                    int top = (int) ((mSpacing + item_width) * i);
                    int right = left + item_width;
                    int bottom = top + item_height;

                    ImageView iv = new ImageView(mContext);
                    iv.setOnClickListener(_img_click_action(index));
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iv.layout(left, top, right, bottom);
                    addView(iv);
                    // Two- and four-item grids load from the post's files entries; other counts
                    // load from the preview URLs.
                    if(itemCount == 2 || itemCount == 4){
                        Glide.with(mContext)
                                .load(to_path(data.files.get(index)+""))
                                .apply(new RequestOptions().placeholder(R.mipmap.momebts_image_placeholder_def))
                                .into(iv);
                    }
                    else {
                        Glide.with(mContext)
                                .load(to_path(data.previews.get(index).p_url))
                                .apply(new RequestOptions().placeholder(R.mipmap.momebts_image_placeholder_def))
                                .into(iv);
                    }
                }
                else {
                    break;
                }
            }
        }
    }

    /**
     * Values that do not contain the app package name get the media host prefixed; values that do
     * are used unchanged.
     */
    private String to_path(String url){
        if(url.indexOf("cn.cyvinex.mappy") < 0){
            return "https://www.media-host.example" + url;
        }
        else {
            return url;
        }
    }

    /**
     * Captures the item's index so the listener receives its position in the preview list.
     */
    private View.OnClickListener _img_click_action(final int index) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_lisener != null) {
                    _lisener.item_click(v,index);
                }
            }
        };
    }

    public void setOnItemClickLisener(OnItemClickLisener lisener) {
        _lisener = lisener;
    }

    public interface OnItemClickLisener {
        void item_click(View v,int position);
    }
}
