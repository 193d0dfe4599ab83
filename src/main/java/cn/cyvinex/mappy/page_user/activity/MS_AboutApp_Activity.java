/*
 * Shows an "about" screen with the app's version name and two rows that each open
 * MS_Agreement_Activity with a different page address under the "URL" extra. initView builds the
 * title bar and binds the rows, and onClick picks the address by the id of the tapped view.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.root.MS_Agreement_Activity;
import cn.cyvinex.mappy.utils.Utils;

//关于APP
public class MS_AboutApp_Activity extends MS_BaseActivity {
    private MS_TitleBar titleBar;

    private RelativeLayout rel_User_Agreement, rel_Privacy_Agreemen;
    private TextView app_edition;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_aboutapp_activity);
        // The title bar is configured with the about title and no right-hand button.
        titleBar = new MS_TitleBar(this)
                .set_title_text("关于")
                .hiden_right_btn();

        rel_User_Agreement = $(this, R.id.rel_User_Agreement);
        rel_Privacy_Agreemen = $(this, R.id.rel_Privacy_Agreemen);
        app_edition = $(this,R.id.app_edition);

        // The version name read through Utils is shown with a "V " prefix.
        app_edition.setText( "V " + Utils.getAppVersionName(this));
    }

    @Override
    public void onClick(View v) {

        // Ids other than the two agreement rows fall to default and do nothing.
        switch (v.getId()) {
            case R.id.rel_User_Agreement:

                Intent intent = new Intent(this, MS_Agreement_Activity.class);
                intent.putExtra("URL", "https://www.server.example/agreement.html");

                startActivity(intent);
                break;
            case R.id.rel_Privacy_Agreemen:

                Intent intent2 = new Intent(this, MS_Agreement_Activity.class);
                intent2.putExtra("URL", "https://www.server.example/privacy.html");
                startActivity(intent2);

                break;
            default:
                break;
        }


    }
}
