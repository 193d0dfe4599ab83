/*
 * Shows a map callout for one published item. After the layout is inflated, it requests the item's
 * details and, on success, builds the preview area in code and fills in the author avatar, name,
 * time and the first linked travel. For images it shows one large preview with up to two more
 * stacked beside it, plus a "+N" count over the third when there are more files. A video gets a
 * single preview. The pending request is kept so it can be cancelled when the view goes away.
 */
package cn.cyvinex.mappy.page_map.map_fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_Browser_Blog;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.TimeUtil;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.bumptech.glide.load.engine.DiskCacheStrategy.NONE;

public class MS_map_callout_frag extends MS_BaseFragment {

    private RelativeLayout root_layout;
    /**
     * Preview views are created anew by each successful response, and these fields point at the
     * latest ones.
     */
    private RoundImageView img_1, img_2, img_3;
    private LinearLayout linear_1, linear_2;
    private ImageView avatar;
    private TextView user_name;
    private TextView date;
    private RelativeLayout relativeLayout;
    private TextView img_num;
    private RelativeLayout subview;
    private TextView subview_text;

    /**
     * Set by the two-argument constructor, or read from bundle in initView after recreation.
     */
    private String identifier;
    private String type;
    /**
     * Kept so onDestroyView can cancel the request.
     */
    private Call<JsonObject> details_call;

    /**
     * Leaves identifier and type null. initView then reads them from bundle when bundle is set.
     */
    public MS_map_callout_frag() {
    }

    /**
     * identifier selects the item whose details initView requests. Both values are also stored as
     * fragment arguments, so they survive when Android recreates the fragment through the
     * no-argument constructor.
     */
    public MS_map_callout_frag(String identifier, String type) {
        this.identifier = identifier;
        this.type = type;
        bundle = new Bundle();
        bundle.putString("identifier", identifier);
        bundle.putString("type", type);
        setArguments(bundle);
    }

    /**
     * Returns null before initView for a fragment recreated through the no-argument constructor.
     */
    public String getIdentifier() {
        return identifier;
    }

    @Override
    protected int setRootView() {
        return R.layout.ms_map_callout_frag;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        // The arguments are only read when identifier is unset, so a fragment built with the
        // two-argument constructor keeps its own fields.
        if (identifier == null && bundle != null) {
            identifier = bundle.getString("identifier");
            type = bundle.getString("type");
        }
        root_layout = $(R.id.map_callout_root);
        avatar = $(R.id.map_callout_user_icon);
        user_name = $(R.id.map_callout_user_name);
        date = $(R.id.map_callout_time);
        subview = $(R.id.map_callout_subview_layout);
        subview_text = $(R.id.map_callout_subview_text);


        // The author row is raised above the previews, which are added to root_layout later at Z 0
        // and would otherwise be drawn over it.
        avatar.setZ(100);
        user_name.setZ(100);
        date.setZ(100);


        // Runs on every initView, and the views are filled only from the callback. A failed or
        // unsuccessful response leaves the layout as inflated. The call is cancelled when the
        // view is destroyed.
        (details_call = MS_Server.ser.getTelldetails(MS_User.mstoken(), identifier)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (Utils.success(response)) {

                    JsonObject body = response.body();

                    // The item is the "ms_content" member of the body, mapped by Gson onto
                    // MS_Publish.
                    MS_Publish blog = new Gson().fromJson(body.get("ms_content"), MS_Publish.class);


                    /*第一张大图*/

                    if (blog.file_type.equals("image")) {

                        // linear_1 spans the callout, and img_1 (weight 382) shares the row with
                        // linear_2 (weight 618) once a second image exists. With a single image,
                        // img_1 is the only child and fills the row.
                        if (blog.files.size() > 0) {


                            linear_1 = new LinearLayout(activity);
                            linear_1.setOrientation(LinearLayout.HORIZONTAL);
                            linear_1.setBackgroundResource(R.drawable.shape_corner);
                            linear_1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            img_1 = new RoundImageView(activity);
                            img_1.setZ(0);
                            img_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 382);
                            img_1.setLayoutParams(l1);
                            // Previews are loaded from the server host joined with each preview's
                            // p_url, without disk caching.
                            Glide.with(activity).load("https://www.app-server.example" + blog.previews.get(0).p_url).apply(new RequestOptions().diskCacheStrategy(NONE).centerCrop()).into(img_1);
                            linear_1.addView(img_1);
                            root_layout.addView(linear_1);
                            img_1.setZ(0);
                            linear_1.setZ(0);

                            linear_1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The listener sits on linear_1, which contains every preview.
                                    // A tap anywhere in the area opens the browser at the first
                                    // file.
                                    MS_Browser_Blog.instance(activity, view, blog).show(0);
                                }
                            });
                        }


