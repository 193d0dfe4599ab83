/*
 * Hosts MS_User_Fragment in its own screen. It applies MS_auto_convert's default setting and the
 * status bar mode before inflating and then swaps a new fragment into lin_fragment.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_auto_convert;
import cn.cyvinex.mappy.page_user.MS_User_Fragment;
import cn.cyvinex.mappy.utils.StatusBarUtils;

public class MS_UserInfo_Activity extends MS_BaseActivity {
    @Override
    protected void initView(Bundle savedInstanceState) {
        MS_auto_convert.setDefault(this);
        setContentView(R.layout.ms_userinfo_activity);
        StatusBarUtils.StatusBarDarkMode(this, 3);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so the container holds only this fragment.
        transaction.replace(R.id.lin_fragment, new MS_User_Fragment());
        transaction.commit();
    }
}
