/*
 * Hosts a two-tab pager of circle lists under a title bar whose right button is hidden and whose
 * tab strip follows the pager. The adapter builds one MS_My_Cricles_Fragment per entry in
 * MS_My_Cricles_Fragment.titles, and passes the tab title so each fragment chooses which list it
 * loads.
 */
package cn.cyvinex.mappy.page_circle.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;

public class MS_My_Circles_Activity extends MS_BaseActivity
{

    @Override
    protected void initView(Bundle saveInstanceState)
    {
        setContentView(R.layout.ms_title_viewpager_layout);
        ViewPager viewPager = findViewById(R.id.ms_title_viewpager);
        viewPager.setAdapter(new MS_MyCircleFragmentAdapter(getSupportFragmentManager()));
        new MS_TitleBar(this)
                .hiden_right_btn()
                .set_title_tablayout(viewPager);
    }

    class MS_MyCircleFragmentAdapter extends FragmentStatePagerAdapter{

        public MS_MyCircleFragmentAdapter(@NonNull FragmentManager fm) {
            // With this behavior only the visible page reaches the resumed state, while neighbor
            // pages kept by the pager stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment, and its mode depends on whether this title equals
            // titles[0].
            return new MS_My_Cricles_Fragment(getPageTitle(position).toString());
        }

        @Override
        public int getCount() {
            return MS_My_Cricles_Fragment.titles.length;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return MS_My_Cricles_Fragment.titles[position];
        }
    }
}
