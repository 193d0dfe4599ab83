/*
 * Wraps a title bar layout that is already inflated, looks up its child views once, and offers
 * chained setters that choose which title form and which right-hand buttons are shown. Building it
 * from a fragment or an activity finds the bar by its root id, makes it visible, sizes the
 * status-bar spacer and stores the total bar height in a static field that all instances share.
 * Each title setter hides all three title forms before showing one, so only one title form is
 * visible at a time. The right side holds a text button, an image button, a second image button
 * and a custom icon-with-label view.
 */
package cn.cyvinex.mappy.ms_views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.utils.ScreenUtil;

import com.google.android.material.tabs.TabLayout;

public class MS_TitleBar {
    private Context context;
    private View root;
    private Activity activity;

    /**
     * Status bar height plus 50 dp in pixels, rewritten by every construction, so it holds the
     * value of the most recently built bar; for example, a 60 px status bar with 50 dp converting
     * to 150 px gives 210.
     */
    public static int BAR_HEIGHT;

    private RelativeLayout bar_root;
    private View status_backview;
    private ImageView cancel;
    private TextView title_txt;
    private ImageView title_img;
    private Button commit_text;
    private ImageButton commit_img;
    private ImageButton commit_img2;
    private View cutline;

    private LinearLayout custom_view;
    private ImageView custom_img;
    private TextView custom_text;

    private TabLayout tabLayout;

    public MS_TitleBar(MS_BaseFragment fragment){
        this(fragment.getActivity(), fragment.root_view.findViewById(R.id.ms_title_bar_root));
        // The activity is assigned only after the delegated constructor has wired the cancel
        // listener; that still works because the lambda reads this field when clicked, not when it
        // is created.
        activity = fragment.getActivity();
    }

    public MS_TitleBar(Activity activity){
        this(activity, activity.findViewById(R.id.ms_title_bar_root));
        this.activity = activity;
    }

    /**
     * Used directly, this constructor stores no activity, so the default left-button click does
     * nothing until set_left_btn_lisener replaces it.
     */
    public MS_TitleBar (Context context, View root){
        this.context = context;
        this.root = root;
        setVisibility(View.VISIBLE);
        settings();
    }

    /**
     * Must complete before any setter runs, since every other method dereferences the fields it
     * fills from the root's child ids.
     */
    private void settings(){
        bar_root = root.findViewById(R.id.ms_title_bar_nav_backview);
        status_backview = root.findViewById(R.id.ms_title_bar_status_backview);

        cancel = root.findViewById(R.id.ms_title_bar_cancel);
        title_txt = root.findViewById(R.id.ms_title_bar_title_text);
        title_img = root.findViewById(R.id.ms_title_bar_title_img);
        commit_text = root.findViewById(R.id.ms_title_bar_commit_text_btn);

        commit_img = root.findViewById(R.id.ms_title_bar_commit_img_btn);
        commit_img2 = root.findViewById(R.id.ms_title_bar_commit_img_btn2);
        cutline = root.findViewById(R.id.ms_title_bar_cutline);

        custom_view = root.findViewById(R.id.ms_title_bar_commit_custom_view);
        custom_img = root.findViewById(R.id.ms_title_bar_commit_custom_img);
        custom_text = root.findViewById(R.id.ms_title_bar_commit_custom_text);

        tabLayout = root.findViewById(R.id.ms_title_bar_title_tablayout);
        //set statusbar backview view height
        ViewGroup.LayoutParams status_param = status_backview.getLayoutParams();
        // The layout params object is changed and then set again so the spacer takes the system
        // status bar height in pixels and the bar content sits below it.
        status_param.height = ScreenUtil.getStatusBarHeight(context);
        status_backview.setLayoutParams(status_param);
        //bar height = statusbar height + bar content height
        BAR_HEIGHT = status_param.height + ScreenUtil.dip2px(context, 50);
        //set default action
        cancel.setOnClickListener(v -> {
            // Null when the bar is built from a bare context, which leaves the default back action
            // inert.
            if(activity != null){
                activity.finish();
            }
        });
        title_txt.setText("");
        // Default label for the right text button; set_commit_text replaces it.
        commit_text.setText("完成");
    }

    public void setAlpha(float alpha){
        root.setAlpha(alpha);
    }

    public MS_TitleBar set_title_bar_transparent(){
        // The separator line is cleared as well, so no divider shows against a see-through bar.
        root.setBackgroundColor(Color.TRANSPARENT);
        cutline.setBackgroundColor(Color.TRANSPARENT);
        return this;
    }

    public MS_TitleBar setVisibility(int visibility){
        root.setVisibility(visibility);
        return this;
    }

