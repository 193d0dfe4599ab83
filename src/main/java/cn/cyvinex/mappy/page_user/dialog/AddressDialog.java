/*
 * A dialog anchored to the bottom of the screen lets the user pick a country, then a state, then a
 * city from a nested MS_Address tree. Each level is a RecyclerView page in a ViewPager with tabs.
 * The lists contries, states and cities are shared between the adapters and the click handlers: a
 * pick at one level refills the next level's list in place from the chosen item's children and
 * rewrites the tab titles in strings. When a picked item has no children, change_location posts
 * the names picked so far, and the dialog closes when the server reports success. setSelect must
 * run before show(), because the pager reads its page count and titles from strings while onCreate
 * sets it up.
 */
package cn.cyvinex.mappy.page_user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Address;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.Utils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressDialog extends Dialog {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RecyclerView provinceRecyclerView,cityRecyclerView,areaRecyclerView;
    private AreaAdapter areaAdapter,cityAdapter,provinceAdapter;
    /**
     * contries is the top level handed in by the caller. states and cities are cleared and
     * refilled in place, so the adapters that hold these same list objects show the new rows after
     * notifyDataSetChanged.
     */
    private List<MS_Address> contries = new ArrayList<>(),states = new ArrayList<>(),cities = new ArrayList<>();
    /**
     * Each value is a list index, or -1 when nothing is chosen. The old* values pick the scroll
     * position in onPageSelected. oldProvinceSelected also lets the province handler tell a repeat
     * pick from a new one.
     */
    private int provinceSelected = -1,citySelected = -1,areaSelected = -1,oldProvinceSelected = -1,oldCitySelected = -1,oldAreaSelected = -1;
    private TextView Name_on;
    private List<View> views;
    /**
     * Holds one tab title per page on show, and its size, not the size of views, is the page
     * count. It grows from 1 to 3 entries as levels are picked.
     */
    private List<String> strings;
    private AreaPickerViewCallback areaPickerViewCallback;
    private ViewPagerAdapter viewPagerAdapter;
    private boolean isCreate;
    private Context context;

    /**
     * Holds the names picked so far at each level, which change_location sends to the server.
     */
    private String country = null;
    private String city = null;
    private String state = null;


    public AddressDialog(Context context, int themeResId,List<MS_Address> contries) {
        super(context, themeResId);
        this.contries = contries;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_area_pickerview);
        Window win = this.getWindow();
        isCreate = true;
        // Bottom gravity and a full-width window make the dialog sit along the bottom edge of the
        // screen.
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
        win.setWindowAnimations(R.style.PickerAnim);
        tabLayout = findViewById(R.id.tablayout);
        viewPager = findViewById(R.id.viewpager);
        Name_on = findViewById(R.id.name_on);

        Name_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // All three pages use the same layout, inflated once each, and views is indexed by page
        // position in ViewPagerAdapter.
        View view1 = LayoutInflater.from(context).inflate(R.layout.layout_recyclerview, null, false);
        View view2 = LayoutInflater.from(context).inflate(R.layout.layout_recyclerview, null, false);
        View view3 = LayoutInflater.from(context).inflate(R.layout.layout_recyclerview, null, false);
        views = new ArrayList<View>();
        views.add(view1);
        views.add(view2);
        views.add(view3);
        provinceRecyclerView = view1.findViewById(R.id.recyclerview);
        cityRecyclerView = view2.findViewById(R.id.recyclerview);
        areaRecyclerView = view3.findViewById(R.id.recyclerview);
        viewPagerAdapter = new ViewPagerAdapter();
        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        //省数据
        provinceAdapter = new AreaAdapter(R.layout.item_address,contries);
        provinceRecyclerView.setAdapter(provinceAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        provinceRecyclerView.setLayoutManager(linearLayoutManager);
        provinceAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Both lower levels are cleared, so rows left from an earlier country don't stay
                // on the state and city pages.
                states.clear();
                cities.clear();
                //判断pro集合的属性
                if (contries.get(position).list.size() != 0){
                    states.addAll(contries.get(position).list);
                }
                provinceSelected = position;
                provinceAdapter.notifyDataSetChanged();
                cityAdapter.notifyDataSetChanged();
                areaAdapter.notifyDataSetChanged();
                // This needs strings to have at least one entry, which setSelect(null) provides.
                strings.set(0,contries.get(position).Name);

                if(country!=null){
                    country = "";
                }
                country = contries.get(position).Name;

                // Example: on the first pick, strings is [A], so a placeholder is added and two
                // pages show. If the user then picks another country while three tabs show, [A, S,
                // C] becomes [B, placeholder] and the pager drops back to two pages. Picking the
                // same country again leaves the deeper titles as they were.
                if(strings.size() ==1){
                    strings.add("请选择");
                }else{
                    if(strings.size()>1 && position != oldProvinceSelected){
                        strings.set(1,"请选择");
                        if(strings.size() ==3){
                            strings.remove(2);
                        }
                    }
                }

                // A country without states is final, so it is saved with an empty state and city.
                if(contries.get(position).list.size() == 0){
                    change_location(country,"","");
                }

                // setupWithViewPager is called again so the TabLayout rebuilds its tabs from the
                // changed titles. Tab 1 always exists here because the branch above leaves at
                // least two titles.
                tabLayout.setupWithViewPager(viewPager);
                viewPagerAdapter.notifyDataSetChanged();
                tabLayout.getTabAt(1).select();
                oldProvinceSelected = provinceSelected;
            }
        });


        //市级数据
        cityAdapter = new AreaAdapter(R.layout.item_address,states);
        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(context);
        cityRecyclerView.setLayoutManager(linearLayoutManager2);
        cityRecyclerView.setAdapter(cityAdapter);
        cityAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                cities.clear();
                citySelected = position;
                oldCitySelected = citySelected;

                if (states.get(position).list.size() != 0){
                    cities.addAll(states.get(position).list);
                }
                cityAdapter.notifyDataSetChanged();
                areaAdapter.notifyDataSetChanged();

                strings.set(1,states.get(position).Name);
                state = states.get(position).Name;

                // After the first state pick, strings has two entries and gains a third
                // placeholder. On later picks the existing third title is reset to the
                // placeholder.
                if(strings.size() == 2){
                    strings.add("请选择");
                }
                else{
                    if(strings.size() ==3) {
                        strings.set(2, "请选择");
                    }
                }

                if(states.get(position).list.size() == 0){
                    change_location(country,state,"");
                }

                tabLayout.setupWithViewPager(viewPager);
                viewPagerAdapter.notifyDataSetChanged();
                tabLayout.getTabAt(2).select();
                // Resetting this makes the new city list open scrolled to the top.
                oldAreaSelected = -1;
                cityAdapter.notifyDataSetChanged();
                areaAdapter.notifyDataSetChanged();

            }
        });



        //区级数据
        cities = new ArrayList<>();
        areaAdapter = new AreaAdapter(R.layout.item_address,cities);
        LinearLayoutManager linearLayoutManager3 = new LinearLayoutManager(context);
        areaRecyclerView.setLayoutManager(linearLayoutManager3);
        areaRecyclerView.setAdapter(areaAdapter);


        areaAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                city = cities.get(position).Name;
                // city is always recorded, but it is only sent when the city has no deeper list.
                if (cities.get(position).list.size() == 0){
                    change_location(country, state, city);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On a page change, the list scrolls to that level's last pick, or to the top when
                // nothing was picked.
                switch (position){
                    case 0:
                        provinceRecyclerView.scrollToPosition(oldProvinceSelected==-1?0:oldProvinceSelected);
                        break;
                    case 1:
                        cityRecyclerView.scrollToPosition(oldCitySelected==-1?0:oldCitySelected);
                        break;
                    case 2:
                        areaRecyclerView.scrollToPosition(oldAreaSelected==-1?0:oldAreaSelected);
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    public void setAreaPickerViewCallback(AreaPickerViewCallback areaPickerViewCallback) {
        this.areaPickerViewCallback = areaPickerViewCallback;
    }

    public interface AreaPickerViewCallback {
        void callback(int... pos);
    }

    /**
     * Only a null array puts in the single placeholder title. Any other argument, including a call
     * with no arguments, leaves strings empty.
     */
    public void setSelect(int... selectPos) {
        strings = new ArrayList<String>();
        if(selectPos == null){
            strings.add("请选择");
            // isCreate turns true in onCreate. Before that the views and adapters don't exist, so
            // only the titles are reset.
            if(isCreate){
                tabLayout.setupWithViewPager(viewPager);
                viewPagerAdapter.notifyDataSetChanged();
                tabLayout.getTabAt(0).select();
                // states is cleared only when both a country and a state had been picked. cities
                // is always cleared.
                if(provinceSelected != -1 && citySelected != -1){
                    states.clear();
                }
                cities.clear();
                provinceAdapter.notifyDataSetChanged();
                cityAdapter.notifyDataSetChanged();
                areaAdapter.notifyDataSetChanged();
            }
        }



    }



    private void change_location(String country,String state,String address){
        // Null values are skipped, but empty strings are still sent as empty fields, which is how
        // callers mark levels with no pick.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if(country != null) body.addFormDataPart("address_country",country);
        if(state != null) body.addFormDataPart("address_state",state);
        if(address != null) body.addFormDataPart("address_city",address);
        // The request runs asynchronously. The dialog dismisses only on a successful response, and
        // on failure it stays open with no message.
        MS_Server.ser.update_user(MS_User.mstoken(),body.build()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (!Utils.success(response)) return;

                dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }


    /**
     * Serves the three pre-inflated pages, limited to as many as there are titles.
     */
    class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return strings.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return strings.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            // The view itself is returned as the page key, which is why isViewFromObject compares
            // by identity.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView(views.get(position));
        }
    }


    /**
     * Binds each address row by writing its Name into the item text view.
     */
    class AreaAdapter extends BaseQuickAdapter<MS_Address, BaseViewHolder> {

        public AreaAdapter(int layout, List<MS_Address> data) {
            super(layout, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, MS_Address item) {
            helper.setText(R.id.textview, item.Name);
        }
    }



}
