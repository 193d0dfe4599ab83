/*
 * A full-screen popup shows one post's media, either zoomable images in a pager or a looping
 * video, with like, favorite, comment, share and gift actions beside it. The constructor wires the
 * views and starts a 300 ms animation that grows the content from the tapped parent view's screen
 * rectangle to the whole screen; close_with_anim runs the reverse toward that rectangle and then
 * dismisses. Like and favorite requests replace the post's liker or favorite list with the one in
 * the server response, after which check_action_btn_status refreshes counts and icons and
 * onDataChangeLisener is told. Callers get the popup from instance() and must then call
 * show(index) to attach the pager adapter and display it.
 */
package cn.cyvinex.mappy.ms_views;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Near_Blogs_Activity;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_CommentExpaAdapter;
import cn.cyvinex.mappy.page_talks.tallke_dialog.DialogComment;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Detail_Dialog;
import cn.cyvinex.mappy.page_talks.tallke_dialog.MS_Share_dialog;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.page_user.dialog.MS_Gift_Dialog;
import cn.cyvinex.mappy.page_user.dialog.MS_Supporter_Dialog;
import cn.cyvinex.mappy.utils.ScreenUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.senab.photoview.PhotoView;

public class MS_Browser_Blog extends PopupWindow {
    /**
     * The one live browser: instance() dismisses and replaces it, and dismiss() sets it back to
     * null.
     */
    private static MS_Browser_Blog instance;
    private BrowserViewPagerAdapter adapter;

    private MS_Publish blog;
    private Context context;
    private TextView remark_text;
    private View root_view;
    private View parent;
    private View back_view;
    private MS_Browser_Layout content_view;
    private ViewPager viewPager;
    private View controller;
    private MS_TitleBar titleBar;

    private ImageView like_action_image;
    private ImageView share_btn;
    private ImageView faver_btn;
    private ImageView commend_btn;
    private ImageView like_btn;
    private ImageView gift_btn;
    private TextView comment_text_btn;

    private MS_User_TitleBar user_titleBar;

    private TextView faver_number;
    private TextView commend_number;
    private TextView like_number;

    /**
     * The parent view's on-screen left, top, width and height, captured once in the constructor;
     * the opening animation starts from this rectangle and the closing one ends on it.
     */
    private float x, y, w, h;
    /**
     * Screen width and height, with the status bar height added to the height because the popup
     * draws with clipping disabled over the status bar area.
     */
    private float sw, sh;
    /**
     * Horizontal finger travel summed by the pager's touch listener during one drag; negative
     * means the finger moved left. It is reset to 0 each time the pager goes idle.
     */
    private float x_offset;
    /**
     * Background alpha handed over by the drag-down gesture; closing starts the background at 1 -
     * this value, so 0.4 gives a start of 0.6. It is reset to 0 once the close finishes.
     */
    private float then_close_alpha;

    private OnScrollOutListener onScrollOutListener;
    private OnDataChangeLisener onDataChangeLisener;


    private MS_Gift_Dialog gift_dialog;
    private MS_Supporter_Dialog supporter_dialog;

    private BottomSheetDialog dialog;


    /**
     * Any previous browser is dismissed first, so only one is tracked at a time; the new one is
     * not shown until show() is called.
     */
    public static MS_Browser_Blog instance(Context context, View parent, MS_Publish blog) {
        if (instance != null) {
            instance.dismiss();
        }
        instance = new MS_Browser_Blog(context, parent, blog);
        return instance;
    }

