/*
 * Binds to a header layout the caller passes in, which shows a user's avatar, name and timestamp
 * plus an optional action button on the right, and offers a chained setter for each. Child views
 * are looked up once at construction. Two colour schemes switch the text colours and the root
 * background between a transparent dark look and a white light look.
 */
package cn.cyvinex.mappy.ms_views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Application;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MS_User_TitleBar {

    private Context context;
    private View root;

    private TextView name_text;
    private TextView time_label;
    private RoundedImageView avatar;
    private View go_to_btn;
    private ImageView go_to_img;

    public MS_User_TitleBar(Context context, View root){
        this.context = context;
        this.root = root;
        init();
    }

    private void init(){

        avatar = root.findViewById(R.id.ms_user_avatar);
        name_text = root.findViewById(R.id.ms_user_name);
        time_label = root.findViewById(R.id.ms_user_time_label);
        go_to_btn = root.findViewById(R.id.ms_user_goto_btn);
        go_to_img = root.findViewById(R.id.ms_user_goto_img);
    }

    public MS_User_TitleBar set_avatar(String url){
        // The argument is appended to a fixed host, so callers pass a path rather than a full URL.
        Glide.with(MS_Application.getContext()).load("https://www.photo-host.example"+url).into(avatar);
        return this;
    }
    public MS_User_TitleBar set_name(String name){
        name_text.setText(name);
        return this;
    }
    public MS_User_TitleBar set_time_label(Date date){
        // A null date leaves whatever text the label already had; otherwise the time is shown to
        // the minute on a 24-hour clock.
        if(date != null){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String timeString = format.format(date);
            time_label.setText(timeString);
        }
        return this;
    }

    public MS_User_TitleBar is_show_goto(boolean show){
        // GONE removes the button from layout entirely rather than leaving an empty gap.
        go_to_btn.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public MS_User_TitleBar is_show_avatar(boolean show){
        // Avatar, name and time label are always shown or hidden together.
        if (show){
            avatar.setVisibility(View.VISIBLE);
            name_text.setVisibility(View.VISIBLE);
            time_label.setVisibility(View.VISIBLE);
        } else {
            avatar.setVisibility(View.GONE);
            name_text.setVisibility(View.GONE);
            time_label.setVisibility(View.GONE);
        }
        return this;
    }

    public MS_User_TitleBar set_avatar_click_lisener(View.OnClickListener listener){
        // The same listener goes on all three views, so tapping any part of the identity block
        // triggers it.
        avatar.setOnClickListener(listener);
        name_text.setOnClickListener(listener);
        time_label.setOnClickListener(listener);
        return this;
    }

    public MS_User_TitleBar black_model(){
        name_text.setTextColor(0xFFEEEEEE);
        time_label.setTextColor(0xFFBBBBBB);
        // The root goes transparent so the content behind shows through beneath the light text.
        root.setBackgroundColor(Color.TRANSPARENT);
        return this;
    }

    public MS_User_TitleBar light_model(){
        name_text.setTextColor(0xFF353A50);
        time_label.setTextColor(0xFF78849D);
        // Restores an opaque white root with dark text, undoing black_model.
        root.setBackgroundColor(Color.WHITE);
        return this;
    }

    public MS_User_TitleBar set_goto_click_lisener(View.OnClickListener listener){
        // Both this and set_btn_image force the button visible, overriding an earlier
        // is_show_goto(false).
        go_to_btn.setVisibility(View.VISIBLE);
        go_to_btn.setOnClickListener(listener);
        return this;
    }

    public MS_User_TitleBar set_btn_image(int res){
        go_to_btn.setVisibility(View.VISIBLE);
        go_to_img.setImageResource(res);
        return this;
    }

}
