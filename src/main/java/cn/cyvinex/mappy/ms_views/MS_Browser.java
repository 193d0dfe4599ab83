/*
 * Shows one image or video full screen in a PopupWindow that opens by growing from the on-screen
 * bounds of the parent view and closes by shrinking back toward them. The constructor builds the
 * content, sizes the window, records the parent's bounds and the screen size, starts the open
 * animation and shows the window. MS_Browser_Layout reports downward drags. change_alpha fades the
 * backdrop while the content follows the finger. view_close passes on the backdrop fade reached so
 * far and runs close_with_anim, which animates from the content's current place and then dismisses
 * the window.
 */
package cn.cyvinex.mappy.ms_views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.utils.ScreenUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import uk.co.senab.photoview.PhotoView;

public class MS_Browser extends PopupWindow {
    private Context context;

    private View parent;
    private View root_view;

    private MS_Browser_Layout content_view;
    private View back_view;

    private MS_TitleBar titleBar;


    /**
     * Parent view's screen position and size, captured at open time; both animations use them as
     * the small end.
     */
    private float x;
    private float y;
    private float w;
    private float h;
    /**
     * Screen width and full height including the status bar, used as the large end of the open
     * animation.
     */
    private float sw;
    private float sh;

    /**
     * Backdrop fade already reached when a drag-close begins; close_with_anim fades the rest of
     * the way from there.
     */
    private float then_close_alpha;

    /**
     * context must be an Activity, because it is cast to one to get the status bar height. A path
     * ending in ".mp4" plays at once in the VideoView. Any other path loads into the zoomable
     * PhotoView through Glide at original resolution.
     */
    public MS_Browser(Context context, View parent, String path){
        super();
        this.context = context;
        this.parent = parent;

        root_view = LayoutInflater.from(context).inflate(R.layout.ms_browser_layout,null);
        setContentView(root_view);

        titleBar = new MS_TitleBar(context,root_view.findViewById(R.id.ms_title_bar_root))
                .set_title_bar_transparent()
                .set_title_text("")
                .set_title_text_coloer(0xffeeeeee)
                .set_left_custom_btn(R.mipmap.nav_icon_cancel_hl)
                .set_left_btn_lisener(v->MS_Browser.this.dismiss());

        content_view = root_view.findViewById(R.id.ms_browser_midia_content_view);
        back_view = root_view.findViewById(R.id.ms_browser_midia_back_view);

        if(path.endsWith(".mp4")){
            VideoView video = root_view.findViewById(R.id.ms_browser_video);
            video.setVisibility(View.VISIBLE);
            video.setVideoPath(path);
            video.start();
        }
        else {
            PhotoView photo = root_view.findViewById(R.id.ms_browser_photo);
            photo.setVisibility(View.VISIBLE);
            photo.setAllowParentInterceptOnEdge(true);

            RequestOptions options = new RequestOptions()
                    .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            Glide.with(context).load(path).apply(options).into(photo);
        }

        // The height covers the display plus the status bar, and with clipping disabled the window
        // may extend over the status bar area.
        setHeight(context.getResources().getDisplayMetrics().heightPixels + ScreenUtil.getStatusHeight((Activity) context));

        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        setClippingEnabled(false);

        // The parent's position is read on screen because the content's margins are measured from
        // the window's top-left, which here sits at the screen's top-left.
        int[] en_location = new int[2];
        parent.getLocationOnScreen(en_location);
        x = en_location[0];
        y = en_location[1];

        w = parent.getWidth();
        h = parent.getHeight();

        sw = ScreenUtil.getScreenWidth(context);
        sh = ScreenUtil.getScreenHeight(context) + ScreenUtil.getStatusBarHeight(context);

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(300);
        animator.setFloatValues(0,1);

        // grow from the parent view's bounds to full screen
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                back_view.setAlpha(f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content_view.getLayoutParams();

                // Linear interpolation from the parent's bounds to full screen. For a 300×300
                // parent at (100, 400) on a 1080×2000 screen, f = 0.5 gives 690×1150 at margins
                // (50, 200), and f = 1 gives full size at (0, 0).
                params.width = (int)(w + (sw - w) * f);
                params.height = (int)(h + (sh - h) * f);
                params.setMargins((int)(x - x * f),(int)(y - y * f),0,0);
                content_view.setLayoutParams(params);
                content_view.requestLayout();
            }
        });
        animator.start();

        // Forwards drag feedback from the content layout to the backdrop so the backdrop fades as
        // the content moves down.
        content_view.setImageDragDownListener(new MS_Browser_Layout.OnImageDragDownListener() {
            @Override
            public void change_alpha(float alpha) {
                back_view.setAlpha(alpha);
            }

            @Override
            public void view_close(float alpha) {
                then_close_alpha = alpha;
                close_with_anim();
            }
        });

        OrientationEventListener orie_listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int i) {

            }
        };

        showAtLocation(this.parent, Gravity.BOTTOM,0,0);
    }

    /**
     * Starts from the content's current screen position and measured size, which differ from full
     * screen after a drag. It interpolates size and margins from there toward the parent's
     * recorded bounds.
     */
    public void close_with_anim(){
        int[] en_location = new int[2];
        content_view.getLocationOnScreen(en_location);

        final float cx = en_location[0];
        final float cy = en_location[1];

        final float cw = content_view.getMeasuredWidth();
        final float ch = content_view.getMeasuredHeight();

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(300);
        animator.setFloatValues(0,1);

        // shrink back to the parent view's bounds, then dismiss
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content_view.getLayoutParams();
                float f = (float) animation.getAnimatedValue();

                // The backdrop continues from the alpha the drag left, 1 − then_close_alpha, down
                // to 0. The content alpha 1.6 − 2f falls to 1 at f = 0.3 and to 0 at f = 0.8, so
                // the content has faded before the shrink finishes.
                back_view.setAlpha((1 - then_close_alpha) * (1 - f));
                content_view.setAlpha(1.6f - 2 * f);

                params.width = (int)(cw - (cw - w) * f);
                params.height = (int)(ch - (ch - h) * f);

                params.setMargins((int)(cx + (x - cx) * f),
                        (int)(cy + (y - cy) * f),
                        (int)(sw - (cx + cw) - (cx + cw - (x + w)) * f),
                        (int)(sh - (cy + ch) - (cy + ch - (y + h)) * f));
                content_view.setLayoutParams(params);
                content_view.requestLayout();

                // The animator's last update delivers the end value 1, so dismissal happens once,
                // at the end. then_close_alpha is reset for the next close.
                if(f == 1f){
                    then_close_alpha = 0;
                    MS_Browser.this.dismiss();
                }
            }
        });
        animator.start();
    }

}