    /**
     * blog.user, blog.files and MS_User.currend_user are dereferenced below without null checks,
     * so they must be set before construction.
     */
    private MS_Browser_Blog(Context con, View parent, MS_Publish blog) {

        this.context = con;
        root_view = LayoutInflater.from(con).inflate(R.layout.ms_browser_blog, null);

        this.blog = blog;
        this.parent = parent;
        setContentView(root_view);

        back_view = root_view.findViewById(R.id.ms_browser_midia_back_view);
        content_view = root_view.findViewById(R.id.ms_browser_midia_content_view);
        viewPager = root_view.findViewById(R.id.ms_browser_photo_view_pager);
        remark_text = root_view.findViewById(R.id.ms_trowser_remark_text);

        controller = root_view.findViewById(R.id.ms_browser_controller);
        like_action_image = root_view.findViewById(R.id.ms_browser_like_action_image);
        share_btn = root_view.findViewById(R.id.ms_browser_share_btn);
        faver_btn = root_view.findViewById(R.id.ms_browser_faver_btn);
        commend_btn = root_view.findViewById(R.id.ms_browser_commend_btn);
        like_btn = root_view.findViewById(R.id.ms_browser_like_btn);
        gift_btn = root_view.findViewById(R.id.ms_browser_gift_btn);
        comment_text_btn = root_view.findViewById(R.id.ms_browser_commend_text);

        faver_number = root_view.findViewById(R.id.ms_browser_faver_number);
        commend_number = root_view.findViewById(R.id.ms_browser_commend_number);
        like_number = root_view.findViewById(R.id.ms_browser_like_number);

        share_btn.setOnClickListener(v -> {
            new MS_Share_dialog(con, blog).show();
        });

        // Sends a favorite request for this post; on success the reply's ms_content.favorites list
        // replaces the local one.
        faver_btn.setOnClickListener(v -> {
            MS_Server.ser
                .put_favorites(MS_User.mstoken(), blog.identifier)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject object = response.body();
                            // The reply's list is parsed as user identifiers and overwrites
                            // blog.favorites, so the server's copy wins over any local state.
                            blog.favorites = new Gson().fromJson(object.get("ms_content").getAsJsonObject().get("favorites"), new TypeToken<List<String>>() {}.getType());
                            if (blog.favorites != null) {
                                faver_number.setText(blog.favorites.size() + "");
                                if (MS_User.currend_user != null && MS_User.currend_user.identifier != null) {
                                    // The icon depends on whether the current user's identifier is
                                    // found in the returned list.
                                    faver_btn.setImageResource(blog.favorites.indexOf(MS_User.currend_user.identifier) < 0 ? R.mipmap.nav_icon_collection_hl : R.mipmap.post_icons_collection_sel);
                                }
                            }
                            if (onDataChangeLisener != null) {
                                onDataChangeLisener.onChanged();
                            }
                            // This also re-applies the like and comment state, so it repeats the
                            // favorite update above with the same data.
                            check_action_btn_status();
                        }
                    }

                    // Failures are ignored, so the buttons keep their previous counts and icons.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {}
                });
        });

        // Opens the comment dialog; when a comment changes, the counts refresh and the owner of
        // this popup is notified.
        commend_btn.setOnClickListener(v -> {
            DialogComment commentsDialog = new DialogComment((Activity) con, blog);
            commentsDialog.setOnCommentChangedLisener(new MS_CommentExpaAdapter.OnCommentChangedLisener() {
                @Override
                public void comment_changed() {
                    check_action_btn_status();
                    if (onDataChangeLisener != null) {
                        onDataChangeLisener.onChanged();
                    }
                }
            });
            commentsDialog.show();
        });

        // Same behavior as commend_btn: the text field only opens the comment dialog.
        comment_text_btn.setOnClickListener(v -> {
            DialogComment commentsDialog = new DialogComment((Activity) con, blog);
            commentsDialog.setOnCommentChangedLisener(new MS_CommentExpaAdapter.OnCommentChangedLisener() {
                @Override
                public void comment_changed() {
                    check_action_btn_status();
                    if (onDataChangeLisener != null) {
                        onDataChangeLisener.onChanged();
                    }
                }
            });
            commentsDialog.show();
        });

        // Sends the same request that a double tap on the media sends.
        like_btn.setOnClickListener(v -> {
            on_like_click(v);

        });

        gift_btn.setOnClickListener(v -> {
            show_gift_dialog();
        });


        // Full size with clipping disabled lets the popup cover the whole screen, including the
        // status bar area; focusable lets it take key input.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);
        setClippingEnabled(false);


        // The back button runs the closing animation instead of dismissing at once.
        titleBar = new MS_TitleBar(con, root_view.findViewById(R.id.ms_title_bar_root))
                .set_title_bar_transparent()
                .set_title_text("")
                .set_title_text_coloer(0xffeeeeee)
                .set_left_custom_btn(R.mipmap.nav_icon_back_hl)
                .set_left_btn_lisener(v -> {
                    close_with_anim();
                })

                .hiden_right_btn();

        // The more button is added only for posts written by someone other than the current user.
        if (!blog.user.identifier.equals(MS_User.currend_user.identifier)) {
            titleBar.set_commit_btn_img(R.mipmap.nav_icon_more_hl)
                    .set_commit_ntn_lisener(v -> {
                        new MS_Detail_Dialog((Activity) con, blog, null).show();
                    });
        }

        user_titleBar = new MS_User_TitleBar(con, root_view.findViewById(R.id.ms_user_title_bar))
                .black_model()
                .set_avatar(blog.user.avatar)
                .set_name(blog.user.name)
                .set_time_label(blog.created_at)
                .set_avatar_click_lisener(v -> {
                    // The current user's own avatar opens MS_UserInfo_Activity and anyone else's
                    // opens MS_Person_Activity; both receive the author identifier as "id".
                    Class c = MS_UserInfo_Activity.class;
                    if (!blog.user.identifier.equals(MS_User.currend_user.identifier)) {
                        c = MS_Person_Activity.class;
                    }
                    con.startActivity(new Intent(con, c)
                            .putExtra("id", blog.user.identifier)
                    );
                });


        // The parent's rectangle is read here, before the popup covers it, and kept as the
        // animation anchor.
        int location[] = new int[2];
        parent.getLocationOnScreen(location);
        x = location[0];
        y = location[1];
        w = parent.getWidth();
        h = parent.getHeight();
        sw = ScreenUtil.getScreenWidth(con);
        sh = ScreenUtil.getScreenHeight(con) + ScreenUtil.getStatusBarHeight(con);

        // Each frame interpolates size and top-left margin from the parent rectangle to the
        // screen. For example, a 200x300 parent at (100, 400) on a 1080x1920 screen gives width
        // 640, height 1110 and margins (50, 200) at cp = 0.5.
        ValueAnimator opening_anim = new ValueAnimator();
        opening_anim.setDuration(300);
        opening_anim.setFloatValues(0, 1);
        opening_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cp = (float) animation.getAnimatedValue();

                // The dark background fades in along with the growth.
                back_view.setAlpha(cp);
                RelativeLayout.LayoutParams pamras = (RelativeLayout.LayoutParams) content_view.getLayoutParams();
                pamras.width = (int) (w + (sw - w) * cp);
                pamras.height = (int) (h + (sh - h) * cp);
                pamras.setMargins((int) (x - x * cp), (int) (y - y * cp), 0, 0);
                content_view.setLayoutParams(pamras);
                content_view.requestLayout();

            }
        });
        opening_anim.start();

        // MS_Browser_Layout reports drag-down progress as a background alpha, and reports when the
        // drag should end in a close.
        content_view.setImageDragDownListener(new MS_Browser_Layout.OnImageDragDownListener() {
            @Override
            public void change_alpha(float cp) {
                back_view.setAlpha(cp);
            }

            @Override
            public void view_close(float cp) {
                // Stored so that the closing animation continues the background fade from where
                // the drag left it.
                then_close_alpha = cp;
                close_with_anim();
            }
        });


        // Tapping the controller expands or collapses the remark text
        remark_text.setText(blog.remark);
        // Toggles the remark between collapsed and expanded: any current max above 3 lines
        // animates down to 3, and anything else animates up to 100, one line per integer step.
        controller.setOnClickListener(v -> {
            int lines = remark_text.getMaxLines();
            int to_lines = 100;
            if (lines > 3) {
                to_lines = 3;
            }
            ValueAnimator va = new ValueAnimator();
            va.setDuration(300);
            va.setIntValues(lines, to_lines);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    remark_text.setMaxLines((Integer) animation.getAnimatedValue());
                }
            });
            va.start();
        });

        // A double tap puts the heart image at the tap point, fades it out over one second and
        // sends the like request.
        content_view.setBrowserViewClickListener(new MS_Browser_Layout.OnBrowserViewClickListener() {
            @Override
            public void double_click(float x, float y) {

                RelativeLayout.LayoutParams pamras = (RelativeLayout.LayoutParams) like_action_image.getLayoutParams();
                // On the right half of the screen the heart is shifted left by its own width so it
                // stays on screen; it always sits just above the tap.
                pamras.setMargins(
                        x > ScreenUtil.getScreenWidth(con) * 0.5 ? (int) x - like_action_image.getWidth() : (int) x,
                        (int) (y - like_action_image.getHeight()),
                        0, 0
                );
                like_action_image.setLayoutParams(pamras);
                like_action_image.setAlpha(1);
                final ValueAnimator va = new ValueAnimator();
                va.setDuration(1000);
                va.setDuration(1000);
                va.setFloatValues(1, 0);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        like_action_image.setAlpha((float) animation.getAnimatedValue());
                    }
                });
                va.start();

                on_like_click(content_view);

            }

            @Override
            public void click() {
                // A single tap shows or hides the title bar and the controller together.
                show_title_controller(controller.getVisibility() == View.GONE);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // sel is the last scrolled position. c_offset sums positionOffset during a scroll, so
            // it stays 0 only when the pager never moved off its page, as in an overscroll at an
            // edge.
            private int sel;
            private float c_offset;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                sel = position;
                c_offset += positionOffset;
            }

            @Override
            public void onPageSelected(int position) {

                // Image posts show a page counter in the title, such as "2 / 5".
                if (blog.file_type.equals("image")) {
                    titleBar.set_title_text((position + 1) + " / " + blog.files.size());
                }
                if (position == blog.files.size()) {
                    show_title_controller(false);
                    content_view.enable_intercept_touch_event = false;

                } else {
                    show_title_controller(true);
                    content_view.enable_intercept_touch_event = true;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is the pager's idle state, reached when a drag or settle ends.
                if (state == 0) {
                    // Report a swipe past the first or last page
                    if (onScrollOutListener != null) {
                        // With a single file, every drag that ends reports a scroll-out, with
                        // is_last true when the finger moved left; zero travel reports false.
                        if (blog.files.size() == 1) {
                            onScrollOutListener.scroll_out(MS_Browser_Blog.this, x_offset < 0);
                        } else {
                            // With several files, only a rightward drag on the first page or a
                            // leftward drag on the last page counts, and only if the pager itself
                            // did not move.
                            if (sel == 0 && x_offset > 0 && c_offset == 0) {
                                onScrollOutListener.scroll_out(MS_Browser_Blog.this, false);
                            } else if (sel == blog.files.size() - 1 && x_offset < 0 && c_offset == 0) {
                                onScrollOutListener.scroll_out(MS_Browser_Blog.this, true);
                            }
                        }

                    }
                    // Cleared here so the next gesture is measured from zero.
                    x_offset = 0;
                    c_offset = 0;

                }

            }
        });
        // Sums horizontal finger movement for the edge checks above; a finger going from 500 to
        // 420 adds -80. It returns false so the pager still handles every event.
        viewPager.setOnTouchListener(new View.OnTouchListener() {

            private float last_move;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_MOVE:
                        // A last_move of 0 marks the first move after a finger-up, so the first
                        // step adds nothing.
                        if (last_move == 0) {
                            last_move = event.getX();
                        }

                        x_offset += event.getX() - last_move;
                        last_move = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        last_move = 0;
                        break;
                }
                return false;
            }
        });


        // Default: swiping past the last page opens the nearby blogs
        onScrollOutListener = new OnScrollOutListener() {
            @Override
            public void scroll_out(MS_Browser_Blog v, boolean is_last) {
                if (is_last) {
                    if (blog.is_has_coord()) {
                        con.startActivity(new Intent(con, MS_Near_Blogs_Activity.class)
                                .putExtra("identifier", blog.identifier)
                                .putExtra("lon", blog.lon)
                                .putExtra("lat", blog.lat)
                                .putExtra("build", blog.build)
                                .putExtra("address", blog.address)
                        );
                    }
                }
            }
        };


        // Sets the initial counts and icons from the post as it was passed in.
        check_action_btn_status();

    }


    /**
     * Refreshes the like, favorite and comment counts and the icons from the post; a null list
     * leaves its views as they are. The comment count comes from comments_num but is written only
     * when the comments list is non-null.
     */
    private void check_action_btn_status() {

        if (blog.likers != null) {
            like_number.setText(blog.likers.size() + "");
            like_btn.setImageResource(blog.likers.indexOf(MS_User.currend_user.identifier) < 0 ? R.mipmap.post_icons_like_light : R.mipmap.post_icons_like_sel);
        }
        if (blog.favorites != null) {
            faver_number.setText(blog.favorites.size() + "");
            faver_btn.setImageResource(blog.favorites.indexOf(MS_User.currend_user.identifier) < 0 ? R.mipmap.nav_icon_collection_hl : R.mipmap.post_icons_collection_sel);
        }

        if (blog.comments != null) {
            commend_number.setText(blog.comments_num + "");
        }
    }


    /**
     * Sends the like request for this post; on success the reply's ms_content.likers replaces
     * blog.likers, the buttons refresh and the listener is notified. Failures are ignored.
     */
    private void on_like_click(View v) {
        MS_Server.ser
                .put_Like(MS_User.mstoken(), blog.identifier)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject object = response.body();
                            blog.likers = new Gson().fromJson(object.get("ms_content").getAsJsonObject().get("likers"), new TypeToken<List<String>>() {}.getType());
                            check_action_btn_status();
                            if (onDataChangeLisener != null) {
                                onDataChangeLisener.onChanged();
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {}
                });

    }


    /**
     * The controller and title bar are always shown or hidden together.
     */
    private void show_title_controller(boolean is_show) {
        if (is_show) {
            controller.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.VISIBLE);
        } else {
            controller.setVisibility(View.GONE);
            titleBar.setVisibility(View.GONE);
        }
    }


    /**
     * Must follow instance(): it attaches a fresh adapter, jumps to page c_index, hides the system
     * bars and shows the popup at the top left of the parent's window.
     */
    public void show(int c_index) {
        adapter = new BrowserViewPagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(c_index);
        // Between Honeycomb and KitKat only the status bar is hidden; from KitKat on, the
        // navigation bar is hidden too, with sticky immersive mode.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            root_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            root_view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Clearing the static reference means a later instance() does not dismiss a popup that is
     * already gone.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        instance = null;
    }

    /**
     * Shrinks the content from wherever it currently is, which may be a dragged position, back to
     * the parent rectangle, then dismisses.
     */
    public void close_with_anim() {

        int location[] = new int[2];
        content_view.getLocationOnScreen(location);
        float pan_x = location[0];
        float pan_y = location[1];
        float img_w = content_view.getMeasuredWidth();
        float img_h = content_view.getMeasuredHeight();
        ValueAnimator close_anim = new ValueAnimator();
        close_anim.setDuration(300);
        close_anim.setFloatValues(0, 1);
        close_anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RelativeLayout.LayoutParams pamras = (RelativeLayout.LayoutParams) content_view.getLayoutParams();
                float cp = (float) animation.getAnimatedValue();
                // The background fades from 1 - then_close_alpha down to 0.
                back_view.setAlpha((1 - then_close_alpha) * (1 - cp));
                // Content alpha starts above 1 and reaches 0 at cp = 0.8, so the media vanishes
                // before it finishes shrinking.
                content_view.setAlpha(1.6f - 2 * cp);
                controller.setAlpha(1 - cp);
                pamras.width = (int) (img_w - (img_w - w) * cp);
                pamras.height = (int) (img_h - (img_h - h) * cp);
                // Left and top margins move from the current position to the parent's. The right
                // and bottom margins are computed from the screen size sw and sh and the content's
                // current and target edges.
                pamras.setMargins((int) (pan_x + (x - pan_x) * cp),
                        (int) (pan_y + (y - pan_y) * cp),
                        (int) (sw - (pan_x + img_w) - (pan_x + img_w - (x + w)) * cp),
                        (int) (sh - (pan_y + img_h) - (pan_y + img_h - (y + h)) * cp)
                );
                content_view.setLayoutParams(pamras);
                content_view.requestLayout();
                // On the final frame the animated value equals the end value 1, so the dismiss
                // happens once, after the shrink.
                if (cp == 1) {
                    then_close_alpha = 0;
                    dismiss();
                }
            }
        });
        close_anim.start();
    }

    /**
     * The gift dialog is created on first use and reused after that.
     */
    private void show_gift_dialog() {
        if (gift_dialog == null) {
            gift_dialog = new MS_Gift_Dialog(context, blog.user.identifier, blog.identifier);
        }
        // When the current user is the post's author, the supporters list is shown instead of the
        // gift dialog.
        if (blog.user.identifier.equals(MS_User.currend_user.identifier)) {
            // The author sees who sent gifts instead
            show_supporters_dialog();
        } else {
            // The isShowing check stops a second tap from showing the dialog again while it is
            // open.
            if (!gift_dialog.isShowing()) {
                gift_dialog.show();
            }
        }

    }

    /**
     * Also created lazily and reused, with the same guard against showing twice.
     */
    private void show_supporters_dialog() {
        if (supporter_dialog == null) {
            supporter_dialog = new MS_Supporter_Dialog(context, blog.user.identifier, blog.identifier);
        }
        if (!supporter_dialog.isShowing()) {
            supporter_dialog.show();
        }
    }


    /**
     * Replaces the default nearby-posts handler; it returns this so calls can be chained.
     */
    public MS_Browser_Blog setOnScrollOutListener(OnScrollOutListener onScrollOutListener) {
        this.onScrollOutListener = onScrollOutListener;
        return this;
    }

    public MS_Browser_Blog setOnDataChangeLisener(OnDataChangeLisener onDataChangeLisener) {
        this.onDataChangeLisener = onDataChangeLisener;
        return this;
    }

    /**
     * is_last is true for a swipe past the last page and false for one past the first page, except
     * in the single-file case described above.
     */
    public static interface OnScrollOutListener {
        void scroll_out(MS_Browser_Blog v, boolean is_last);
    }

    /**
     * Called after a like, favorite or comment change has updated the post object.
     */
    public static interface OnDataChangeLisener {
        void onChanged();
    }


    /**
     * One page per entry in blog.files; file_type decides whether pages are images or video.
     */
    class BrowserViewPagerAdapter extends PagerAdapter {

        /**
         * Starts at -1 so the first setPrimaryItem call always sets the title.
         */
        private int c_index = -1;

        @Override
        public int getCount() {
            return blog.files.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Image pages use PhotoView with edge interception allowed, so the pager can take a
            // swipe once a zoomed image reaches its edge. Glide loads each file at its original
            // size from a fixed host prefix plus the file path, with memory and disk caching.
            if (blog.file_type.equals("image")) {
                PhotoView view = new PhotoView(context);
                view.setAllowParentInterceptOnEdge(true);

                RequestOptions options = new RequestOptions()
                        .override(Target.SIZE_ORIGINAL)
                        .skipMemoryCache(false)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context)
                        .load("https://media.example" + blog.files.get(position))
                        .apply(options)
                        .into(view);

                container.addView(view);

                return view;

            } else {
                // Video pages hold a VideoView with a hidden MediaController, centered in a
                // full-size RelativeLayout. The video plays the first file path and restarts in a
                // loop once prepared.
                VideoView view = new VideoView(context);
                MediaController mc = new MediaController(context);
                mc.setMediaPlayer(view);
                mc.setVisibility(View.GONE);
                view.setMediaController(mc);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.setLayoutParams(params);
                view.setVideoPath("https://media.example" + blog.files.get(0));
                view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(true);
                        mp.start();
                    }
                });
                view.start();

                RelativeLayout relativeLayout = new RelativeLayout(context);
                relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                relativeLayout.addView(view);
                container.addView(relativeLayout);

                return relativeLayout;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the view added to the container.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        /**
         * The pager calls this often; the c_index guard updates the image counter only when the
         * primary page changes, which also covers the starting page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            if (this.c_index != position) {
                this.c_index = position;
                if (blog.file_type.equals("image")) {
                    titleBar.set_title_text((position + 1) + " / " + blog.files.size());
                }
            }
        }
    }


}
