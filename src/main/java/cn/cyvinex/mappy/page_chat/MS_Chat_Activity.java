/*
 * Shows one chat session as a scrolling list of messages backed by an MSMI cursor, with a text box
 * that sends plain text messages. initView reads the session from the launching Intent and
 * registers a single MSMI message-changed callback that swaps in a fresh cursor when this session
 * changes. It then wires MsgAdapter to the ListView; onDestroy unregisters the callback and
 * releases the cursor. MsgAdapter binds each row through an MSG_Holder cached in the view tag,
 * which places the bubble by sender, renders text, image or video previews and formats a relative
 * send time. A global layout listener pads the content view by the keyboard's height so the input
 * row stays visible.
 */
package cn.cyvinex.mappy.page_chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torrazo.msmi.MSMI;
import cn.torrazo.msmi.MSMI_Message;
import cn.torrazo.msmi.MSMI_Session;
import cn.torrazo.msmi.MSMI_User;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.models.MS_PublishFile;
import cn.cyvinex.mappy.ms_views.MS_Browser;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_create.create_dialog.MS_Photo_Selector_Dialog;
import cn.cyvinex.mappy.page_user.activity.MS_Person_Activity;
import cn.cyvinex.mappy.page_user.activity.MS_UserInfo_Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MS_Chat_Activity extends MS_BaseActivity {
    
    public static final int CHAT_FLAG = 1998;
    
    private ListView listView;
    private MS_TitleBar titleBar;
    
    private MsgAdapter adapter;
    
    private EditText editText;
    private TextView send_btn;
    
    private MSMI_Session session;
    
    private MS_Photo_Selector_Dialog select_dialog;
    
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_chat_activity);
        listView = findViewById(R.id.ms_chat_listview);
        editText = findViewById(R.id.ms_chat_edit_text);
        send_btn = findViewById(R.id.ms_chat_send_btn);
        
        // The launching Intent must carry the session under "session". Its title and identifier
        // are read at once below, and the same object is passed to every MSMI query and send.
        session = getIntent().getParcelableExtra("session");
        
        titleBar = new MS_TitleBar(this)
                .set_title_text(session.session_title) //设置一个title
                .set_commit_btn_img(R.mipmap.nav_icon_more_def_x)
                .set_commit_ntn_lisener(v -> {
                    // The settings sheet is built fresh on each tap and bound to this activity.
                    MS_Chat_Setting_Dailog dialog = new MS_Chat_Setting_Dailog(MS_Chat_Activity.this);
                    dialog.show();
                })
                .hiden_right_btn();
        //初始化头部View
        
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
            }
            
            @Override
            public void onTextChanged(CharSequence content, int start, int before, int count) {
            
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // The send button shows only while the box holds text, so an empty draft has no
                // button to press.
                send_btn.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        
        // MSMI keeps this one callback for every session, so the identifier check ignores changes
        // to other conversations. A match re-runs messages_in_session and hands the new cursor to
        // changeCursor, which also closes the old one.
        MSMI.setOnMessageChangedListener(new MSMI.OnMessageChangedListener() {
            @Override
            public void message_changed(String session_identifier) {
                if (session_identifier.equals(session.session_identifier)) {
                    MS_Chat_Activity.this.adapter.changeCursor(MSMI.messages_in_session(session, true));
                    MS_Chat_Activity.this.adapter.notifyDataSetChanged();
                }
            }
        });
        
        // The initial cursor comes from the same query the change callback repeats; the third
        // argument turns on the adapter's auto-requery flag.
        adapter = new MsgAdapter(this, MSMI.messages_in_session(session, true), true);
        listView.setAdapter(adapter);
        // Returning true consumes every long press on a row, so nothing further handles it.
        listView.setOnItemLongClickListener((parent, view, position, id) -> true);
        
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editText.getText().length() > 0) {
                    MS_Chat_Activity.this.send_action(session, editText.getText().toString(), null);
                    // Clearing the box fires afterTextChanged with length 0, which hides the send
                    // button again.
                    editText.setText(null);
                }
            }
        });
        
        // Jumps to the last row so the newest message is in view when the screen opens.
        listView.setSelection(adapter.getCount() - 1);
        
        final View activityRootView = getWindow().getDecorView();
        final View contentView = findViewById(android.R.id.content);
        ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = getGlobalLayoutListener(activityRootView, contentView);
        // Attached to the decor view's tree, the listener runs after each layout pass of the
        // window, including when the keyboard opens or closes.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the shared callback stops MSMI from calling into this finished activity and its
        // adapter.
        MSMI.setOnMessageChangedListener(null);
        // Closes the message cursor held by the adapter.
        adapter.changeCursor(null);
    }
    
    private void send_action(MSMI_Session session, String text, MS_PublishFile publishFile) {
        // Sends the text with content type "text". The adapter is not touched here; the list
        // refreshes through the message-changed callback.
        MSMI.send_message_sts(session, text, null, null, "text", null);
    }
    
    /**
     * Builds the keyboard listener over the decor view and the content view. It changes only the
     * content view's bottom padding, and only when the value differs, so an unchanged layout does
     * not trigger another setPadding.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getGlobalLayoutListener(View activityRootView, View contentView) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                DisplayMetrics dm = activityRootView.getContext().getResources().getDisplayMetrics();
                WindowManager wm = MS_Chat_Activity.this.getWindowManager();
                // getRealMetrics writes the full physical display size, including system bars,
                // into dm.
                wm.getDefaultDisplay().getRealMetrics(dm);
                // 可见区域底部与屏幕高度之差即软键盘占用的高度
                int heightDiff = activityRootView.getContext().getResources().getDisplayMetrics().heightPixels - r.bottom;
                // With a display height of 2340 and the visible frame ending at 1500 while the
                // keyboard is up, heightDiff is 840, so the content gets 840 pixels of bottom
                // padding. When the frame reaches the display bottom the difference is 0 and the
                // padding is reset.
                if (heightDiff != 0) {
                    if (contentView.getPaddingBottom() != heightDiff) {
                        contentView.setPadding(0, 0, 0, heightDiff);
                    }
                } else {
                    if (contentView.getPaddingBottom() != 0) {
                        contentView.setPadding(0, 0, 0, 0);
                    }
                }
            }
        };
    }
    
    /**
     * Cursor-backed adapter: rows are created in newView and refilled in bindView each time a
     * recycled row is shown.
     */
    class MsgAdapter extends CursorAdapter {
        
        public MsgAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(context).inflate(R.layout.ms_message_item_layout, null);
            // The holder is made once per row view and kept in its tag, so bindView reaches the
            // child views without repeating the lookups.
            MSG_Holder holder = new MSG_Holder(view);
            view.setTag(holder);
            return view;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The message is read from the cursor's current row before anything below moves the
            // cursor.
            final MSMI_Message message = new MSMI_Message(cursor);
            MSG_Holder holder = (MSG_Holder) view.getTag();
            holder.set_user(message); //判断是自己还是别人的对话
            
            long after_time = 0;
            // The rest of bindView uses only the message object, so moving the cursor to the last
            // row here does not change what this row shows.
            if (cursor.moveToLast()) {
                after_time = new MSMI_Message(cursor).send_time;
            }
            
            // Content type is matched by prefix. "text" fills the bubble, while "image" and
            // "video" share the media path. Any other type sets no content views in this method.
            if (message.content_type.startsWith("text")) {
                holder.setText(message.content);
            } else if (message.content_type.startsWith("image") || message.content_type.startsWith("video")) {
                holder.setImage(context, message);
                holder.img_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A file path starting with "/msmi_file/" is passed through MSMI.root_
                        // before it opens in MS_Browser; any other value is used as is.
                        String url = message.content_file.startsWith("/msmi_file/") ? MSMI.root_(message.content_file) : message.content_file;
                        new MS_Browser(context, v, url);
                    }
                });
            }
        }
        
        /**
         * Holds a row's child views. Its setters both show and hide views because a recycled row
         * may last have shown another sender or content type.
         */
        class MSG_Holder {
            public ImageView other_avatar;
            public ImageView self_avatar;
            public TextView text_content;
            public ImageView img_content;
            public TextView user_name;
            public TextView msg_time;
            
            public RelativeLayout video_preview;
            public ImageView play_btn;
            public TextView duration;
            
            public long after_time;
            
            public MSG_Holder(View view) {
                other_avatar = view.findViewById(R.id.other);
                self_avatar = view.findViewById(R.id.self);
                text_content = view.findViewById(R.id.chat_content);
                img_content = view.findViewById(R.id.image_content);
                user_name = view.findViewById(R.id.user_name);
                video_preview = view.findViewById(R.id.video_preview);
                play_btn = view.findViewById(R.id.chat_play_btn);
                duration = view.findViewById(R.id.msg_duration);
                
                msg_time = view.findViewById(R.id.ms_chat_time_label);
                
                // Removing the key listener keeps the message text from taking keyboard input.
                text_content.setKeyListener(null);
            }
            
            public void set_user(MSMI_Message message) {
                MSMI_User user = message.sender;
                RelativeLayout.LayoutParams params_txt = (RelativeLayout.LayoutParams) text_content.getLayoutParams();
                RelativeLayout.LayoutParams params_img = (RelativeLayout.LayoutParams) video_preview.getLayoutParams();
                // The sender is matched to MSMI_User.current_user by identifier. Own messages
                // align right with the self bubble and an empty name, while others align left with
                // the sender's name. Both branches add or remove the rule because a recycled row
                // keeps the layout params from its last binding.
                if (user.identifier.equals(MSMI_User.current_user.identifier)) {
                    other_avatar.setVisibility(View.INVISIBLE);
                    self_avatar.setVisibility(View.VISIBLE);
                    text_content.setBackgroundResource(R.drawable.ms_chat_content_back_self);
                    params_txt.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params_img.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    
                    // The avatar path is appended to a fixed host prefix and cached on disk with
                    // DiskCacheStrategy.ALL.
                    Glide.with(context).load("https://www.chatapp.example" + user.avatar)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()).into(self_avatar);
                    user_name.setText("");
                    
                    // Tapping one's own avatar opens MS_UserInfo_Activity, and another user's
                    // avatar opens MS_Person_Activity. Both pass the sender identifier as "id".
                    self_avatar.setOnClickListener(v -> MS_Chat_Activity.this.context.startActivity(new Intent(MS_Chat_Activity.this.context, MS_UserInfo_Activity.class).putExtra("id", user.identifier)));
                } else {
                    other_avatar.setVisibility(View.VISIBLE);
                    self_avatar.setVisibility(View.INVISIBLE);
                    text_content.setBackgroundResource(R.drawable.ms_chat_content_back_other);
                    params_txt.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params_img.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    
                    Glide.with(context).load("https://www.chatapp.example" + user.avatar)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .centerCrop()).into(other_avatar);
                    user_name.setText(user.name);
                    
                    other_avatar.setOnClickListener(v -> MS_Chat_Activity.this.context.startActivity(new Intent(MS_Chat_Activity.this.context, MS_Person_Activity.class).putExtra("id", user.identifier)));
                }
                
                // send_time is scaled by 1000 into the millisecond value that format and Date
                // expect.
                msg_time.setText(format(message.send_time * 1000L));
            }
            
            /**
             * Turns a millisecond time into a label relative to now, comparing calendar fields
             * from coarse to fine. A different year gives the full date, and more than three days
             * back gives month and day. One, two or three days give yesterday, the day before, or
             * "3天前"; within the same day, hours and then minutes are compared.
             */
            private String format(long time) {
                Date date = new Date(time);
                // The one Calendar is reused, so every "now" field is read before setTime
                // overwrites it with the message time.
                Calendar current_time = Calendar.getInstance();
                
                int now_year = current_time.get(Calendar.YEAR);
                int now_day = current_time.get(Calendar.DAY_OF_YEAR);
                int now_hour = current_time.get(Calendar.HOUR_OF_DAY);
                int now_min = current_time.get(Calendar.MINUTE);
                int now_sec = current_time.get(Calendar.SECOND);
                
                current_time.setTime(date);
                if (now_year != current_time.get(Calendar.YEAR)) {
                    return new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(date);
                }
                
                // The offset compares DAY_OF_YEAR values. With today at day 100, a message from
                // day 97 gives 3 and "3天前", while day 96 gives 4 and the month-day format. A zero
                // or negative offset falls through to the hour check.
                int day_offset = now_day - current_time.get(Calendar.DAY_OF_YEAR);
                if (day_offset > 3) {
                    return new SimpleDateFormat("MM月dd日", Locale.getDefault()).format(date);
                } else if (day_offset > 0) {
                    if (day_offset == 1) {
                        return "昨天";
                    } else if (day_offset == 2) {
                        return "前天";
                    }
                    return day_offset + "天前";
                }
                
                int hour = current_time.get(Calendar.HOUR_OF_DAY);
                int h_off = now_hour - hour;
                if (h_off > 0) {
                    int min = current_time.get(Calendar.MINUTE);
                    // Borrows across the hour. At 14:05 a message from 13:50 has h_off 1, and
                    // since 5 < 50 it returns 60 - 50 + 5 = 15 minutes ago. At 15:05 the same
                    // message has h_off 2 and returns 1 hour ago.
                    if (now_min < min) {
                        if (h_off == 1) {
                            return (60 - min + now_min) + "分钟前";
                        }
                        return (h_off - 1) + "小时前";
                    } else {
                        return h_off + "小时前";
                    }
                }
                
                int min = current_time.get(Calendar.MINUTE);
                int m_off = now_min - min;
                if (m_off > 0) {
                    int sec = current_time.get(Calendar.SECOND);
                    // The same borrow applies to seconds. At 10:05:10 a message from 10:03:40 has
                    // m_off 2, and since 10 < 40 it returns 1 minute ago; with m_off 1 the result
                    // is "刚刚".
                    if (now_sec < sec) {
                        if (m_off == 1) {
                            return "刚刚";
                        }
                        return (m_off - 1) + "分钟前";
                    } else {
                        return m_off + "分钟前";
                    }
                }
                
                // A message in the same minute, or any minute offset at or below zero, ends here
                // as "刚刚".
                return "刚刚";
            }
            
            public void setText(String txt) {
                // Text rows hide the image, play button and duration left over from a previous
                // binding.
                text_content.setVisibility(View.VISIBLE);
                img_content.setVisibility(View.GONE);
                
                play_btn.setVisibility(View.GONE);
                duration.setVisibility(View.GONE);
                
                text_content.setText(txt);
            }
            
            public void setImage(Context context, MSMI_Message message) {
                text_content.setVisibility(View.GONE);
                img_content.setVisibility(View.VISIBLE);
                
                if (message.content_type.startsWith("video")) {
                    play_btn.setVisibility(View.VISIBLE);
                    duration.setVisibility(View.VISIBLE);
                    
                    long time = message.get_information().duration;
                    // The duration in seconds becomes m:ss, so 125 gives "2:05".
                    String minutes_seconds = String.format("%d:%02d", time / 60, time % 60);
                    duration.setText(minutes_seconds);
                } else {
                    play_btn.setVisibility(View.GONE);
                    duration.setVisibility(View.GONE);
                }
                
                // Without a preview img_content is cleared and nothing is loaded into it.
                if (message.content_preview == null) {
                    // Clearing the Glide request keeps a pending load from an earlier binding from
                    // landing in this recycled view.
                    Glide.with(context).clear(img_content);
                    img_content.setImageDrawable(null);
                    return;
                }
                
                // A preview containing "/thumbnail" loads as given with a placeholder; any other
                // preview goes through MSMI.root_ with full disk caching.
                if (message.content_preview.contains("/thumbnail")) {
                    Glide.with(context).load(message.content_preview).apply(new RequestOptions().placeholder(R.mipmap.momebts_image_placeholder_def)).into(img_content);
                } else {
                    Glide.with(context).load(MSMI.root_(message.content_preview)).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)).into(img_content);
                }
            }
        }
    }
}
