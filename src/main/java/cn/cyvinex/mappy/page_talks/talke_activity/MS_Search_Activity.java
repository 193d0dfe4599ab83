/*
 * A search screen with a text field, a cancel button and three pages in a NoScrollViewPager: page
 * 0 is MS_Search_Main_Fragment, page 1 the search log and page 2 MS_Search_Types_Fragment. The
 * page follows the field: any text selects page 2, an empty focused field page 1, and an empty
 * unfocused field page 0. The keyboard's search action with two or more characters runs search on
 * page 2 and records the text with a timestamp in preferences. Picking a log entry writes it into
 * the field, which in turn moves the pager to page 2.
 */
package cn.cyvinex.mappy.page_talks.talke_activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.page_talks.talke_fragment.MS_Search_Log_Fragment;
import cn.cyvinex.mappy.page_talks.talke_fragment.MS_Search_Main_Fragment;
import cn.cyvinex.mappy.page_talks.talke_fragment.MS_Search_Types_Fragment;
import cn.cyvinex.mappy.utils.NoScrollViewPager;
import cn.cyvinex.mappy.utils.SoftKeyboardUtil;

import java.util.Date;

public class MS_Search_Activity extends MS_BaseActivity {

    private TextView                        cancel_btn;
    /**
     * Static, so it refers to the field of the most recently created instance of this activity and
     * is reachable without an instance.
     */
    public  static EditText                 search_editText;
    private NoScrollViewPager               viewPager;
    private SearchFragmentAdapter           adapter;
    private SharedPreferences               preferences;

    private MS_Search_Types_Fragment        search_types_fragment;
    private MS_Search_Log_Fragment          search_log_fragment;
    private MS_Search_Main_Fragment         search_main_fragment;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_search_activity);
        search_editText = $(R.id.ms_search_activty_edit_text);
        cancel_btn      = $(R.id.ms_search_activty_cancel);
        viewPager       = $(R.id.ms_search_activty_viewpager);

        // Search log store: each searched text is a key, and its value is the time of its latest
        // search in milliseconds.
        preferences     = getSharedPreferences("map_serach_logs",MODE_PRIVATE);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // Only the current page is resumed; the other pages go no further than started.
        adapter = new SearchFragmentAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager.setAdapter(adapter);
        
        cancel_btn.setOnClickListener((v) -> cancel_action());

        search_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: typing "a" moves to page 2, and deleting it back to empty moves to page
                // 1 whether or not the field has focus.
                if(s.length() > 0){
                    viewPager.setCurrentItem(2);
                }else {
                    viewPager.setCurrentItem(1);
                }
            }
        });

        search_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String search_text = v.getText().toString();
                // Other editor actions skip the search but still hide the keyboard below.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    // Only texts of two or more characters are searched and logged. This relies on
                    // page 2's fragment already existing from getItem or instantiateItem.
                    if(search_text.length() > 1){
                        search_types_fragment.search();

                        /**
                         * 搜索日志
                         */
                        SharedPreferences.Editor editor = preferences.edit();
                        // The text itself is the key, so searching the same text again overwrites
                        // its time instead of adding an entry; commit writes before returning.
                        editor.putLong(search_text,new Date().getTime());
                        editor.commit();
                    }
                }
                SoftKeyboardUtil.hideSoftKeyboard(MS_Search_Activity.this);
                // Returning false leaves the action unconsumed, so the default handling for it
                // still runs.
                return false;
            }
        });

        search_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // While the field holds text, focus changes leave the results page in place.
                if(search_editText.getText().length() == 0) {
                    if (hasFocus) {
                        viewPager.setCurrentItem(1);
                    } else {
                        viewPager.setCurrentItem(0);
                    }
                }
            }
        });
    }

    /**
     * Each tap steps back one level: first it clears the text, which moves to page 1. Next it
     * drops focus, which moves to page 0, and hides the keyboard. Only with an empty, unfocused
     * field does it close the activity. Example: "cafe" typed with focus takes three taps to
     * close.
     */
    private void cancel_action(){
        if(search_editText.getText().length() > 0){
            search_editText.setText("");
        }else if(search_editText.hasFocus()){
            search_editText.clearFocus();
            SoftKeyboardUtil.hideSoftKeyboard(MS_Search_Activity.this);
        }else{
            finish();
        }
    }

    class SearchFragmentAdapter extends FragmentPagerAdapter {
        public SearchFragmentAdapter(FragmentManager fm, int behavior) { super(fm, behavior); }

        /**
         * Fragment last made primary; it gets will_hiden when another created fragment becomes
         * primary.
         */
        MS_BaseFragment last_frag;

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // A fragment not yet created is skipped and last_frag is left alone, so a later
            // setPrimaryItem call for the same page retries will_show.
            if (object != last_frag) {
                MS_BaseFragment fragment = (MS_BaseFragment) object;
                if (fragment.is_created) {
                    fragment.will_show();
                    if (last_frag != null) last_frag.will_hiden();
                    last_frag = fragment;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Each position keeps one cached fragment, made anew only when the field is null or
            // the fragment is detached.
            if(position == 0) {
                if(search_main_fragment == null || search_main_fragment.isDetached()) {
                    search_main_fragment = new MS_Search_Main_Fragment();
                }
                return search_main_fragment;
            } else if(position == 1) {
                if(search_log_fragment == null || search_log_fragment.isDetached()) {
                    search_log_fragment = new MS_Search_Log_Fragment();
                    search_log_fragment.setSelectLogListener(new MS_Search_Log_Fragment.OnSelectLogListener() {
                        @Override
                        public void select_log(String log) {
                            search_editText.setText(log);
                        }
                    });
                }
                return search_log_fragment;
            } else if(position == 2) {
                if(search_types_fragment == null || search_types_fragment.isDetached()){
                    search_types_fragment = new MS_Search_Types_Fragment();
                }
                return search_types_fragment;
            }
            // Not reached in practice, since getCount limits positions to 0 through 2.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored by the pager after a re-creation never passes through getItem, so
            // the fields and the log listener are set here too.
            Object f = super.instantiateItem(container, position);
            if (position == 0) search_main_fragment = (MS_Search_Main_Fragment) f;
            else if (position == 1) (search_log_fragment = (MS_Search_Log_Fragment) f).setSelectLogListener(log -> search_editText.setText(log));
            else search_types_fragment = (MS_Search_Types_Fragment) f;
            return f;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
