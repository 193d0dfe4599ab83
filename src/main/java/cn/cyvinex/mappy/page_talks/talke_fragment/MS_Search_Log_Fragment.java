/*
 * Shows recent search terms, newest first, which are stored as the keys of the "map_serach_logs"
 * SharedPreferences file, each with a Long value used for ordering. On each will_show, log_data
 * rebuilds the ListView adapter and deletes every stored entry beyond the eight newest. Tapping a
 * row passes its text to the OnSelectLogListener registered through setSelectLogListener. Tapping
 * a row's image deletes that term and rebuilds the list.
 */
package cn.cyvinex.mappy.page_talks.talke_fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MS_Search_Log_Fragment extends MS_BaseFragment {

    private ListView listView;
    private SharedPreferences preferences;
    /**
     * Null until setSelectLogListener is called; row taps are ignored while it is null.
     */
    private OnSelectLogListener selectLogListener;

    @Override
    protected int setRootView() {
        return R.layout.ms_search_log_fragment;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState) {
        listView = $(R.id.ms_search_log_listview);
        preferences = activity.getSharedPreferences("map_serach_logs" , Context.MODE_PRIVATE);
    }

    @Override
    public void will_show() {
        super.will_show();

        listView.setAdapter(log_data());
    }

    private BaseAdapter log_data() {
        preferences = activity.getSharedPreferences("map_serach_logs" , Context.MODE_PRIVATE);
        // The preferences are fetched again on each build, and every key is treated as one search
        // term, with its value used as the sort key.
        List<Map.Entry<String, Long>> entries = new ArrayList(preferences.getAll().entrySet());

        // 按时间从新到旧排序
        Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
            @Override
            public int compare(Map.Entry<String, Long> stringLongEntry, Map.Entry<String, Long> t1) {
                // Larger values sort first. Example: values 100, 300, 200 come out as 300, 200,
                // 100.
                return stringLongEntry.getValue() < t1.getValue() ? 1 : -1;
            }
        });

        // 只保留最近的 8 条记录，其余删除
        int i = 0;
        List<Map<String , String>> maps = new ArrayList<>();
        Map<String , String> map;
        // The first eight entries become rows; each later entry is removed with its own commit, so
        // the stored log is trimmed to eight whenever the list is built.
        for (Map.Entry<String, Long> entry : entries){
            if (i < 8){
                map = new HashMap<>();
                map.put("name" , entry.getKey());
                maps.add(map);
                i++;
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(entry.getKey());
                editor.commit();
            }
        }

        return new BaseAdapter() {
            @Override
            public int getCount() {
                return maps.size();
            }

            @Override
            public Object getItem(int i) {
                return maps.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup viewGroup) {
                // A recycled row view is reused; its text and both click listeners are set again
                // below for the current position.
                if (convertView == null){
                    convertView = LayoutInflater.from(activity).inflate(R.layout.ms_map_serach_log_item , null);
                }

                TextView title = convertView.findViewById(R.id.ms_map_serach_log_text);
                // str is captured by both listeners, so each row selects or deletes its own term.
                String str = "" + maps.get(i).get("name");
                title.setText(str);
                convertView.setOnClickListener((v)->{
                    if (selectLogListener != null) {
                        selectLogListener.select_log(str);
                    }
                });
                convertView.findViewById(R.id.ms_map_serach_log_img).setOnClickListener((v)->{
                    // Deletes the term from the stored log, then builds a fresh adapter so the
                    // list shows the removal and another entry can move into the top eight.
                    SharedPreferences.Editor editor = MS_Search_Log_Fragment.this.preferences.edit();
                    editor.remove(str);
                    editor.commit();
                    listView.setAdapter(log_data());
                });
                return convertView;
            }
        };
    }

    public void setSelectLogListener(OnSelectLogListener selectLogListener){
        this.selectLogListener = selectLogListener;
    }

    /**
     * Receives the text of the tapped log row.
     */
    public interface OnSelectLogListener{
        void select_log(String log);
    }
}
