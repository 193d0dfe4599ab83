/*
 * Shows the circle notifications stored in the "Circle" session as a pull-to-refresh list backed
 * by a database cursor. initView builds the title bar and list; setData then attaches the cursor
 * adapter and click handlers and does the first refresh, so initView must run first because
 * refresh touches the list, the empty view and the adapter. Each refresh queries the session
 * again, swaps the new cursor into the adapter and shows or hides the empty view. The adapter
 * picks how a row looks from the message's m_opt string, and for join requests sends the approve
 * or reject decision to the server.
 */
package cn.cyvinex.mappy.page_chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torrazo.msmi.MSMI;
import cn.torrazo.msmi.MSMI_Message;
import cn.torrazo.msmi.MSMI_Session;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_circle.activity.MS_Circle_Detail_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.utils.ToastUtil;
import cn.cyvinex.mappy.utils.Utils;
import cn.cyvinex.mappy.utils.XListView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.internal.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passed,Moveout,Joined,Leaved,Refused
 * JoinRequest_yes,JoinRequest_no,JoinRequest
 *
 * 使用cursor实现
 */

public class MS_Message_Circle_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;
    private XListView xListView;
    /**
     * Empty-state view, visible whenever the latest query returned a null cursor or zero rows.
     */
    private View none;

    private Notification_cursor_adapter adapter;
    /**
     * Replaced on every refresh; the adapter's changeCursor closes the cursor it held before.
     */
    private Cursor cursor;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_message_activity_layout);

        titleBar = new MS_TitleBar(this).set_title_text("圈子").hiden_right_btn();
        xListView = $(R.id.ms_title_xlist_view);
        xListView.setPullLoadEnable(true);
        xListView.setPullRefreshEnable(true);
        // Both pull directions simply query again: there is no paging, so load-more reloads the
        // whole list.
        xListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                refresh();
            }
        });

        none= $(R.id.ms_message_none);

    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);
        // The cursor field is still null here, so the adapter starts empty until the refresh at
        // the end of this method fills it.
        adapter = new Notification_cursor_adapter(this, cursor, true);
        xListView.setAdapter(adapter);
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The id argument is the adapter's row id, which a CursorAdapter reads from the
                // cursor's _id column, so it is used as the message id.
                MSMI_Message msmi_message = MSMI.get_message_by_id(l);
                if(msmi_message!=null){
                    // The detail page opens only when the message's information carries a
                    // non-empty m_id; any other click does nothing.
                    if(msmi_message.get_information()!=null&&msmi_message.get_information().m_id!=null&&msmi_message.get_information().m_id.length()>0){
                        MS_Circle_Detail_Activity.show(context,msmi_message.get_information().m_id);
                    }
                }

            }
        });

        xListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A long press deletes the message at once, without confirmation, then reloads so
                // the row disappears.
                MSMI.remove_message_by_id(l);
                refresh();
                return true;
            }
        });
        refresh();
    }


    private void refresh(){
        // The false argument is passed through to messages_in_session as given.
        cursor = MSMI.messages_in_session(new MSMI_Session(this,"Circle"),false);
        none.setVisibility((cursor!=null&&cursor.getCount()>0)?View.GONE:View.VISIBLE);
        // changeCursor closes the previous cursor, unlike swapCursor, so the old one must not be
        // used after this.
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
        // Stops both the refresh and load-more indicators, whichever gesture started the reload.
        loadCompleted();
    }

    @Override
    protected void onDestroy() {
        if(adapter!=null){
            // Swapping in null closes the current cursor before the activity goes away.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    private void loadCompleted() {
        xListView.stopLoadMore();
        xListView.stopRefresh();
        // The refresh time label is the current device time as month-day hour:minute.
        xListView.setRefreshTime((new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)).format(new Date()));
        xListView.refreshDrawableState();
    }

    class Notification_cursor_adapter extends CursorAdapter{

        public  Notification_cursor_adapter(Context context, Cursor c, boolean autoRequery){
            super(context,c,autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.ms_chat_item_layout,null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.ms_msg_item_icon);
            holder.point = view.findViewById(R.id.ms_msg_item_point);
            holder.title = (TextView) view.findViewById(R.id.ms_msg_item_title);
            holder.sub_title = (TextView) view.findViewById(R.id.ms_msg_item_subtitle);
            holder.time = (TextView) view.findViewById(R.id.ms_msg_item_time);
            holder.img = (ImageView) view.findViewById(R.id.ms_msg_item_img);
            holder.label= (TextView) view.findViewById(R.id.ms_msg_item_label);
            holder.btn = (TextView) view.findViewById(R.id.ms_msg_item_btn);
            // The holder is kept in the tag so bindView reuses the looked-up child views when a
            // row is recycled.
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Builds the message from the cursor's current row, which the adapter has already
            // moved to this position.
            MSMI_Message msg = new MSMI_Message(cursor);

            // Rows are recycled, so the image, label, button and subtitle colour are reset first;
            // each case below turns on only what it needs.
            holder.img.setVisibility(View.GONE);
            holder.label.setVisibility(View.GONE);
            holder.btn.setVisibility(View.GONE);
            holder.sub_title.setTextColor(Color.parseColor("#CDCDCD"));

            // For an m_opt value not listed below, neither show_user nor show_circle runs for this
            // row.
            if(msg.get_information()!=null&&msg.get_information().m_opt!=null){
                switch (msg.get_information().m_opt){
                    case "Passed":
                        show_circle(holder,msg);
                        holder.sub_title.setTextColor(Color.parseColor("#78849E"));
                        break;

                    case "Moveout":
                    case "Refused":
                        show_circle(holder,msg);
                        holder.sub_title.setTextColor(Color.parseColor("#D55400"));
                        break;

                    // Joined and Leaved rows show the sender and keep the default grey subtitle.
                    case "Joined":
                    case "Leaved":
                        show_user(holder,msg);
                        break;

                    case "JoinRequest_yes":
                        show_user(holder,msg);
                        holder.label.setVisibility(View.VISIBLE);
                        holder.label.setText("已同意");
                        break;

                    case "JoinRequest_no":
                        show_user(holder,msg);
                        holder.label.setVisibility(View.VISIBLE);
                        holder.label.setText("已拒绝");
                        break;

                    // A pending request gets an action button; the chosen answer is sent by
                    // judgment_request.
                    case "JoinRequest":
                        show_user(holder,msg);
                        holder.btn.setVisibility(View.VISIBLE);
                        holder.btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AlertDialog.Builder(context)
                                        .setTitle("是否同意"+msg.sender.name+"的请求？")
                                        .setPositiveButton("通过", (dialog, which) ->judgment_request(msg,true))
                                        .setNegativeButton("拒绝", (dialog, which) ->judgment_request(msg,false))
                                        .setNeutralButton("取消", null).show();

                                // This refresh runs as soon as the dialog appears, not after a
                                // choice; the choice triggers its own refresh from
                                // judgment_request.
                                refresh();
                            }
                        });
                        holder.sub_title.setTextColor(Color.parseColor("#78849E"));
                        break;
                }
            }

            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            TimeZone timeZone= Util.UTC;
            simpleDateFormat.setTimeZone(timeZone);

            // send_time is in seconds, so it is multiplied by 1000 to get milliseconds.
            Date time = new Date(msg.send_time*1000L);
            Date now = new Date();

            String timeStr = "";
            // Example: sent 90 minutes ago gives 5400000 ms, past the one-hour mark but under a
            // day, so integer division 5400000/3600000 yields "1小时前"; 30 hours ago yields "昨天"
            // with the time, based on elapsed hours rather than the calendar day.
            if(now.getTime()<(time.getTime()+3600000L)){
                timeStr ="刚刚";
            }else if(now.getTime()<(time.getTime()+86400000L)){
                timeStr = (now.getTime()-time.getTime())/3600000L +"小时前";
            }else if(now.getTime()<(time.getTime()+86400000L*2)){
                timeStr = "昨天 "+new SimpleDateFormat("HH:mm").format(time);
            }else {
                timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
            }
            holder.time.setText(timeStr);
        }


        private void show_user(ViewHolder holder,MSMI_Message message){
            // The sender's avatar path is appended to the server base address.
            Glide.with(context).load("https://www.app-server.example"+message.sender.avatar).into(holder.icon);
            holder.icon.setOnClickListener(v -> {
                String identifier = message.sender.identifier;
                // Tapping the avatar opens the current user's own info page when the sender is
                // that user, otherwise the other person's page, passing the identifier as the "id"
                // extra.
                Class layout = identifier.equals(MS_User.currend_user.identifier)?MS_UserInfo_Activity.class:MS_Person_Activity.class;
                context.startActivity(new Intent(context,layout).putExtra("id",identifier));
            });
            holder.title.setText(message.sender.name);
            holder.sub_title.setText(message.content);
        }

        private void show_circle(ViewHolder holder,MSMI_Message message){
            // Circle rows show the circle's image and name instead of the sender.
            Glide.with(context).load("https://www.app-server.example"+message.get_information().m_img).into(holder.icon);
            holder.title.setText(message.get_information().m_name);
            holder.sub_title.setText(message.content);
        }

        /**
         *
         * 判断一条圈子请求
         */
        private void judgment_request(MSMI_Message msg,boolean judg){
            // Sends the token, the circle id from the message information, the requesting user's
            // identifier and the decision.
            MS_Server.ser.put_circle_judgment(MS_User.mstoken() ,msg.get_information().m_id, msg.sender.identifier,judg).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(Utils.success(response)){
                        // On success the decision is recorded locally through judgment, keyed by
                        // this message's id.
                        msg.get_information().judgment(context,judg,msg.id);
                    }else{
                        ToastUtil.showLong(context,"请求处理失败");
                    }

                    // Reloads after any server response, success or not; onFailure only shows a
                    // toast and does not reload.
                    refresh();
                }
                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    ToastUtil.showLong(context,"请求失败");
                }
            });
        }

        class ViewHolder{
            ImageView icon;
            View point;
            TextView title;
            TextView sub_title;
            TextView time;
            ImageView img;
            TextView btn;
            TextView label;
        }
    }

}
