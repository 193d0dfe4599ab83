/*
 * Binds the post action bar: it finds the share, favourite, like and comment views under one root
 * view and offers chainable setters for counts, icons, visibility and click listeners. Every
 * constructor ends in the (Context, View) one, whose init() resolves each child view once, so
 * setters work right after construction. faver_def and like_def hold the icons shown when the
 * current user has not favourited or liked. black_model() swaps them and sets the icons directly,
 * so call it before set_faver and set_like or it overwrites their selected icons.
 */
package cn.cyvinex.mappy.ms_views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.models.MS_User;

import java.util.ArrayList;

public class MS_ActionBar {

    private Context context;
    private View root;

    private ImageView share_btn;

    private View like_btn;
    private View faver_btn;
    private View comment_btn;


    private TextView to_comment_btn;
    private TextView faver_text;
    private TextView like_text;
    private TextView comment_text;

    private ImageView like_img;
    private ImageView faver_img;
    private ImageView comment_img;

    private View cut_line;

    private int faver_def;
    private int like_def;

    /**
     * Uses the fragment's host activity, so the fragment must be attached when this runs.
     */
    public MS_ActionBar(Fragment activity) {
        this(activity.getActivity());
    }

    /**
     * The activity's layout must contain a view with id ms_action_bar, since every child lookup is
     * made under it.
     */
    public MS_ActionBar(Activity activity) {
        this(activity,activity.findViewById(R.id.ms_action_bar));
    }
    public MS_ActionBar(Context context, View root) {
        this.context = context;
        this.root = root;
        init();
    }

    private void init(){
        share_btn = findView(R.id.ms_action_share_btn);
        faver_btn = findView(R.id.ms_action_faver_btn);
        like_btn = findView(R.id.ms_action_like_btn);
        comment_btn = findView(R.id.ms_action_commend_btn);
        to_comment_btn = findView(R.id.ms_action_to_commend_btn);
        faver_text = findView(R.id.ms_action_faver_text);
        like_text = findView(R.id.ms_action_like_text);
        comment_text = findView(R.id.ms_action_commend_text);
        faver_img = findView(R.id.ms_action_faver_img);
        like_img = findView(R.id.ms_action_like_img);
        comment_img = findView(R.id.ms_action_commend_img);
        cut_line = findView(R.id.ms_action_share_cut_line);

        // Icons for the unselected state; set_faver and set_like fall back to them when the
        // current user is not in the list.
        faver_def = R.mipmap.post_icon_collection_def;
        like_def = R.mipmap.post_icons_like_def;
    }

    /**
     * Restyles the bar for a dark background with light icons, light counter text, another input
     * background and a hidden divider. It also replaces faver_def and like_def, so later set_faver
     * and set_like calls keep the light unselected icons.
     */
    public MS_ActionBar black_model(){
        share_btn.setImageResource(R.mipmap.post_icons_share_light);
        faver_def = R.mipmap.nav_icon_collection_hl;
        faver_img.setImageResource(R.mipmap.nav_icon_collection_hl);
        comment_img.setImageResource(R.mipmap.post_icons_comment_light);
        to_comment_btn.setBackgroundResource(R.drawable.trip_tab_comment);
        to_comment_btn.setHintTextColor(0x88ffffff);

        like_def = R.mipmap.post_icons_like_light;
        like_img.setImageResource(R.mipmap.post_icons_like_light);
        faver_text.setTextColor(0xffeeeeee);
        like_text.setTextColor(0xffeeeeee);
        comment_text.setTextColor(0xffeeeeee);

        cut_line.setVisibility(View.GONE);
        return this;
    }

    /**
     * Shows the list size as the count, so three users gives "3". The icon shows as selected only
     * when indexOf finds the current user's identifier in the list. With no current user or
     * identifier only the count changes, and a null list changes nothing.
     */
    public MS_ActionBar set_faver(ArrayList users){
        if(users!=null){
            faver_text.setText(users.size()+"");
            if(MS_User.currend_user!=null && MS_User.currend_user.identifier!=null){
                faver_img.setImageResource(users.indexOf(MS_User.currend_user.identifier) < 0 ? faver_def:R.mipmap.post_icons_collection_sel);
            }
        }
        return this;
    }

    public MS_ActionBar set_faver_visibale(int visibale){
        faver_img.setVisibility(visibale);
        faver_text.setVisibility(visibale);
        return this;
    }

    /**
     * Maps true to VISIBLE and false to GONE. Like the int form, it affects only the icon and the
     * count; faver_btn's own visibility is unchanged.
     */
    public MS_ActionBar set_faver_visibale(boolean visibale){
        if(visibale){
            faver_img.setVisibility(View.VISIBLE);
            faver_text.setVisibility(View.VISIBLE);
        }
        else {
            faver_img.setVisibility(View.GONE);
            faver_text.setVisibility(View.GONE);
        }
        return this;
    }

    public MS_ActionBar set_faver_lisener(View.OnClickListener onClickListener){
        faver_btn.setOnClickListener(onClickListener);
        return this;
    }

    /**
     * Same rules as set_faver, with like_def as the unselected icon.
     */
    public MS_ActionBar set_like(ArrayList users){
        if(users!=null){
            like_text.setText(users.size()+"");
            if(MS_User.currend_user!=null && MS_User.currend_user.identifier!=null){
                like_img.setImageResource(users.indexOf(MS_User.currend_user.identifier) < 0 ? like_def:R.mipmap.post_icons_like_sel);
            }
        }
        return this;
    }

    public MS_ActionBar set_like_lisener(View.OnClickListener onClickListener){
        like_btn.setOnClickListener(onClickListener);
        return this;
    }

    public MS_ActionBar set_comment_text(String text){
        comment_text.setText(text);
        return this;
    }

    public MS_ActionBar set_comment_lisener(View.OnClickListener onClickListener){
        comment_btn.setOnClickListener(onClickListener);
        return this;
    }

    public MS_ActionBar set_to_comment_lisener(View.OnClickListener onClickListener){
        to_comment_btn.setOnClickListener(onClickListener);
        return this;
    }

    public MS_ActionBar set_to_comment_visibal(int visibale){
        to_comment_btn.setVisibility(visibale);
        return this;
    }

    public MS_ActionBar set_share_lisener(View.OnClickListener onClickListener){
        share_btn.setOnClickListener(onClickListener);
        return this;
    }


    /**
     * The result type is inferred from the field it is assigned to, so a layout view of another
     * type fails with ClassCastException inside init().
     */
    private <T extends View> T findView(int resId) {
        return root.findViewById(resId);
    }
}
