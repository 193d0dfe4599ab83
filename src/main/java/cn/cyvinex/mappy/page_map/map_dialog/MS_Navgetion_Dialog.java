/*
 * Hands a destination off to external map apps, showing a button for each of three navigation
 * packages only if that package is installed. Tapping a button builds a URI-based Intent from the
 * coordinates or place name given to the constructor, starts it if the build succeeded, and closes
 * the sheet. The static is_has_nav_app uses the application context to check whether any of the
 * three is installed, so callers can decide whether to offer the dialog at all.
 */
package cn.cyvinex.mappy.page_map.map_dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Application;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public class MS_Navgetion_Dialog extends BottomSheetDialog implements View.OnClickListener {

    private Activity activity;
    private View root;

    private View gaode;
    private View baidu;
    private View tengxun;

    private double lon;
    private double lat;
    /**
     * Place text used only by the third option, which routes by name rather than by lon and lat.
     */
    private String build;//用于腾讯地图

    /**
     * Longitude comes before latitude here, while every URI built in onClick puts latitude first.
     */
    public MS_Navgetion_Dialog(Activity activity, double lon, double lat, String build) {
        super(activity, R.style.ActionSheetDialogStyle);
        this.activity = activity;
        this.lon = lon;
        this.lat = lat;
        this.build = build;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = LayoutInflater.from(activity).inflate(R.layout.ms_navegtion_dialog, null);
        // The dialog's findViewById searches the content set here, so the lookups below must come
        // after it.
        setContentView(root);
        setViewLocation();

        gaode = findViewById(R.id.ms_nav_to_gaode);
        baidu = findViewById(R.id.ms_nav_to_baidu);
        tengxun = findViewById(R.id.ms_nav_to_tengxun);

        // Options for packages that are not installed are set to GONE, so a click only arrives for
        // an app the check found.
        gaode.setVisibility(checkApkExist(activity, "com.autonavi.minimap") ? View.VISIBLE : View.GONE);
        baidu.setVisibility(checkApkExist(activity, "com.baidu.BaiduMap") ? View.VISIBLE : View.GONE);
        tengxun.setVisibility(checkApkExist(activity, "com.tencent.map") ? View.VISIBLE : View.GONE);

        gaode.setOnClickListener(this);
        baidu.setOnClickListener(this);
        tengxun.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        Intent intent = null;
        Uri uri = null;

        // Any exception while building a URI or Intent leaves intent null, so nothing is launched
        // for that tap.
        switch (id) {
            case R.id.ms_nav_to_gaode: {
                try {
                    // 高德地图
                    uri = Uri.parse("androidamap://route?sourceApplication={星座旅行}&dlat=" + lat + "&dlon=" + lon + "&dev=0&m=0&t=0");
                    intent = new Intent("android.intent.action.VIEW", uri)
                            .addCategory(Intent.CATEGORY_DEFAULT);
                } catch (Exception e) {
                }
                break;
            }
            case R.id.ms_nav_to_baidu: {
                try {
                    //百度地图
                    uri = Uri.parse("baidumap://map/geocoder?location=" + lat + "," + lon + "&coord_type=gcj02");
                    // This Intent is pinned to its package, and the coordinates are tagged as
                    // gcj02.
                    intent = new Intent().setPackage("com.baidu.BaiduMap").setData(uri);
                } catch (Exception e) {
                }
                break;
            }
            case R.id.ms_nav_to_tengxun: {
                try {
                    //腾迅地图
                    uri = Uri.parse("qqmap://map/routeplan?type=drive&to=" + Uri.encode(build) + "&referer={星座旅行}");
                    intent = new Intent().setData(uri);
                } catch (Exception e) {
                }
                break;
            }
        }

        // The dialog is dismissed whether or not an Intent was started, including for an unmatched
        // view id.
        if (uri != null && intent != null) {
            activity.startActivity(intent);
        }

        dismiss();
    }

    private void setViewLocation() {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenHeight = dm.heightPixels;

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.x = 0; //新位置X坐标
        lp.y = screenHeight; //新位置Y坐标
        lp.width = -1; //宽度
        lp.height = -2; //高度

        this.onWindowAttributesChanged(lp);
    }

    /**
     * 判断是否安装了指定包名的应用
     */
    private static boolean checkApkExist(Context context, String packName) {
        // A null or empty name counts as not installed without asking the PackageManager;
        // otherwise a NameNotFoundException from getApplicationInfo means the package is absent.
        if (packName == null || "".equals(packName)) {
            return false;
        }
        try {
            context.getPackageManager().getApplicationInfo(packName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

    }

    /*
    检查地图导航软件
     */
    public static boolean is_has_nav_app() {
        // Uses the application context so it can be called statically, and the checks stop at the
        // first installed package.
        Context context = MS_Application.getContext();
        return checkApkExist(context, "com.autonavi.minimap")
                || checkApkExist(context, "com.baidu.BaiduMap")
                || checkApkExist(context, "com.tencent.map");
    }
}
