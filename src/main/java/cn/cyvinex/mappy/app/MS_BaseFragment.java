/*
 * Base fragment that stores the host activity and fragment manager in onAttach. In onCreateView it
 * inflates the layout id returned by setRootView and hands the root to initView. Later,
 * onActivityCreated runs setData and setLisener and then marks is_created, so subclasses fill and
 * wire views that already exist. Toasts, $ and $$ depend on the fields set in these callbacks.
 */
package cn.cyvinex.mappy.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class MS_BaseFragment extends Fragment implements View.OnClickListener{

	public ViewGroup root_view;				// Fragment根布局

	public boolean is_created;				//Fragment是否已创建
	protected Bundle bundle;
	
	protected FragmentManager fragmentManager;

	public Activity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		fragmentManager = getFragmentManager();

		// This cast assumes the context is an Activity; any other Context throws
		// ClassCastException.
		activity = (Activity)context;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		bundle = this.getArguments();

		// 加载布局文件
		root_view = (ViewGroup)LayoutInflater.from(activity).inflate(setRootView(), container, false);

		// initView runs before onActivityCreated, so views found here are ready when setData runs.
		initView(root_view, savedInstanceState);

		return root_view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setData();
		setLisener();

		// is_created becomes true only after setData and setLisener return, and nothing in this
		// class resets it.
		is_created = true;
	}

	//返回主视图
	protected abstract int setRootView();

	protected void setLisener(){}

	//数据设置
	protected void setData(){};

	//视图初始化
	protected abstract void initView(View rootView, Bundle savedInstanceState);

	public void reload_data(){};

	public void will_hiden(){};

	public void will_show(){};

	public void showToast(String msg){
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	protected <T extends MS_BaseFragment> T $$(int fragmentResourceId) {
		// This needs onAttach to have set fragmentManager. Returns null when no fragment has that
		// id.
		return (T) fragmentManager.findFragmentById(fragmentResourceId);
	}

	protected <T extends View> T $(int id) {
		// This works only after onCreateView has set root_view; before that, it throws
		// NullPointerException.
		return (T) this.root_view.findViewById(id);
	}

	protected  <T extends View> T $(View.OnClickListener listener, int id) {
		T v = root_view.findViewById(id);
		v.setOnClickListener(listener);
		return v;
	}

}
