/*
 * Lists the messages of one category chosen by the "msg_type" intent extra (likes, comments,
 * follows or support), with the same pull-to-refresh, long-press delete and relative-time rows as
 * the notification list, plus an optional preview image per row. initView reads the type, which
 * both titles the page and names the session queried, then builds the list. setData attaches an
 * empty cursor adapter, wires tap and long-press handlers and runs the first refresh. A tap looks
 * the message up by row id and opens the linked blog or travel detail page, or the sender's
 * profile when no item is linked.
 */
package cn.cyvinex.mappy.page_chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Blog_Detail_Activity;
import cn.cyvinex.mappy.page_talks.talke_activity.MS_Travel_Detail_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;
import cn.cyvinex.mappy.utils.XListView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.internal.Util;

public class MS_Message_Universal_Activity extends MS_BaseActivity {

    public static final int MSG_LIST_FLAG = 1997;

    /**
     * Set once in initView; refresh uses it as the session name, so it must be read before any
     * refresh runs.
     */
    private String msg_type;
    private MS_TitleBar titleBar;

    private XListView xListView;
    private Notification_cursor_adapter adapter;
    private Cursor cursor;
    private View none;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_message_activity_layout);

        msg_type = getIntent().getStringExtra("msg_type");
        String title = "";
        // A type outside these four cases leaves the title as an empty string while still querying
        // a session of that name.
        switch (msg_type) {
            case "Liked":
                title = "点赞";
                break;
            case "Comment":
                title = "评论";
                break;
            case "Followed":
                title = "关注";
                break;
            case "Support":
                title = "支持";
                break;
        }

        titleBar = new MS_TitleBar(this)
                .set_title_text(title)
                .hiden_right_btn();

        xListView = $(R.id.ms_title_xlist_view);
        xListView.setPullLoadEnable(true);
        xListView.setPullRefreshEnable(true);
        // Both gestures re-run the full query; nothing here pages the results.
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
        // cursor is still null, so the list starts empty until the refresh at the end of this
        // method.
        adapter = new Notification_cursor_adapter(this,cursor,true);
        xListView.setAdapter(adapter);
        xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row id (the cursor's _id value) is used rather than the position, and a
                // message no longer found is ignored.
                MSMI_Message msmi_message = MSMI.get_message_by_id(l);
                if (msmi_message == null) return;
                Intent intent = null;
                // Only a message whose attached information carries an m_id is routed by its
                // m_tag; any other message falls back to the sender's profile.
                if (msmi_message != null && msmi_message.get_information() != null && msmi_message.get_information().m_id != null) {
                    // Tags other than "Blog" and "Travel" leave intent null, so the tap starts
                    // nothing.
                    switch (msmi_message.get_information().m_tag) {
                        case "Blog":
                            intent = new Intent(context, MS_Blog_Detail_Activity.class).putExtra("identifier", msmi_message.get_information().m_id);
                            break;
                        case "Travel":
                            intent = new Intent(context, MS_Travel_Detail_Activity.class).putExtra("identifier", msmi_message.get_information().m_id);
                            break;
                    }
                }else{
                    // This fallback always opens the other-person page, even for the current
                    // user's own messages, unlike the avatar tap in bindView.
                    intent = new Intent(context, MS_Person_Activity.class).putExtra("id", msmi_message.sender.identifier);
                }
                if (intent != null) context.startActivity(intent);
            }
        });
        xListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Deletes by stored id, then re-queries so the list and the empty-state view
                // reflect the removal.
                MSMI.remove_message_by_id(l);
                refresh();
                return true;
            }
        });

        refresh();
    }
    private void refresh(){
        MSMI_Session session = new MSMI_Session(this,msg_type);
        cursor = MSMI.messages_in_session(session,false);
        // The empty-state view is visible for a null or empty result.
        none.setVisibility(cursor != null && cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
        // changeCursor installs the new result and closes the previous cursor.
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
        loadCompleted();
    }
    private void loadCompleted(){
        // Both indicators are cleared because the same refresh serves either gesture; the stamp
        // shows the local time of this refresh.
        xListView.stopLoadMore();
        xListView.stopRefresh();
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        xListView.setRefreshTime(df.format(new Date()));
        xListView.refreshDrawableState();
    }
    @Override
    protected void onDestroy() {
        // changeCursor closes the last queried cursor.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    class Notification_cursor_adapter extends CursorAdapter {
        @SuppressWarnings("deprecation")
        public Notification_cursor_adapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.ms_chat_item_layout,null);
            // The holder keeps the looked-up child views on the row's tag for reuse when the row
            // is recycled.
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

            // The avatar value is a path appended to the media host to form the full image URL.
            Glide.with(context).load("https://www.media-host.example" + message.sender.avatar).into(holder.icon);
            holder.icon.setOnClickListener(view1 -> {
                String identifier = message.sender.identifier;
                // The avatar opens the viewer's own profile page for the current user's messages
                // and the other-person page for everyone else.
                Class cl = identifier.equals(MS_User.currend_user.identifier) ? MS_UserInfo_Activity.class : MS_Person_Activity.class;
                context.startActivity(new Intent(context, cl).putExtra("id",identifier));
            });

            holder.title.setText(message.sender.name);
            holder.sub_title.setText(message.content);

            //时间
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(Util.UTC);
            // send_time is stored in seconds, so it is scaled to milliseconds for Date.
            Date msg_date = new Date(message.send_time * (long)1000);
            Date dat = new Date();
            // For example, a message sent 30 hours ago fails the 1-hour and 24-hour tests but
            // passes the 48-hour one, so it shows "yesterday" with its HH:mm time; 26 hours would
            // do the same, and 3 hours shows "3" plus the hours-ago suffix.
            String msg_str = "";
            //一小时内显示 刚刚
            if (dat.getTime() < msg_date.getTime() + 60 * 60 * 1000) msg_str = "刚刚";
            else if (dat.getTime() < msg_date.getTime() + 60 * 60 * 1000 * 24) msg_str = ((dat.getTime() - msg_date.getTime() ) / (60 * 60 * 1000)) + "小时前";
            else if (dat.getTime() < msg_date.getTime() + 60 * 60 * 1000 * 48) msg_str = "昨天 " + new SimpleDateFormat("HH:mm").format(msg_date);
            else msg_str = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(msg_date);
            holder.time.setText(msg_str);

            // The preview image shows only when the attached information has a non-empty image
            // path.
            if (message.get_information() != null && message.get_information().m_img != null && message.get_information().m_img.length() > 0){
                holder.img.setVisibility(View.VISIBLE);
                Glide.with(context).load("https://www.media-host.example" + message.get_information().m_img).into(holder.img);
            }else{
                // Hidden explicitly because a recycled row may still show the previous message's
                // image.
                holder.img.setVisibility(View.GONE);
            }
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
