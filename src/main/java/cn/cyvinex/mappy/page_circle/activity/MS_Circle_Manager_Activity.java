/*
 * Shows two pages in a ViewPager for the circle named by the "identifier" intent extra. Each page
 * is an MS_Circle_Manager_Fragment given that identifier and its tab title. The title bar hosts
 * the tab layout and a right-side add button that opens MS_Poi_Create_Activity for this circle.
 * The adapter hides that button while the first page is current and shows it on the second.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;

public class MS_Circle_Manager_Activity extends MS_BaseActivity {

    private String identifier;
    private MS_TitleBar titleBar;
    private String cur_title;
    private ViewPager viewPager;
    private CircleMangerFragmentAdapter adapter;

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        identifier = getIntent().getStringExtra("identifier");
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.ms_title_viewpager_layout);
        viewPager = $(R.id.ms_title_viewpager);
    }

    @Override
    protected void setData(@Nullable Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // The adapter is attached before the title bar is built, because set_title_tablayout
        // receives the pager that already holds it.
        adapter = new CircleMangerFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        titleBar = new MS_TitleBar(this).set_commit_btn_img(R.mipmap.nav_icons_add_def).set_commit_ntn_lisener(view -> startActivity(new Intent(this, MS_Poi_Create_Activity.class).putExtra("identifier", identifier)))
                .set_title_tablayout(viewPager);

    }

    /**
     * The titles array fixes the page count, each tab label and the title passed to each fragment.
     */
    class CircleMangerFragmentAdapter extends FragmentStatePagerAdapter {

        private String[] titles = {"路线", "信息"};

        public CircleMangerFragmentAdapter(FragmentManager fm) {
            // Only the visible fragment is moved to the resumed state; the others stay started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // A new fragment is built per position; the state adapter takes care of saving and
            // restoring it.
            return new MS_Circle_Manager_Fragment(identifier, titles[position]);
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        /**
         * The pager calls this whenever the current page is settled, possibly repeatedly for the
         * same position. This relies on titleBar being assigned in setData before the pager first
         * calls it.
         */
        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            cur_title = titles[position];

            // Position 0 hides the add button. Position 1 restores its icon, which brings it back
            // after a hide.
            if (position == 0) titleBar.hiden_right_btn();
            else titleBar.set_commit_btn_img(R.mipmap.nav_icons_add_def);
        }
    }
}
