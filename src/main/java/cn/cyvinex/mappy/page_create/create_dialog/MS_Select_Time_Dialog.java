/*
 * A bottom-sheet dialog that sets how a post's creation time is chosen: a live clock, a time
 * picked on a wheel, or the capture time of one of the post's files. The constructor copies each
 * file's createtime and thumbnail path into show_list, newest first. onCreate wires the three type
 * views to select_type and picks the starting mode from blog.created_at. Every choice is written
 * straight into blog.created_at, where null stands for the live mode. In live mode a Timer
 * refreshes the clock text each second; onStop cancels it, and onStart restarts it if live mode is
 * still selected.
 */
package cn.cyvinex.mappy.page_create.create_dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.utils.RoundImageView;
import cn.cyvinex.mappy.utils.ScreenUtil;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MS_Select_Time_Dialog extends BottomSheetDialog {
    private MS_BaseActivity activity;
    private MS_Publish blog;
    private View mid_type, his_type, cur_type, time_layout;
    private ListView listView;
    private TextView cur_text;
    private MidAdapter adapter;
    private List<Map<String, Object>> show_list;
    private Timer _timer;
    /**
     * One pattern formats the live clock, the picked time and the list rows. It is only used on
     * the UI thread, because the timer task posts its formatting through runOnUiThread.
     */
    private SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

    public MS_Select_Time_Dialog(MS_BaseActivity context, MS_Publish blog_) {
        super(context, R.style.ActionSheetDialogStyle);
        activity = context;
        blog = blog_;
        // blog.files is dereferenced without a null check. When it is empty, show_list stays null,
        // and onCreate reads that as "no media" and disables the media mode.
        if (blog.files.size() > 0) {
            show_list = new ArrayList<>();
            // Each createtime is stored boxed and later cast back to Long, so the map values must
            // hold longs.
            for (MS_PublishFile f : (ArrayList<MS_PublishFile>) blog.files) {
                Map<String, Object> map_= new HashMap<>();
                map_.put("createtime", f.createtime);
                map_.put("path", f.getThumb_path());
                show_list.add(map_);
            }
            // newest first
            Collections.sort(show_list, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    // Comparing o2 before o1 reverses the natural order, so createtimes 100 and
                    // 200 sort as 200 then 100.
                    return Long.compare((Long) o2.get("createtime"), (Long) o1.get("createtime"));
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_select_time_dialog);
        cur_text = findViewById(R.id.ms_select_time_cur_text);
        listView = findViewById(R.id.msselect_time_mid_list);
        time_layout = findViewById(R.id.ms_select_time_layout);
        cur_type = findViewById(R.id.ms_select_time_type_cur);
        his_type = findViewById(R.id.ms_select_time_type_his);
        mid_type = findViewById(R.id.ms_select_time_type_mid);
        cur_type.setOnClickListener(view-> select_type(view));
        his_type.setOnClickListener(view-> select_type(view));
        mid_type.setOnClickListener(view-> select_type(view));
        // Picks the starting mode. A null created_at means live mode. A value that exactly equals
        // some file's createtime means media mode. Any other value means historical mode.
        if (blog.created_at == null) {
            select_type(cur_type);
        }else{
            if (is_midia_time() != -1) {
                select_type(mid_type);
            }else {
                select_type(his_type);
            }
        }
        if (show_list == null || show_list.size() == 0) {
            mid_type.setEnabled(false);
            ((TextView)mid_type).setTextColor(0x33333333);
        }else{
            adapter = new MidAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // notifyDataSetChanged re-runs getView, so the check mark moves to the row
                    // whose createtime now equals created_at.
                    blog.created_at = new Date((Long) show_list.get(i).get("createtime"));
                    adapter.notifyDataSetChanged();
                }
            });
        }
        setViewLocation();
    }

    @Override
    public void onStart() {
        super.onStart();
        // _timer is null only after onStop, or before live mode was ever chosen. Re-running
        // select_type for the live view restarts the clock when the dialog is shown again.
        if (_timer == null && cur_type != null && cur_type.isSelected()) {
            select_type(cur_type);
        }
    }

    @Override
    public void onStop() {
        // Cancelling stops the task from posting clock updates while the dialog is stopped.
        // Nulling the field lets onStart detect that a restart is needed.
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        super.onStop();
    }

    /**
     * All three views are cleared first, so after the call only the clicked view is selected.
     */
    private void select_type(View view) {
        cur_type.setSelected(false);
        his_type.setSelected(false);
        mid_type.setSelected(false);
        view.setSelected(true);
        if (view.getId() == R.id.ms_select_time_type_cur) {//实时
            time_layout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // The old timer is cancelled before a new one is made, so choosing live mode again
            // does not stack a second ticking task.
            if (_timer != null) {
                _timer.cancel();
            }
            _timer=new Timer();
            // A delay of 0 fills the clock text at once, and it then repeats every 1000 ms.
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the view update is posted to
                    // the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Date currentTime=new Date(System.currentTimeMillis());
                            cur_text.setText(simpleDateFormat.format(currentTime));
                        }
                    });
                }
            },0,1000);
            // null is the marker for live mode, and onCreate reads it the next time the dialog is
            // built.
            blog.created_at = null;
            // In live mode the clock text must not open the wheel picker, so the listener left by
            // historical mode is removed.
            cur_text.setOnClickListener(null);
        }else if (view.getId() == R.id.ms_select_time_type_his) {//历史时间
            time_layout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // The clock is stopped so that its ticks don't overwrite the historical time shown in
            // the same text view.
            if (_timer != null) {
                _timer.cancel();
                _timer = null;
            }
            // With no time chosen yet, the picker opens at the current time. created_at stays null
            // until the user confirms.
            if (blog.created_at != null) {
                cur_text.setText(simpleDateFormat.format(blog.created_at));
            }else{
                time_wheel_dialog(null);
            }

            cur_text.setOnClickListener(view1 -> {
                time_wheel_dialog(blog.created_at);
            });

        }else if (view.getId() == R.id.ms_select_time_type_mid) {//媒体时间
            listView.setVisibility(View.VISIBLE);
            time_layout.setVisibility(View.GONE);
            // The rows are refreshed because created_at may have changed in another mode, and the
            // check marks depend on it.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }



    /**
     * 滑轮选择日期 WheelDialog
     */
    private void time_wheel_dialog(Date date) {
        if (date == null) {
            date = new Date();
        }
        // The range runs from now minus 20 × 365 days up to now, so future times can't be chosen.
        // The (long) cast comes first, so the product 365·24·60·60·1000·20 = 630,720,000,000 ms is
        // computed in long arithmetic without int overflow.
        TimePickerDialog mDialogAll = new TimePickerDialog.Builder()
                .setCallBack(new OnDateSetListener() {
                    @Override
                    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
                        // Confirming writes the choice into the post and shows it in the clock
                        // text. Cancelling leaves both unchanged.
                        blog.created_at = new Date(millseconds);
                        String text = simpleDateFormat.format(blog.created_at);
                        cur_text.setText(text);
                    }
                })
                .setCancelStringId("取消")
                .setSureStringId("确认")
                .setTitleStringId("")
                .setYearText("年")
                .setMonthText("月")
                .setDayText("日")
                .setHourText("时")
                .setMinuteText("分")
                .setCyclic(false)
                .setMinMillseconds(System.currentTimeMillis() - (long)365 * 24 * 60 * 60 * 1000 * 20)
                .setMaxMillseconds(System.currentTimeMillis())
                .setCurrentMillseconds(date.getTime())
                .setThemeColor(0xFF333333)
                .setType(Type.ALL)
                .setWheelItemTextNormalColor(0xFF888888)
                .setWheelItemTextSelectorColor(0xFFE8E8E8)
                .setWheelItemTextSize(13)
                .build();
        // Showing the picker needs the activity's support fragment manager, which is why the
        // constructor takes an MS_BaseActivity.
        mDialogAll.show(activity.getSupportFragmentManager(), "ALL");
    }

    /**
     * The window is set to full width with x 0. Both y and height are the screen height minus the
     * status bar height: for example, a 2000 px screen with an 80 px status bar gives 1920 for
     * each.
     */
    protected void setViewLocation() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = ScreenUtil.getScreenHeight(activity) - ScreenUtil.getStatusBarHeight(activity);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = lp.y;
        this.onWindowAttributesChanged(lp);
    }


    /**
     * Scans show_list linearly and returns the index of the first entry whose createtime equals
     * created_at to the millisecond, or -1. Callers must ensure that created_at is non-null.
     */
    private int is_midia_time() {
        if (show_list != null && show_list.size() > 0) {
            for (int i = 0; i < show_list.size(); i++) {
                // Casting to Long and comparing with a long unboxes the value, so this is a
                // numeric comparison, not a reference comparison.
                if ((Long) show_list.get(i).get("createtime") == blog.created_at.getTime()) {
                    return i;
                }
            }
        }
        return -1;
    }

    //MARK: mid_item
    class MidAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return show_list.size();
        }

        @Override
        public Object getItem(int i) {
            return show_list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            Map<String, Object> map_ = show_list.get(i);
            // A new row is inflated on every call, and convertView is not reused.
            View view = LayoutInflater.from(activity).inflate(R.layout.ms_select_time_midia_item, null);
            TextView title = view.findViewById(R.id.ms_select_time_item_title);
            ImageView checkBtn = view.findViewById(R.id.ms_select_time_item_check_btn);
            RoundImageView icon = view.findViewById(R.id.ms_select_time_item_icon);
            title.setText(simpleDateFormat.format(new Date((Long) map_.get("createtime"))));
            // Appending "" turns the path into a String, so a null path becomes the text "null".
            Glide.with(activity).load(map_.get("path") + "").into(icon);

            // The null check is needed because live mode sets created_at to null. The check mark
            // goes only on the row whose time equals the chosen one.
            if (blog.created_at != null && (Long) map_.get("createtime") == blog.created_at.getTime()) {
                checkBtn.setSelected(true);
                title.setTextColor(0xFF23A5E6);
            }else {
                checkBtn.setSelected(false);
                title.setTextColor(0xFF555555);
            }
            return view;
        }
    }
}
