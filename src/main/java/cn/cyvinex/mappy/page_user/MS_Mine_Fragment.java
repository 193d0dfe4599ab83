/*
 * Shows the signed-in user's profile page as three horizontal card strips, one each for travels,
 * blogs and plans, plus a count and an empty-state placeholder for each. getData fetches all three
 * lists and counts in one server call and rebuilds the strips' adapters on every success. It runs
 * once when the view is built, again when the plan dialog closes, and again when a screen started
 * from here with CREATED_BACK returns. The three inner adapters bind cards and share the
 * fragment's date format and host activity.
 */
package cn.cyvinex.mappy.page_user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Blogs_Activity;
import cn.cyvinex.mappy.page_create.create_activity.MS_Publish_Travel_Activity;
import cn.cyvinex.mappy.page_plan.activity.MS_Plan_Detail_Activity;
import cn.cyvinex.mappy.page_plan.dialog.MS_Plan_Add_Dialog;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_My_Plans_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_My_Time_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_My_World_Activity;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Mine_Fragment extends MS_BaseFragment {

    /**
     * Views bound in initView; getData assumes they are already set, so it must not run before
     * initView.
     */
    private RecyclerView world_list, time_list, plan_list;
    private TextView world_text, time_text, plan_text;
    private View world_btn, time_btn, plan_btn;
    private View world_none, time_none, plan_none;
    private ImageView world_none_btn, time_none_btn, plan_none_btn;
    /**
     * Replaced wholesale by each successful getData, never edited in place.
     */
    private List<MS_Publish> travels, blogs;
    private List<MS_Plan> plans;
    /**
     * Built lazily on first use and then reused, so only one dismiss listener is ever attached.
     */
    private MS_Plan_Add_Dialog ms_project_dialog;
    /**
     * Request code shared by every screen launched from here; onActivityResult reloads on it
     * whatever the result code.
     */
    private final int CREATED_BACK = 6969;
    /**
     * Year-month-day with zero-padded digits, used by the travel and blog cards for their date
     * text.
     */
    private SimpleDateFormat fm = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        world_list = $(R.id.ms_user_mine_frag_world_recycler_view);
        time_list = $(R.id.ms_user_mine_frag_time_recycler_view);
        plan_list = $(R.id.ms_user_mine_frag_plan_recycler_view);
        world_text = $(R.id.ms_user_mine_frag_world_num_text);
        time_text = $(R.id.ms_user_mine_frag_time_num_text);
        plan_text = $(R.id.ms_user_mine_frag_plan_num_text);

        world_none = $(R.id.ms_user_mine_frag_world_none);
        time_none = $(R.id.ms_user_mine_frag_time_none);
        plan_none = $(R.id.ms_user_mine_frag_plan_none);
        // The empty-state buttons open the create screens directly, so the user can publish a
        // first travel or blog.
        world_none_btn = $((v) -> {
            activity.startActivityForResult(new Intent(activity, MS_Publish_Travel_Activity.class),CREATED_BACK);
        },R.id.ms_user_mine_frag_world_none_btn);
        time_none_btn = $((v) -> {
            activity.startActivityForResult(new Intent(activity, MS_Publish_Blogs_Activity.class),CREATED_BACK);
        },R.id.ms_user_mine_frag_time_none_btn);
        plan_none_btn = $((v) -> {
            // The dialog is created once; closing it, whether or not a plan was added, triggers a
            // reload so a new plan appears.
            if(ms_project_dialog == null) {
                ms_project_dialog = new MS_Plan_Add_Dialog(activity);
                ms_project_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getData();
                    }
                });
            }
            // The guard stops a second tap from showing a dialog that is already open.
            if( !ms_project_dialog.isShowing())
                ms_project_dialog.show();
        },R.id.ms_user_mine_frag_plan_none_btn);

        // These start from the fragment itself, so the result comes back to this fragment's
        // onActivityResult and refreshes the page.
        world_btn = $((v) -> {
            startActivityForResult(new Intent(activity, MS_My_World_Activity.class),CREATED_BACK);
        },R.id.ms_user_mine_frag_world_btn);
        time_btn = $((v) -> {
            startActivityForResult(new Intent(activity, MS_My_Time_Activity.class),CREATED_BACK);
        },R.id.ms_user_mine_frag_time_btn);
        plan_btn = $((v) -> {
            startActivityForResult(new Intent(activity, MS_My_Plans_Activity.class),CREATED_BACK);
        },R.id.ms_user_mine_frag_plan_btn);

        // All three strips scroll sideways, left to right.
        world_list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        time_list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        plan_list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        getData();
    }

    /**
     * Asynchronous: enqueue returns at once, and the views are filled later in onResponse. If
     * Utils.success rejects the response, or the call fails, the lists, counts and placeholders
     * shown before are left as they are.
     */
    final void getData(){
        MS_Server.ser.get_user_main(MS_User.mstoken()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)) {
                    // All data sits under the "ms_content" object; travels, blogs and plans are
                    // arrays in it, and the counts are separate fields.
                    JsonObject data = response.body().get("ms_content").getAsJsonObject();
                    travels = new Gson().fromJson(data.get("travels"), new TypeToken<List<MS_Publish>>() {}.getType());
                    // A fresh adapter and click listener are made on each load instead of updating
                    // the old one, so the new list is shown in full.
                    MSTravelCardAdapter tra = new MSTravelCardAdapter(R.layout.ms_mine_travel_card, travels);
                    world_list.setAdapter(tra);
                    tra.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            // The clicked card's identifier picks which detail screen to open.
                            MS_Publish publish = (MS_Publish)adapter.getItem(position);
                            MS_Travel_Detail_Activity.show(activity, publish.identifier);
                        }
                    });
                    blogs = new Gson().fromJson(data.get("blogs"), new TypeToken<List<MS_Publish>>() {}.getType());
                    MSBlogCardAdapter blo = new MSBlogCardAdapter(R.layout.ms_mine_blog_card, blogs);
                    time_list.setAdapter(blo);
                    blo.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            MS_Publish publish = (MS_Publish)adapter.getItem(position);
                            // Blog details get a null third argument, unlike the travel call
                            // above.
                            MS_Blog_Detail_Activity.show(activity, publish.identifier, null);
                        }
                    });
                    plans = new Gson().fromJson(data.get("plans"), new TypeToken<List<MS_Plan>>() {}.getType());
                    MSPlanCardAdapter pln = new MSPlanCardAdapter(R.layout.ms_mine_plan_card, plans);
                    plan_list.setAdapter(pln);
                    pln.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            MS_Plan p = (MS_Plan)adapter.getItem(position);
                            // Plans open through a plain Intent carrying the identifier as an
                            // extra, and no result is awaited, so returning from it does not
                            // reload.
                            activity.startActivity(new Intent(activity, MS_Plan_Detail_Activity.class).putExtra("identifier", p.identifier));
                        }
                    });

                    // The counts come from their own fields, not from list sizes, so they can
                    // differ from the number of cards. toString prints the JSON text of the value,
                    // so a number shows as its digits.
                    world_text.setText(data.get("travels_num").toString());
                    time_text.setText(data.get("blogs_num").toString());
                    plan_text.setText(data.get("plans_num").toString());
                    // Each placeholder shows only when its list has no items, and hides otherwise.
                    world_none.setVisibility(travels.size() == 0 ? View.VISIBLE : View.GONE);
                    time_none.setVisibility(blogs.size() == 0 ? View.VISIBLE : View.GONE);
                    plan_none.setVisibility(plans.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return with this request code reloads, including a cancel, since resultCode is not
        // checked.
        if(requestCode == CREATED_BACK) getData();
    }

    @Override
    protected int setRootView() {
        return R.layout.ms_mine_fragment;
    }

    /**
     * Binds a travel card: cover image, title, a date and a blog count.
     */
    class MSTravelCardAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder> {

        public MSTravelCardAdapter(int layoutResId, List<MS_Publish> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(final BaseViewHolder helper, MS_Publish item) {
            RoundImageView Ms_mine_travel_card_image = helper.itemView.findViewById(R.id.ms_mine_travel_card_image);
            TextView title = helper.itemView.findViewById(R.id.ms_mine_travel_card_title);
            TextView date = helper.itemView.findViewById(R.id.ms_mine_travel_card_date);
            TextView num = helper.itemView.findViewById(R.id.ms_mine_travel_card_num);
            // The cover is the first file path joined to a fixed host; skipping both memory and
            // disk cache makes Glide fetch it anew on each bind.
            Glide.with(activity)
                    .load("https://www.media-host.example" + item.files.get(0))
                    .apply(new RequestOptions().
                            skipMemoryCache(true).
                            diskCacheStrategy(DiskCacheStrategy.NONE).
                            centerCrop()
                    )
                    .into(Ms_mine_travel_card_image);
            title.setText(item.title);
            // The creation date is shown first and then replaced by the first attached blog's date
            // when there is one.
            date.setText(fm.format(item.created_at));
            if(item.blogs != null && item.blogs.size() > 0) {
                date.setText(fm.format(item.blogs.get(0).created_at));
            }
            // A count of zero shows blank text. The "" prefix turns the int into text, since
            // setText(int) would read it as a resource id. For example 3 gives "3", and 0 gives
            // "".
            num.setText(item.blogs_num > 0 ? ""+item.blogs_num : "");
        }
    }

    /**
     * Binds a blog card in one of three forms: an audio icon, a preview image (with a play button
     * for video), or the remark text split into its first letter and the rest.
     */
    class MSBlogCardAdapter extends BaseQuickAdapter<MS_Publish, BaseViewHolder> {

        public MSBlogCardAdapter(int layoutResId, List<MS_Publish> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(final BaseViewHolder helper, MS_Publish item) {
            RoundImageView Ms_mine_blog_card_image = helper.itemView.findViewById(R.id.ms_mine_blog_card_image);
            TextView date = helper.itemView.findViewById(R.id.ms_mine_blog_card_date);
            date.setText(fm.format(item.created_at));
            ImageView btn = helper.itemView.findViewById(R.id.ms_mine_blog_card_play_btn);
            TextView first = helper.itemView.findViewById(R.id.ms_mine_blog_card_text_first_word);
            TextView remark = helper.itemView.findViewById(R.id.ms_mine_blog_card_text_remark);
            // Cards are recycled, so every view is reset to its default first; without this a card
            // could keep the last item's image, scale type or visible text.
            Glide.with(activity).clear(Ms_mine_blog_card_image);
            Ms_mine_blog_card_image.setImageDrawable(null);
            Ms_mine_blog_card_image.setVisibility(View.VISIBLE);
            Ms_mine_blog_card_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            first.setVisibility(View.GONE);
            remark.setVisibility(View.GONE);
            btn.setVisibility(View.GONE);

            // Audio items get a fixed icon scaled to fit inside instead of cropped.
            if( item.file_type.equals("audio")) {
                Ms_mine_blog_card_image.setImageResource(R.mipmap.personal_button_myvoice_def);
                Ms_mine_blog_card_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            else {
                // The first preview is used as the image; unlike the travel card, only disk
                // caching is turned off, so the memory cache can still serve it.
                if(item.previews.size() > 0) {
                    Glide.with(activity)
                            .load("https://www.media-host.example" + item.previews.get(0).p_url)
                            .apply(new RequestOptions().
                                    diskCacheStrategy(DiskCacheStrategy.NONE).
                                    centerCrop()
                            )
                            .into(Ms_mine_blog_card_image);
                    btn.setVisibility(item.file_type.equals("video") ? View.VISIBLE : View.GONE);
                }
                else if(item.remark != null && item.remark.length() > 0){
                    first.setVisibility(View.VISIBLE);
                    remark.setVisibility(View.VISIBLE);
                    Ms_mine_blog_card_image.setVisibility(View.GONE);
                    btn.setVisibility(View.GONE);
                    first.setText(""+item.remark.charAt(0));
                    remark.setText(item.remark.substring(1));
                }
            }
        }
    }

    /**
     * Binds a plan card: cover image, title, owner name and item count.
     */
    class MSPlanCardAdapter extends BaseQuickAdapter<MS_Plan, BaseViewHolder> {

        public MSPlanCardAdapter(int layoutResId, List<MS_Plan> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(final BaseViewHolder helper, MS_Plan item) {
            RoundImageView Ms_mine_plan_card_image = helper.itemView.findViewById(R.id.ms_mine_plan_card_image);
            TextView title = helper.itemView.findViewById(R.id.ms_mine_plan_card_title);
            TextView name = helper.itemView.findViewById(R.id.ms_mine_plan_card_name);
            TextView site_number = helper.itemView.findViewById(R.id.ms_mine_plan_card_site_number);

            // A missing or empty cover path clears any pending load and the drawable, so a
            // recycled card does not show the previous plan's cover.
            if(item.title_page != null && item.title_page.length() > 0)
                Glide.with(activity)
                        .load("https://www.media-host.example" + item.title_page)
                        .into(Ms_mine_plan_card_image);
            else {
                Glide.with(activity).clear(Ms_mine_plan_card_image);
                Ms_mine_plan_card_image.setImageDrawable(null);
            }
            title.setText(item.title);
            name.setText(item.user.name);
            // The "" prefix makes the count text rather than a resource id for setText.
            site_number.setText("" + item.items_num);
        }
    }
}
