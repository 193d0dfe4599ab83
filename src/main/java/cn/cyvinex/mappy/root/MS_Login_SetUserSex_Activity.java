/*
 * Lets the user pick boy or girl, with boy chosen at first, and returns the choice as the "sex"
 * extra with RESULT_OK.
 */
package cn.cyvinex.mappy.root;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;

public class MS_Login_SetUserSex_Activity extends MS_BaseActivity {
    /**
     * false means boy and true means girl; commit_select sends them as "0" and "1".
     */
    private boolean res = false;
    private ImageView boy,girl,commit;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_login_set_user_sex_activity);

        boy = $(view -> {boy_click();},R.id.ms_login_set_boy_btn);

        girl = $(view -> {girl_click();},R.id.ms_login_set_girl_btn);
        commit = $(view -> {commit_select();},R.id.ms_login_set_sex_commit_btn);
        // Called once here so the icons show the default boy selection before any click.
        refresh_sex();
    }

    private void boy_click(){
        res = false;
        refresh_sex();
    }

    private void girl_click(){
        res = true;
        refresh_sex();
    }

    private void commit_select(){
        setResult(RESULT_OK,new Intent().putExtra("sex",res?"1":"0"));
        finish();
    }

    /**
     * Exactly one icon shows its selected image: boy when res is false, girl when it is true.
     */
    private void refresh_sex(){
        if (!res){
            girl.setImageResource(R.mipmap.my_icon_genderwoman_def);
            boy.setImageResource(R.mipmap.my_icon_gendermale_sel);
        }else {
            boy.setImageResource(R.mipmap.my_icon_gendermale_def);
            girl.setImageResource(R.mipmap.my_icon_genderwoman_sel);
        }
    }
}
