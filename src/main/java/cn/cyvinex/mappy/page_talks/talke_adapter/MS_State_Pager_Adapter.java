/*
 * Supplies one fragment per tab title and chooses the fragment kind from the title text, caching
 * each in a fixed-size list indexed by position. getItem builds a fragment when the slot is empty
 * or its fragment is detached. instantiateItem stores whatever fragment the pager returns, and
 * setPrimaryItem calls will_show on the newly current page and will_hiden on the previous one.
 */
package cn.cyvinex.mappy.page_talks.talke_adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.page_talks.MS_talks_frag;
import cn.cyvinex.mappy.page_talks.talke_fragment.MS_Talks_List_Fragment;

import java.util.Arrays;
import java.util.List;

public class MS_State_Pager_Adapter extends FragmentStatePagerAdapter {
    private String[] titles;
    private List<MS_BaseFragment> fragmentList;

    public MS_State_Pager_Adapter(FragmentManager fm, String[] titles) {

        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        // Backed by an array of nulls, so this list has exactly one slot per title. set works on
        // it, but add and remove throw.
        fragmentList = Arrays.asList(new MS_BaseFragment[titles.length]);
    }

    @Override
    public Fragment getItem(int position) {
        // Guards the lookup so a position beyond the list yields null and a new fragment is built.
        MS_BaseFragment f = fragmentList.size() > position ? fragmentList.get(position) : null;

        if (f == null || f.isDetached()) {
            // Each list tab passes a different code to getInstance: 最新 1, 热门 0, 附近 3, 旅迹 2, 关注 4.
            // A title matching no case leaves f as it was.
            switch (titles[position]) {
                case "推荐": {
                    f= new MS_talks_frag.MS_Sub_Fragment();
                    break;
                }
                case "最新": {
                    f = MS_Talks_List_Fragment.getInstance(1);
                    break;
                }
                case "热门": {
                    f = MS_Talks_List_Fragment.getInstance(0);
                    break;
                }
                case "附近": {
                    f = MS_Talks_List_Fragment.getInstance(3);
                    break;
                }
                case "旅迹": {
                    f = MS_Talks_List_Fragment.getInstance(2);
                    break;
                }
                case "关注" : {
                    f = MS_Talks_List_Fragment.getInstance(4);
                    break;
                }
            }
            fragmentList.set(position, f);
        }
        return fragmentList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page restored by the pager after a re-creation never passes through getItem, so it is
        // cached here too.
        Object f = super.instantiateItem(container, position);
        fragmentList.set(position, (MS_BaseFragment) f);
        return f;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles != null && titles.length > position ? titles[position] : null;
    }

    /**
     * The last page made current, used to send will_hiden when another page takes its place.
     */
    MS_BaseFragment last_frag;

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Runs only when the current page changes. On the first call last_frag is null, so only
        // will_show is sent.
        if (object != last_frag) {
            if (object != null && object instanceof MS_BaseFragment) {
                ((MS_BaseFragment) object).will_show();
                if (last_frag != null) { last_frag.will_hiden(); }
                last_frag = (MS_BaseFragment) object;
            }
        }
    }


}