                        // linear_2 stacks the second and third previews vertically. Each has
                        // weight 1, so the two share its height equally. The 2 px margins leave a
                        // thin gap between tiles.
                        if (blog.files.size() > 1) {
                            /*布局2*/

                            linear_2 = new LinearLayout(activity);
                            linear_2.setOrientation(LinearLayout.VERTICAL);
                            LinearLayout.LayoutParams l4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 618);
                            l4.setMargins(2, 0, 0, 0);
                            linear_2.setLayoutParams(l4);
                            img_2 = new RoundImageView(activity);
                            img_2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            LinearLayout.LayoutParams ll_2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

                            img_2.setLayoutParams(ll_2);
                            Glide.with(activity).load("https://www.app-server.example" + blog.previews.get(1).p_url).apply(new RequestOptions().diskCacheStrategy(NONE).centerCrop()).into(img_2);
                            linear_2.addView(img_2);
                            linear_1.addView(linear_2);

                            img_2.setZ(0);
                            linear_2.setZ(0);

                        }

                        // img_3 is wrapped in a RelativeLayout so the count text can be centred on
                        // top of it.
                        if (blog.files.size() > 2) {


               /*第三张*/

                            relativeLayout = new RelativeLayout(activity);
                            LinearLayout.LayoutParams added = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                            added.setMargins(0, 2, 0, 0);
                            relativeLayout.setLayoutParams(added);
                            img_3 = new RoundImageView(activity);
                            img_3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            img_3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            Glide.with(activity).load("https://www.app-server.example" + blog.previews.get(2).p_url).apply(new RequestOptions().diskCacheStrategy(NONE).centerCrop()).into(img_3);
                            relativeLayout.addView(img_3);
                            linear_2.addView(relativeLayout);

                            img_3.setZ(0);
                        }

                        // This branch runs only after the previous one, so relativeLayout is
                        // already set.
                        if (blog.files.size() > 3) {


                    /*第四张 显示多余几张*/

                            img_num = new TextView(activity);
                            RelativeLayout.LayoutParams tv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            tv.addRule(RelativeLayout.CENTER_IN_PARENT);
                            img_num.setLayoutParams(tv);
                            img_num.setTextColor(Color.WHITE);
                            img_num.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                            // Counts the files beyond the three shown; e.g. 7 files give "+ 4".
                            img_num.setText("+ " + (blog.files.size() - 3));
                            relativeLayout.addView(img_num);
                            // Z 100 keeps the count above img_3, which sits at Z 0.
                            img_num.setZ(100);

                        }
                    } else if (blog.file_type.equals("video")) {

                        // A video gets a preview only when there is exactly one file. Any other
                        // count leaves the preview area empty.
                        if (blog.files.size() == 1) {

                            linear_1 = new LinearLayout(activity);
                            linear_1.setOrientation(LinearLayout.HORIZONTAL);
                            linear_1.setBackgroundResource(R.drawable.shape_corner);
                            linear_1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            img_1 = new RoundImageView(activity);
                            img_1.setZ(0);
                            img_1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 382);
                            img_1.setLayoutParams(l1);
                            Glide.with(activity).load("https://www.app-server.example" + blog.previews.get(0).p_url).apply(new RequestOptions().diskCacheStrategy(NONE).centerCrop()).into(img_1);
                            linear_1.addView(img_1);
                            root_layout.addView(linear_1);
                            img_1.setZ(0);
                            linear_1.setZ(0);

                            linear_1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    MS_Browser_Blog.instance(activity, view, blog).show(0);
                                }
                            });
                        }
                    } else if (blog.file_type.equals("audio")) {

                        // Audio and any other file type only log, and no preview is built.
                        Logger.d("onResponse: ");
                    } else {

                        Logger.d("onResponse: ");
                    }


                    // Only the first linked travel is shown and opened. With no travels, the
                    // subview stays hidden as inflated.
                    if(blog.travels.size()>0){
                        subview.setVisibility(View.VISIBLE);
                        subview_text.setText(blog.travels.get(0).title);
                        subview.setOnClickListener(e->{

                            MS_Travel_Detail_Activity.show(activity,blog.travels.get(0).identifier);
                        });
                    }


                    // The author fields are filled after the preview branch, whatever the file
                    // type, and the avatar uses the same host prefix as the previews.
                    Glide.with(activity).load("https://www.app-server.example" + blog.user.avatar).apply(new RequestOptions().diskCacheStrategy(NONE).centerCrop()).into(avatar);
                    user_name.setText(blog.user.name);
                    date.setText(TimeUtil.switchCreateTime(blog.created_at));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A call cancelled in onDestroyView also ends up here and is only logged.
                Logger.e("请求失败:" + t.getMessage());
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps a late response from filling views that no longer exist.
        details_call.cancel();
    }
}
