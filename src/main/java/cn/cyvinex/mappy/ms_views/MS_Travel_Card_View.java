/*
 * Card view that inflates its own layout into itself and fills it from a publish record: cover
 * image, title, a date and a post count.
 */
package cn.cyvinex.mappy.ms_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Application;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.utils.RoundImageView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;

public class MS_Travel_Card_View extends RelativeLayout {

    View view;
    RoundImageView image;
    TextView title_textView;
    TextView time_textView;
    TextView blog_num;
    private Context context;

    public MS_Travel_Card_View(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public MS_Travel_Card_View(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init(){
        // Passing this as the parent attaches the layout directly, so view is the card itself.
        view = LayoutInflater.from(getContext()).inflate(R.layout.ms_travel_card, this);

        image = view.findViewById(R.id.ms_travel_card_image);
        title_textView = view.findViewById(R.id.ms_travel_card_title);
        time_textView = view.findViewById(R.id.ms_travel_card_time);
        blog_num = view.findViewById(R.id.ms_travel_card_blog_num);
    }

    public void set_data(MS_Publish data){
        // Loads the first file path appended to a fixed host, so files must hold at least one
        // entry.
        Glide.with(MS_Application.getContext()).load("https://www.photo-host.example"+data.files.get(0)).into(image);
        title_textView.setText(data.title);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Shows the record's creation day, which is replaced just below by the first blog's date
        // when any blogs exist.
        time_textView.setText(simpleDateFormat.format(data.created_at));
        if(data.blogs!=null && data.blogs.size()>0){
            time_textView.setText(simpleDateFormat.format(data.blogs.get(0).created_at));
        }
        // A zero or negative count shows nothing; a count of 3 shows "3".
        blog_num.setText(data.blogs_num>0?""+data.blogs_num:"");

    }
}
