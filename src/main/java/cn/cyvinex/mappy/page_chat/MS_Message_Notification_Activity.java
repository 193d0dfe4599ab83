/*
 * Shows the system notification messages stored under the "SysNotifi" session as a pull-to-refresh
 * list, one row per message with the sender's avatar, name, content and a relative send time.
 * initView builds the title bar, list and empty-state view, and setData then attaches an initially
 * empty cursor adapter before the first refresh, because refresh writes to both the adapter and
 * the empty view. Every pull gesture and every long-press deletion runs refresh, which re-queries
 * the whole session, swaps the adapter's cursor and resets the list's loading indicators.
 */
package cn.cyvinex.mappy.page_chat;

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
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.utils.XListView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.internal.Util;

public class MS_Message_Notification_Activity extends MS_BaseActivity {

    private MS_TitleBar titleBar;

    private XListView xListView;
    private Notification_cursor_adapter adapter;
    /**
     * Latest query result; once handed to the adapter through changeCursor, the adapter owns it
     * and closes it on the next swap.
     */
    private Cursor cursor;
    private View none;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_message_activity_layout);
        titleBar = new MS_TitleBar(this)
                .set_title_text("通知")
                .hiden_right_btn();

        xListView = $(R.id.ms_title_xlist_view);
        xListView.setPullLoadEnable(true);
        xListView.setPullRefreshEnable(true);
        // Pull-down and pull-up both re-run the same full query, since the session is read whole
        // rather than page by page.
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


        none = $(R.id.ms_message_none);
    }
    @Override
    protected void setData(Bundle savedInstanceState){
        super.setData(savedInstanceState);

        // The cursor field is still null here, so the adapter starts empty and the refresh at the
        // end of this method supplies the first data.
        adapter = new Notification_cursor_adapter(this,cursor,true);
        xListView.setAdapter(adapter);

        xListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // l is the item id, which CursorAdapter reads from the row's _id column, so the
                // message is deleted by its stored id rather than by list position; refresh then
                // re-queries so the row disappears.
                MSMI.remove_message_by_id(l);
                refresh();
                return true;
            }
        });

        refresh();
    }
    private void refresh(){
        MSMI_Session session = new MSMI_Session(this,"SysNotifi");
        cursor = MSMI.messages_in_session(session,false);
        // The empty-state view shows when the query returns null or zero rows and hides otherwise.
        none.setVisibility(cursor != null && cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
        loadCompleted();
    }
    private void loadCompleted(){
        // Both indicators are stopped because refresh serves both gestures and the caller does not
        // say which one started it.
        xListView.stopLoadMore();
        xListView.stopRefresh();
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm",Locale.CHINA);
        xListView.setRefreshTime(df.format(new Date()));
        xListView.refreshDrawableState();
    }
    @Override
    protected void onDestroy() {
        // changeCursor closes the last queried cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    class Notification_cursor_adapter extends CursorAdapter{
        @SuppressWarnings("deprecation")
        public Notification_cursor_adapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ms_chat_item_layout,null);
            // The holder caches the row's child views so bindView can reach them through the tag
            // without searching the layout again.
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)itemView.findViewById(R.id.ms_msg_item_icon);
            holder.point = itemView.findViewById(R.id.ms_msg_item_point);
            holder.title = (TextView)itemView.findViewById(R.id.ms_msg_item_title);
            holder.sub_title = (TextView)itemView.findViewById(R.id.ms_msg_item_subtitle);
            holder.time = (TextView)itemView.findViewById(R.id.ms_msg_item_time);
            holder.img = (ImageView)itemView.findViewById(R.id.ms_msg_item_img);
            holder.label = (TextView)itemView.findViewById(R.id.ms_msg_item_label);
            holder.btn = (TextView)itemView.findViewById(R.id.ms_msg_item_btn);
            itemView.setTag(holder);
            return itemView;
        }
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            MSMI_Message message = new MSMI_Message(cursor);
            // Rows are recycled, so these views are reset on every bind; notification rows never
            // show the image, label or button.
            holder.img.setVisibility(View.GONE);
            holder.label.setVisibility(View.GONE);
            holder.btn.setVisibility(View.GONE);
            holder.sub_title.setTextColor(Color.parseColor("#cdcdcd"));

            Glide.with(context).load("https://www.media-host.example" + message.sender.avatar).into(holder.icon);
            holder.icon.setOnClickListener(view1 -> {
                String identifier = message.sender.identifier;
                // Tapping the avatar opens the viewer's own profile page when the sender is the
                // current user and the other-person page otherwise.
                Class cl = identifier.equals(MS_User.currend_user.identifier) ? MS_UserInfo_Activity.class : MS_Person_Activity.class;
                context.startActivity(new Intent(context, cl).putExtra("id",identifier));
            });

            holder.title.setText(message.sender.name);
            holder.sub_title.setText(message.content);

            //时间
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(Util.UTC);
            // send_time is in seconds and Date expects milliseconds, hence the factor of 1000.
            Date msg_date = new Date(message.send_time * (long)1000);
            Date dat = new Date();
            // Buckets by elapsed time: under one hour shows "just now" text, under 24 hours whole
            // hours (5.5 hours gives 5), under 48 hours "yesterday" plus the time, else the full
            // date; a send time in the future also lands in the first bucket.
            String msg_str = "";
            //一小时内显示 刚刚
            if (dat.getTime() < msg_date.getTime() + 60 * 60 * 1000) msg_str = "刚刚";
            else if (dat.getTime() < msg_date.getTime() + 60 * 60 * 1000 * 24) msg_str = ((dat.getTime() - msg_date.getTime() ) / (60 * 60 * 1000)) + "小时前";
            else if (dat.getTime() < msg_date.getTime() + 60 * 60 * 1000 * 48) msg_str = "昨天 " + new SimpleDateFormat("HH:mm").format(msg_date);
            else msg_str = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(msg_date);
            holder.time.setText(msg_str);
        }
        class ViewHolder{
            ImageView icon;
            View point;
            TextView title;
            TextView sub_title;
            TextView time;
            ImageView img;
            TextView label;
            TextView btn;
        }
    }
}
