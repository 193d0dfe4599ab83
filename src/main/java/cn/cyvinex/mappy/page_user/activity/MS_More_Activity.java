/*
 * Lets the user view and change the sex and birthday saved at registration. setData fills both
 * labels from intent extras and keeps the sex flag in a field. A click on the sex row posts the
 * opposite value to the server, and a click on the birthday row opens a date picker whose
 * onDateSet callback posts the chosen date. Both labels change only after Utils.success accepts
 * the server response.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;
import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 点击【更多】后所出现的页面
 * 修改注册时信息
 */
public class MS_More_Activity extends MS_BaseActivity implements OnDateSetListener {

    /**
     * True is shown as "女" and false as "男". setData overwrites it from the "user_sex" extra,
     * which also falls back to true.
     */
    private boolean sex = true;
    private View birthday_btn;
    private View sex_btn;
    private TextView sex_text;
    private TextView birthday_text;
    private Date curr = null;
    /**
     * Shows a date only; setData sets its time zone to the device default.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private MS_TitleBar titleBar;


    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_more_activity);
        titleBar = new MS_TitleBar(this).set_title_text("更多").hiden_right_btn();
        sex_btn = $(this,R.id.rel_sex);
        birthday_btn = $(this,R.id.rel_set_inform);
        sex_text = $(R.id.sex_label);
        birthday_text = $(R.id.birthday_label);
    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        try {
            // Expected as "yyyy-MM-dd'T'HH:mm:ss", optionally followed by a '.' and fraction; the
            // part after the first '.' is dropped before parsing.
            String birth = getIntent().getStringExtra("user_birthday");
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            if (birth == null) {
                utcFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00")); //设置将采用的时区偏值
                // With no birthday extra, the current instant is formatted in UTC and parsed back,
                // which drops the milliseconds. The split finds no '.' because the pattern has
                // none.
                String[] s = utcFormat.format(new Date(System.currentTimeMillis())).split("\\.");
                curr = utcFormat.parse(s[0]);
                birthday_text.setText(simpleDateFormat.format(curr));

            } else {
                // For example, "2000-01-02T03:04:05.000Z" becomes "2000-01-02T03:04:05", is read
                // as UTC and shown as the device-zone date, such as "2000-01-02" on a UTC+8
                // device.
                String[] s = birth.split("\\.");
                utcFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00")); //设置将采用的时区偏值
                curr = utcFormat.parse(s[0]);
                birthday_text.setText(simpleDateFormat.format(curr));
            }


        } catch (ParseException e) {
            // A parse failure leaves the birthday label showing its layout text and leaves curr
            // unset.
            e.printStackTrace();
        }

        sex = getIntent().getBooleanExtra("user_sex",true);
        sex_text.setText(sex?"女" : "男");
    }

    @Override
    public void onClick(View v) {
        // Runs before the switch, so the caller receives RESULT_OK for any click, even if the
        // server update later fails.
        setResult(Activity. RESULT_OK);
        switch (v.getId()) {
            case R.id.rel_set_inform:

                new TimePickerDialog.Builder()
                        .setCallBack(this)
                        .setCancelStringId("")   //取消的text
                        .setSureStringId("确认").setTitleStringId("")
                        .setYearText("年").setMonthText("月").setDayText("日")
                        .setCyclic(false)   //不循环显示
                        .setMinMillseconds(-1576800000000L) //可选的最早日期
                        .setCurrentMillseconds(System.currentTimeMillis())     //当前日期
                        .setMaxMillseconds(System.currentTimeMillis())
                        .setThemeColor(getResources().getColor(R.color.timepicker_dialog_bg))
                        .setType(Type.YEAR_MONTH_DAY)
                        .setWheelItemTextNormalColor(getResources().getColor(R.color.timetimepicker_default_text_color))
                        .setWheelItemTextSelectorColor(getResources().getColor(R.color.timepicker_line))
                        .setWheelItemTextSize(12)
                        .build()
                        .show(getSupportFragmentManager(), "YEAR_MONTH_DAY");
                break;
            case R.id.rel_sex:
                final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                // Sends "0" while the flag is true and "1" while it is false. next holds the
                // flipped value so the callback can apply it only after success.
                builder.addFormDataPart("sex",sex?"0":"1");
                final boolean next = !sex;
                MS_Server.ser.update_user(MS_User.mstoken(),builder.build()).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(Utils.success(response)){
                            sex = next;
                          sex_text.setText(sex?"女":"男");
                        }
                    }

                    // On failure the flag and label keep their old values.
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                    }
                });
                break;
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, final long millseconds) {

        final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Converts milliseconds to seconds as a decimal string; 1500 ms becomes "1.5".
        builder.addFormDataPart("birthday",millseconds*0.001+"");


        MS_Server.ser.update_user(MS_User.mstoken(),builder.build()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(Utils.success(response)){
                    // Formats the picked milliseconds in the device zone; the label changes only
                    // when the server accepts the date.
                    Date date = new Date(millseconds);
                    String time = simpleDateFormat.format(date);
                    birthday_text.setText(time);
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }
}
