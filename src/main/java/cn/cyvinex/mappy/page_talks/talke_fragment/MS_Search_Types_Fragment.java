/*
 * Hosts six search result tabs in a ViewPager, each backed by an MS_Search_Content_Fragment built
 * with a 1-based type code. The pager adapter caches those fragments in an array and keeps the
 * array pointing at whichever instance the FragmentManager actually shows. It tells pages when
 * they become or stop being the primary page through will_show and will_hiden. Reselecting a tab,
 * or calling search(), reloads the current page's data.
 */
package cn.cyvinex.mappy.page_talks.talke_fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;

import com.google.android.material.tabs.TabLayout;

public class MS_Search_Types_Fragment extends MS_BaseFragment {

    private ViewPager recommend_vp;
    private TabLayout recommend_tab;

    private SearchTypePagerAdapter
            adapter;

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        recommend_vp = view.findViewById(R.id.ms_talks_sub_viewpager);
        recommend_tab = view.findViewById(R.id.ms_talks_sub_tablayout);

        // With this behaviour only the visible page is resumed, and off-screen pages are held at
        // the started state.
        adapter = new SearchTypePagerAdapter(getChildFragmentManager(),FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        recommend_vp.setAdapter(adapter);
        // The tab titles come from the adapter's getPageTitle.
        recommend_tab.setupWithViewPager(recommend_vp);

        recommend_tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the tab that is already selected reloads that page.
                adapter.getItem(tab.getPosition()).reload_data();
            }
        });

    }

    /**
     * Both fields are checked because this may be called before initView has run. The reload is
     * skipped when the page's fragment has not been created yet.
     */
    public void search(){
        if (adapter != null && recommend_vp != null) {
            MS_Search_Content_Fragment item = adapter.getItem(recommend_vp.getCurrentItem());
            if (item != null && item.is_created)
                adapter.getItem(recommend_vp.getCurrentItem()).reload_data();
        }
    }

    @Override
    protected int setRootView() {
        return R.layout.ms_talks_sub_title_frag;
    }

    class SearchTypePagerAdapter extends FragmentPagerAdapter {

        /**
         * The position in this array fixes each tab's type code as position + 1; for example "用户"
         * at index 5 becomes code 6.
         */
        private String[] types = { "动态","旅迹","圈子","话题","地点","用户"};
        private MS_Search_Content_Fragment[] fragments = new MS_Search_Content_Fragment[types.length];
        /**
         * The page most recently made primary, used to send will_hiden when another page takes
         * over.
         */
        MS_BaseFragment last_frag;

        public SearchTypePagerAdapter(FragmentManager fm,int behavior) {
            super(fm,behavior);
        }

        @Override
        public MS_Search_Content_Fragment getItem(int position) {
            MS_Search_Content_Fragment frag = fragments[position];
            // A new page is built when no cached instance exists or the cached one has been
            // detached.
            if (frag == null || frag.isDetached()){
                frag =  new MS_Search_Content_Fragment(position + 1);
                fragments[position] = frag;
            }
            return frag;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The superclass may return a fragment restored by the FragmentManager rather than one
            // from getItem. Storing the result keeps the cache in step with the fragment really on
            // screen.
            MS_Search_Content_Fragment frag = (MS_Search_Content_Fragment) super.instantiateItem(container, position);
            fragments[position] = frag;
            return frag;
        }

        @Override
        public int getCount() {
            return types.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions past the end of the titles array get no title.
            return types != null && types.length > position ? types[position] : null;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // setPrimaryItem runs repeatedly while paging, so it acts only when the primary object
            // actually changes. The new page is told it will show before the old one is told it
            // will hide.
            if(object != last_frag){
                MS_BaseFragment frag= (MS_BaseFragment) object;
                if(frag!= null && frag instanceof MS_BaseFragment){
                    frag.will_show();
                    if(last_frag != null)
                        last_frag.will_hiden();
                    last_frag = frag;
                }
            }
        }
    }

}
