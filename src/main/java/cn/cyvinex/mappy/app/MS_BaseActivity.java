/*
 * Base activity that registers each live instance in a shared static list and sets up a portrait
 * window with no title, a translucent status bar and the light status-bar mode. It then calls the
 * subclass hooks in a fixed order: initData, initView, setData, setLiseners. It also offers toast
 * helpers and view-lookup shortcuts.
 */
package cn.cyvinex.mappy.app;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.cyvinex.mappy.utils.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MS_BaseActivity extends FragmentActivity implements View.OnClickListener{

	public Context context;

	//全局所有对象

	public static List<MS_BaseActivity> activityList = new ArrayList<MS_BaseActivity>();

	public static View app_root_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		context = this;
		// The instance stays in activityList from here until onDestroy removes it.
		activityList.add(this);

		// A window feature must be requested before any content view is set, so this runs ahead of
		// the subclass hooks.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		StatusBarUtils.StatusBarLightMode(this);

		MS_auto_convert.setDefault(this);

		// The order matters: data prepared in initData is available when initView builds views,
		// and setData can fill views that initView has already found.
		initData(savedInstanceState);
		initView(savedInstanceState);
		setData(savedInstanceState);
		setLiseners();
	}

	protected void initData(Bundle savedInstanceState){};
	protected abstract void initView(Bundle savedInstanceState );
	protected void setData(Bundle savedInstanceState ){};

	protected void setLiseners(){};
	
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		activityList.remove(this);

	}

	public void showShotToast(String msg){
		Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
	}

	public void showLongToast(String msg){
		Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
	}

	protected <T extends View> T $(int id) {
		return (T) super.findViewById(id);
	}

	/**
	 * Casts to the caller's expected type. If no view has this id, findViewById returns null and
	 * setOnClickListener throws NullPointerException.
	 */
	protected  <T extends View> T $(View.OnClickListener listener, int id) {
		T v = super.findViewById(id);
		v.setOnClickListener(listener);
		return v;
	}

}
