/*
 * Shows the circles tab. Setup asks the server for one main-page payload, and the reply fills two
 * horizontal card lists: the user's circles with a trailing create card, and the hot circles. The
 * same reply also builds a tabbed pager with one page per entry in its type list. Every screen
 * opened from here uses request code CIRCLE_MAIN, so an OK result from any of them, or a
 * content-change callback from a type page, reruns the request and rebuilds everything. The pager
 * adapter is created only inside the response, after type_arr is replaced, because its constructor
 * sizes its page array from type_arr.
 */
package cn.cyvinex.mappy.page_circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Create_Activity;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Detail_Activity;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Search_Activity;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Type_Fragment;
import cn.cyvinex.mappy.page_circle.activity.MS_My_Circles_Activity;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.donkingliang.consecutivescroller.ConsecutiveViewPager;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Circle_Fragment extends MS_BaseFragment
{
    private MS_TitleBar titleBar;
    private View my_circle_btn;
    private TextView my_circle_text;
    private View hot_circle_btn;
    private RecyclerView my_circle_list;
    private RecyclerView hot_circle_list;
    private TabLayout tabLayout;
    private ConsecutiveViewPager viewPager;
    private View tabbel_more;
    private View more_search_btn;
    private TextView hot_circle_text;
    private CircleViewPagerAdapter viewPagerAdapter;
    /**
     * Request code shared by every screen launched from this tab; onActivityResult reloads only
     * when this code comes back with RESULT_OK.
     */
    private static final int CIRCLE_MAIN = 3078;

    @Override
    protected void initView(View root, Bundle savedInstanceState)
    {
        titleBar = new MS_TitleBar(this).set_title_text("圈子").hiden_right_btn().hiden_left_btn();
        // Binding with a listener also attaches the click; opening My Circles with CIRCLE_MAIN
        // means an OK result on return refreshes the whole tab.
        my_circle_btn = $(arg0 -> startActivityForResult(new Intent(activity, MS_My_Circles_Activity.class), CIRCLE_MAIN), R.id.ms_circle_main_mycircle_btn);
        my_circle_text = $(R.id.ms_circle_main_mycircle_text);
        my_circle_list = $(R.id.ms_circle_main_mycircle_list);
        hot_circle_btn = $(R.id.ms_circle_main_hotcircle_btn);
        hot_circle_list = $(R.id.ms_circle_main_hotcircle_list);
        tabLayout = $(R.id.ms_circle_main_tablayout);
        viewPager = $(R.id.ms_circle_main_viewpager);
        tabbel_more = $(R.id.ms_circle_main_tablayout);
        // Search is opened with the same request code, so an OK result from it also triggers a
        // reload.
        more_search_btn = $(arg0 -> startActivityForResult(new Intent(activity, MS_Circle_Search_Activity.class), CIRCLE_MAIN), R.id.ms_circle_main_tablayout_more_btn);
    }

    @Override
    protected void setData()
    {
        super.setData();
        my_circle_list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        hot_circle_list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // Tabs take their titles from the adapter's getPageTitle, which only has entries once the
        // response has set an adapter on the pager.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
                // Reselecting the current tab reloads that page in place. instantiateItem hands back
                // the page the pager has attached for this position.
                MS_BaseFragment fragment = (MS_BaseFragment) viewPagerAdapter.instantiateItem(viewPager, tab.getPosition());
                // finishUpdate commits any fragment transaction that instantiateItem began, so a
                // page created on demand is attached before reload_data runs on it.
                viewPagerAdapter.finishUpdate(viewPager);
                fragment.reload_data();
            }
        });
        // First load; onActivityResult calls the same method for every later refresh.
        get_circle_main();

    }

    /**
     * Sends the user token and, on a successful response, replaces both list adapters and the
     * pager adapter wholesale; a non-success or failed call leaves the previous content in place.
     */
    private void get_circle_main()
    {
        Call<JsonObject> call = MS_Server.ser.get_circle_main(MS_User.mstoken());
        call.enqueue(new Callback<JsonObject>()
        {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
            {
                if (Utils.success(response))
                {
                    JsonObject result = response.body();
                    // The TypeToken carries the generic List<MS_Circle> type so Gson can build
                    // typed elements from ms_content.my_circles.
                    List<MS_Circle> my_circle_data = new Gson().fromJson(result.get("ms_content").getAsJsonObject().get("my_circles").getAsJsonArray(), new TypeToken<List<MS_Circle>>() {}.getType());
                    // The count is set before the create card is appended, so three joined circles
                    // show "3" while the list holds four cards.
                    my_circle_text.setText(my_circle_data.size() + "");
                    // Trailing "create" card: no identifier, content_num holds the icon resource
                    MS_Circle create = new MS_Circle();
                    create.content_num = R.mipmap.adds_img;
                    create.name = "";
                    // The create card is always last, and its null identifier is what both the
                    // click handler and the card adapter use to tell it apart.
                    my_circle_data.add(create);
                    MS_MyCircleCardAdapter adapter = new MS_MyCircleCardAdapter(R.layout.ms_circle_my_item_card_layout, my_circle_data);
                    adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position)
                        {
                            MS_Circle temp_circle = (MS_Circle) adapter.getItem(position);
                            // A null identifier marks the create card, which opens the create
                            // screen; real circles open their detail page by identifier.
                            if (temp_circle.identifier != null)
                            {
                                startActivityForResult(new Intent(activity, MS_Circle_Detail_Activity.class).putExtra("identifier", temp_circle.identifier), CIRCLE_MAIN);
                            }
                            else
                            {
                                startActivityForResult(new Intent(activity, MS_Circle_Create_Activity.class), CIRCLE_MAIN);
                            }
                        }
                    });
                    my_circle_list.setAdapter(adapter);


                    // Hot circles are parsed the same way but get no extra card.
                    List<MS_Circle> hot_circle_data = new Gson().fromJson(result.get("ms_content").getAsJsonObject().get("hot_circles").getAsJsonArray(), new TypeToken<List<MS_Circle>>() {}.getType());
                    MS_HotCircleCardAdapter adapter2 = new MS_HotCircleCardAdapter(R.layout.ms_circle_hot_item_card_layout, hot_circle_data);
                    adapter2.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position)
                        {
                            MS_Circle temp_circle = (MS_Circle) adapter.getItem(position);
                            startActivityForResult(new Intent(activity, MS_Circle_Detail_Activity.class).putExtra("identifier", temp_circle.identifier), CIRCLE_MAIN);
                        }
                    });
                    hot_circle_list.setAdapter(adapter2);

                    // type_arr is replaced before the adapter is built because the constructor,
                    // getCount and getPageTitle all read it.
                    type_arr = result.get("ms_content").getAsJsonObject().get("type_list").getAsJsonArray();
                    // A new adapter is made on every reload, and the child fragment manager makes
                    // the pages belong to this fragment.
                    viewPagerAdapter = new CircleViewPagerAdapter(getChildFragmentManager());
                    viewPager.setAdapter(viewPagerAdapter);
                }


            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t)
            {
            }
        });
    }


    /**
     * Binds the user's circle cards; a non-empty title_page is appended to the site root to load
     * the cover, and the create card instead loads content_num as a drawable resource id.
     */
    class MS_MyCircleCardAdapter extends BaseQuickAdapter<MS_Circle, BaseViewHolder>
    {

        public MS_MyCircleCardAdapter(int layoutResId, List<MS_Circle> data)
        {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Circle item)
        {
            RoundImageView img = helper.itemView.findViewById(R.id.ms_circle_my_item_card_img);
            TextView text = helper.itemView.findViewById(R.id.ms_circle_my_item_card_text);
            if (item.title_page != null && item.title_page.length() > 0)
            {
                Glide
                        .with(MS_Circle_Fragment.this.activity)
                        .load("https://www.circles.example" + item.title_page)
                        .into(img);
            }
            // This runs after the cover branch, so the create card ends up showing the add icon
            // that was stored in content_num.
            if (item.identifier == null)
            {
                Glide
                        .with(MS_Circle_Fragment.this.activity)
                        .load(item.content_num)
                        .into(img);
            }
            text.setText(item.name);
        }
    }

    /**
     * Binds hot circle cards using the same view ids as the user's cards, plus an optional
     * sub-text line.
     */
    class MS_HotCircleCardAdapter extends BaseQuickAdapter<MS_Circle, BaseViewHolder>
    {

        public MS_HotCircleCardAdapter(int layoutResId, List<MS_Circle> data)
        {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Circle item)
        {
            RoundImageView img = helper.itemView.findViewById(R.id.ms_circle_my_item_card_img);
            TextView text = helper.itemView.findViewById(R.id.ms_circle_my_item_card_text);
            TextView sub_text = helper.itemView.findViewById(R.id.ms_circle_my_item_card_sub_text);
            if (item.title_page != null && item.title_page.length() > 0)
            {
                Glide
                        .with(MS_Circle_Fragment.this.activity)
                        .load("https://www.circles.example" + item.title_page)
                        .into(img);
            }
            text.setText(item.name);
            // The sub-text view may be absent from the layout; when present, 12 members and 5
            // posts render as "12人已加入 · 5篇内容".
            if (sub_text != null)
                sub_text.setText(item.member_list.size() + "人已加入 · " + item.content_num + "篇内容");
        }
    }

    /**
     * Serves one page per type entry and caches created pages by position;
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    class CircleViewPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Sized to type_arr when the adapter is constructed and indexed by page position.
         */
        MS_Circle_Type_Fragment[] fragments;
        MS_Circle_Type_Fragment last_frag;

        public CircleViewPagerAdapter(FragmentManager fm)
        {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            fragments = new MS_Circle_Type_Fragment[type_arr.size()];
        }

        @Override
        public Fragment getItem(int position)
        {
            // This static listener is reassigned on every getItem call; a content change from a
            // type page is forwarded as a synthetic OK result on CIRCLE_MAIN, which reloads the
            // whole tab.
            MS_Circle_Type_Fragment.onCircleContentChangeListener = new MS_Circle_Type_Fragment.OnCircleContentChangeListener()
            {
                @Override
                public void circle_content_changed()
                {
                    MS_Circle_Fragment.this.onActivityResult(CIRCLE_MAIN, Activity.RESULT_OK, null);
                }
            };
            MS_Circle_Type_Fragment fragment = null;
            // A page is rebuilt from its type name when it was never made or has been detached;
            // otherwise the cached instance is returned.
            if (fragments[position] == null || fragments[position].isDetached())
            {
                fragment = new MS_Circle_Type_Fragment(type_arr.get(position).getAsJsonObject().get("name").getAsString());
                fragments[position] = fragment;
            }
            else
            {
                fragment = fragments[position];
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            return type_arr.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return type_arr.get(position).getAsJsonObject().get("name").getAsString();
        }
    }

    /**
     * Starts empty, so the pager reports zero pages until the first successful response replaces
     * this array.
     */
    private JsonArray type_arr = new JsonArray();

    @Override
    protected int setRootView()
    {
        return R.layout.ms_circle_fragment;
    }

    /**
     * Also reached through the type-page listener with null data, which the reload ignores.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CIRCLE_MAIN && resultCode == Activity.RESULT_OK)
        {
            get_circle_main();
        }
    }
}
