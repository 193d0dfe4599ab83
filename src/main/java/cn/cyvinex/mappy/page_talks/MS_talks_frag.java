/*
 * A fragment whose title bar holds a search button, an add button and tabs bound to a ViewPager
 * with a two-page adapter. The add button opens the publish dialog unless one is already showing.
 * Reselecting a tab calls reload_data on the page the adapter returns for that position. The
 * nested MS_Sub_Fragment repeats this one level down with its own TabLayout and a four-page
 * adapter, using the child fragment manager at each level.
 */
package cn.cyvinex.mappy.page_talks;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Create_Publish_Dialog;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Search_Activity;
import cn.cyvinex.mappy.page_talks.talke_adapter.MS_State_Pager_Adapter;

import com.google.android.material.tabs.TabLayout;

public class MS_talks_frag extends MS_BaseFragment {

    private ViewPager talks_vp;
    private MS_Create_Publish_Dialog create_publish_dialog;

    @Override
    protected int setRootView() {
        return R.layout.ms_title_viewpager_layout;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {

        talks_vp = view.findViewById(R.id.ms_title_viewpager);

        // The title bar is built before adapter is assigned; that works because the reselect
        // listener reads the field only when a tab is reselected, after initView has finished.
        new MS_TitleBar(this)
                .set_left_custom_btn(R.mipmap.nav_icon_search_def)
                .set_left_btn_lisener(view1 -> startActivity(new Intent(activity, MS_Search_Activity.class)))
                .hiden_right_btn()
                .set_commit_btn_img(R.mipmap.nav_icons_add_def)
                .set_commit_ntn_lisener(view12 -> {
                    // The branch is empty on purpose: while a dialog is visible a tap does
                    // nothing, so only one publish dialog is open at a time.
                    if( create_publish_dialog != null && create_publish_dialog.isShowing()) {

                    } else {
                        create_publish_dialog = new MS_Create_Publish_Dialog(activity,null);
                        create_publish_dialog.show();
                    }
                })
                .set_title_tablayout(talks_vp)
                .set_title_tablayout_click_listener(new TabLayout.OnTabSelectedListener() {

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {}

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {}

                    // Reselecting the current tab reloads that page; the cast requires every item
                    // of the adapter to be an MS_BaseFragment.
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        ((MS_BaseFragment)adapter.getItem(tab.getPosition())).reload_data();
                    }
                });


        // Uses the child fragment manager because the pages live inside this fragment.
        adapter = new MS_State_Pager_Adapter(getChildFragmentManager(),new String[]{
                "推荐",
                "关注"
        });

        talks_vp.setAdapter(adapter);

    }

    /**
     * A field rather than a local so the reselect listener above can reach it.
     */
    private MS_State_Pager_Adapter adapter;

    public static class MS_Sub_Fragment extends MS_BaseFragment {

        @Override
        protected int setRootView() {
            return R.layout.ms_talks_sub_title_frag;
        }

        @Override
        protected void initView(View view, Bundle savedInstanceState) {
            ViewPager mViewPager = view.findViewById(R.id.ms_talks_sub_viewpager);
            TabLayout mTabLayout = view.findViewById(R.id.ms_talks_sub_tablayout);

            MS_State_Pager_Adapter adapter = new MS_State_Pager_Adapter(getChildFragmentManager(), new String[]{
                    "热门",
                    "最新",
                    "旅迹",
                    "附近"});

            mViewPager.setAdapter(adapter);
            // Binds the tabs to the pager, so tab titles come from the adapter and selection stays
            // in step both ways.
            mTabLayout.setupWithViewPager(mViewPager);

            // set up tab layout click
            mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                // Same reload on reselect as the outer level, through the local adapter captured
                // by the listener.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    ((MS_BaseFragment)adapter.getItem(tab.getPosition())).reload_data();
                }
            });

        }
    }


}
