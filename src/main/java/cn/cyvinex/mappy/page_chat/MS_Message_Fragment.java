package cn.cyvinex.mappy.page_chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.torrazo.msmi.MSMI;
import cn.torrazo.msmi.MSMI_Session;
import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseFragment;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.root.MainActivity;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 显示消息和消息会话列表的地方
 */

public class MS_Message_Fragment extends MS_BaseFragment {
    private MS_TitleBar titleBar;

    private View sys_btn;
    private View sys_point;
    private TextView sys_text;
    private View like_btn;
    private View like_point;
    private View comment_btn;
    private View comment_point;
    private View focuse_btn;
    private View focuse_point;
    private View circle_btn;
    private View circle_point;
    private TextView circle_text;
    private View sup_btn;
    private View sup_point;

    private SessionAdapter adapter;
    private RecyclerView recyclerView;
    @Override
    protected int setRootView() {
        return R.layout.ms_message_fragment;
    }

    @Override
    protected void initView(View view, Bundle savedInstanceState) {
        titleBar = new MS_TitleBar(this).set_title_text("消息").hiden_left_btn().hiden_right_btn();

        sys_btn = $(this,R.id.ms_msg_sys_btn);
        sys_point = $(R.id.ms_msg_sys_point);
        sys_text = $(R.id.ms_msg_sys_text);

        like_btn = $(this,R.id.ms_msg_like_btn);
        like_point = $(R.id.ms_msg_like_point);

        comment_btn = $(this,R.id.ms_msg_comment_btn);
        comment_point = $(R.id.ms_msg_comment_point);

        focuse_btn = $(this,R.id.ms_msg_focuse_btn);
        focuse_point = $(R.id.ms_msg_focuse_point);

        circle_btn = $(this,R.id.ms_msg_circle_btn);
        circle_point = $(R.id.ms_msg_circle_point);
        circle_text = $(R.id.ms_msg_circle_text);

        sup_btn = $(this,R.id.ms_msg_support_btn);
        sup_point = $(R.id.ms_msg_support_point);

        recyclerView = $(R.id.ms_message_recyclervier);
    }

    @Override
    protected void setData() {
        super.setData();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.VERTICAL,false));

        adapter = new SessionAdapter(R.layout.ms_session_item_layout, MSMI.chat_session_list());

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                MSMI_Session session = (MSMI_Session) baseQuickAdapter.getItem(i);
                startActivityForResult(new Intent(activity,MS_Chat_Activity.class).putExtra("session",session),1998);
            }
        });

        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                MSMI_Session session = (MSMI_Session) baseQuickAdapter.getData().get(i);
                new AlertDialog.Builder(activity).setTitle("确认删除聊天记录?")
                        .setPositiveButton("确定", (dialog, which) ->{
                            MSMI.delete_sessions(session.id);
                            adapter.setNewData(MSMI.chat_session_list());
                        })
                        .setNegativeButton("取消",null).show();
                return true;
            }
        });

        recyclerView.setAdapter(adapter);
        MSMI.setOnSessionChangedListener(new MSMI.OnSessionChangedListener() {
            @Override
            public void session_changed() {
                refersh();
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()){
            case R.id.ms_msg_sys_btn:
                startActivity(new Intent(activity,MS_Message_Notification_Activity.class));
                break;

            case R.id.ms_msg_circle_btn:
                startActivity(new Intent(activity,MS_Message_Circle_Activity.class));
                break;

            case R.id.ms_msg_comment_btn:
                startActivity(new Intent(activity,MS_Message_Universal_Activity.class).putExtra("msg_type","Comment"));
                break;

            case R.id.ms_msg_focuse_btn:
                startActivity(new Intent(activity,MS_Message_Universal_Activity.class).putExtra("msg_type","Followed"));
                break;

            case R.id.ms_msg_like_btn:
                startActivity(new Intent(activity,MS_Message_Universal_Activity.class).putExtra("msg_type","Liked"));
                break;

            case R.id.ms_msg_support_btn:
                startActivity(new Intent(activity,MS_Message_Universal_Activity.class).putExtra("msg_type","Support"));
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        refersh();
    }

    private void refersh(){
        like_point.setVisibility(View.GONE);
        comment_point.setVisibility(View.GONE);
        focuse_point.setVisibility(View.GONE);
        sup_point.setVisibility(View.GONE);
        sys_point.setVisibility(View.GONE);
        circle_point.setVisibility(View.GONE);

        sys_text.setText("还没有新的通知");
        circle_text.setText("还没有新的消息");

        adapter.setNewData(MSMI.chat_session_list());
        adapter.notifyDataSetChanged();
        MainActivity.set_un_read_number(MSMI_Session.all_un_read_count(activity));

        for(MSMI_Session session:MSMI.notification_session_list()){
            if(session.un_read_number<=0) continue;
            switch (session.session_identifier){
                case "Liked":
                    like_point.setVisibility(View.VISIBLE);
                    break;
                case "Comment":
                    comment_point.setVisibility(View.VISIBLE);
                    break;
                case "Followed":
                    focuse_point.setVisibility(View.VISIBLE);
                    break;
                case "Circle":
                    circle_point.setVisibility(View.VISIBLE);
                    circle_text.setText("收到"+session.un_read_number+"条新消息");
                    break;
                case "Support":
                    sup_point.setVisibility(View.VISIBLE);
                    break;
                case "SysNotifi":
                    sys_point.setVisibility(View.VISIBLE);
                    sys_text.setText("收到"+session.un_read_number+"条新消息");
                    break;
            }
        }
    }

    class SessionAdapter extends BaseQuickAdapter<MSMI_Session, BaseViewHolder>{
        public SessionAdapter(int layoutResId) {
            super(layoutResId);
        }

        public SessionAdapter(int layoutResId, List<MSMI_Session> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, MSMI_Session item) {
            RoundedImageView roundedImageView = helper.itemView.findViewById(R.id.ms_msg_item_icon);
            TextView title = helper.itemView.findViewById(R.id.ms_chat_item_name);
            TextView subTitle = helper.itemView.findViewById(R.id.ms_chat_item_content);
            TextView time = helper.itemView.findViewById(R.id.ms_msg_item_subtitle);
            View bukege = helper.itemView.findViewById(R.id.ms_chat_item_bukege);


            Glide.with(activity).load("https://www.app-server.example"+item.session_icon).into(roundedImageView);
            title.setText(item.session_title);
            subTitle.setText(item.content);
            bukege.setVisibility(item.un_read_number>0?View.VISIBLE:View.GONE);


            Date date = new Date(item.send_time*1000L);
            Date now = new Date();
            if(now.getTime()<(date.getTime()+3600000L)){
                time.setText("刚刚");
            }else if(now.getTime()<(date.getTime()+86400000L)){
                time.setText((now.getTime()-date.getTime())/3600000L +"小时前");
            }else if(now.getTime()<(date.getTime()+86400000L*2)){
                time.setText("昨天 "+new SimpleDateFormat("HH:mm").format(date));
            }else {
                time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date));
            }

        }
    }
}