    //hide all title views
    public MS_TitleBar hiden_title(){
        title_img.setVisibility(View.GONE);
        title_txt.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        return this;
    }
    public MS_TitleBar set_title_text(String text){
        // Clearing all title forms first keeps the image and the tab layout from showing alongside
        // the text.
        hiden_title();
        title_txt.setVisibility(View.VISIBLE);
        title_txt.setText(text);
        return this;
    }
    public MS_TitleBar set_title_text_drawable(Drawable left, Drawable top, Drawable right, Drawable bottom){
        hiden_title();
        title_txt.setVisibility(View.VISIBLE);
        // setCompoundDrawables draws each drawable with its own bounds, so callers must set bounds
        // beforehand; a null leaves that side empty.
        title_txt.setCompoundDrawables(left,  top,  right,  bottom);
        return this;
    }
    public MS_TitleBar set_title_text_coloer(int coloer){
        // This also hides the image and the tab layout, so calling it after set_title_img switches
        // the bar back to text.
        hiden_title();
        title_txt.setVisibility(View.VISIBLE);
        title_txt.setTextColor(coloer);
        return this;
    }

    public MS_TitleBar set_title_click_listener(View.OnClickListener listener) {
        title_txt.setOnClickListener(listener);
        title_img.setOnClickListener(listener);
        return this;
    }

    public MS_TitleBar set_title_img(int res){
        hiden_title();
        title_img.setVisibility(View.VISIBLE);
        title_img.setImageResource(res);
        return this;
    }

    public MS_TitleBar set_title_tablayout(ViewPager viewPager){
        hiden_title();
        tabLayout.setVisibility(View.VISIBLE);
        // setupWithViewPager builds the tabs from the pager's adapter; the separator is then made
        // transparent, and nothing in this class restores it.
        tabLayout.setupWithViewPager(viewPager);
        cutline.setBackgroundColor(Color.TRANSPARENT);
        return this;
    }
    public MS_TitleBar set_title_tablayout_click_listener(TabLayout.OnTabSelectedListener listener){
        // Adds rather than replaces, so repeated calls stack listeners.
        tabLayout.addOnTabSelectedListener(listener);
        return this;
    }

    public int getBarHeight() {
        // Returns the laid-out height of the root, which is 0 until layout has run; BAR_HEIGHT is
        // the precomputed value.
        return this.root.getHeight();
    }

    public MS_TitleBar hiden_left_btn() {
        this.cancel.setVisibility(android.view.View.GONE);
        return this;
    }

    public MS_TitleBar set_left_goback_btn(){
        this.cancel.setImageResource(R.mipmap.messages_icon_back_def);
        return this;
    }
    public MS_TitleBar set_left_cancel_btn() {
        this.cancel.setImageResource(R.mipmap.nav_icon_cancel_def);
        return this;
    }
    public MS_TitleBar set_left_custom_btn(int resource) {
        this.cancel.setImageResource(resource);
        return this;
    }

    public MS_TitleBar set_left_btn_lisener(View.OnClickListener listener) {
        // Replaces the default finish-on-click behaviour set up in settings.
        this.cancel.setOnClickListener(listener);
        return this;
    }

    /**
     * Leaves the second image button and the custom view untouched.
     */
    public MS_TitleBar hiden_right_btn(){
        commit_img.setVisibility(View.GONE);
        commit_text.setVisibility(View.GONE);
        return this;
    }
    public MS_TitleBar set_commit_text(String text){
        commit_img.setVisibility(View.GONE);
        commit_text.setVisibility(View.VISIBLE);
        commit_text.setText(text);
        return this;
    }
    public TextView get_commit_text(){
        return commit_text;
    }
    /**
     * The text and image forms of the primary button exclude each other: showing one hides the
     * other.
     */
    public MS_TitleBar set_commit_btn_img(int res) {
        commit_text.setVisibility(View.GONE);
        commit_img.setVisibility(View.VISIBLE);
        commit_img.setImageResource(res);
        return this;
    }

    public MS_TitleBar set_commit_btn_img2(int res) {
        // Shown independently of the primary button, so it can sit beside either the text form or
        // the image form.
        commit_img2.setVisibility(View.VISIBLE);
        commit_img2.setImageResource(res);
        return this;
    }

    /**
     * On the image button this changes focusability and dims it to half alpha; on the text button
     * it toggles the enabled state and swaps the background drawable.
     */
    public MS_TitleBar set_commit_btn_enabled(boolean enabled){
        commit_img.setFocusable(enabled);
        commit_img.setAlpha(enabled ? 1F : 0.5F);
        commit_text.setEnabled(enabled);
        commit_text.setBackgroundResource(enabled ? R.drawable.button_ok : R.drawable.button_background);
        return this;
    }

    public MS_TitleBar set_commit_ntn_lisener(View.OnClickListener listener) {
        // One listener serves the text, image and custom forms, whichever is visible; the second
        // image button has its own setter.
        commit_text.setOnClickListener(listener);
        commit_img.setOnClickListener(listener);
        custom_view.setOnClickListener(listener);
        return this;
    }

    public MS_TitleBar set_commit_ntn2_lisener(View.OnClickListener listener){
        // Setting a listener also makes the second image button visible.
        commit_img2.setVisibility(View.VISIBLE);
        commit_img2.setOnClickListener(listener);
        return this;
    }

    public MS_TitleBar set_custom_right_btn(String text, int res){
        custom_view.setVisibility(View.VISIBLE);
        custom_text.setText(text);
        custom_img.setImageResource(res);
        // Returning through hiden_right_btn hides the text and image buttons, so only the custom
        // view shows on that side.
        return hiden_right_btn();
    }

    public MS_TitleBar is_show_statu_bar(boolean bool) {
        return this;
    }
}
