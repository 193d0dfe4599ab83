/*
 * Lets a new user set a display name and a cropped avatar, then sends them to the main screen once
 * GPS is on. Two panels share the screen. Confirming the name uploads it when the field is
 * non-empty, hides the name panel and shows the location panel. The location button either opens
 * MainActivity or asks the user to open the system location settings. Gallery and camera results
 * are passed to a crop step that writes to one fixed file, and the crop result is decoded from
 * that file into the avatar view.
 */
package cn.cyvinex.mappy.root;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.PhotoUtils;
import cn.cyvinex.mappy.utils.ToastUtil;

import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_PersonData_Activity extends MS_BaseActivity {
    /**
     * Source of the name; each edit is copied into userName, and the empty check in onClick reads
     * this view directly.
     */
    EditText personName;

    LinearLayout linHeadName;
    LinearLayout qxLinView;
    ImageView headNameReturn;

    Button buPerPower;
    Button buNext;
    ImageView imgIconPhp;


    //    获取权限
    private int GPS_REQUEST_CODE = 1;
    //app开启GPS后需要返回
    private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 4;


    //    图片设置
    // 从相册中选取的requestCode
    private static final int CODE_GALLERY_REQUEST = 160;
    // 拍照的requestCode
    private static final int CODE_CAMERA_REQUEST = 161;
    // 结果的requestCode
    private static final int CODE_RESULT_REQUEST = 162;
    /**
     * Set only on Android N and above, from the real path of the picked gallery image, so
     * FileProvider can wrap it.
     */
    private File fileUri;

    /**
     * Shared crop output on external storage: both the gallery and camera paths crop into this
     * file, and the crop result is read back from it.
     */
    private File fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");

    /**
     * Uri form of fileCropUri, assigned before each crop request; the CODE_RESULT_REQUEST branch
     * decodes from it.
     */
    private Uri cropImageUri;

    /**
     * Passed as the crop source when the camera returns.
     */
    private Uri imageUri;

    /**
     * Crop output size in pixels; with the 1:1 aspect passed alongside it, the avatar comes out
     * 480 by 480.
     */
    private int output_X = 480;
    private int output_Y = 480;
    /**
     * Copy of the name field taken after every edit; UpName sends this value.
     */
    private String userName;


    @Override
    protected void initView(Bundle savedInstanceState) {
        // The layout must be inflated before the $ lookups below, which search it for these ids.
        setContentView(R.layout.ms_persondata_activity);

        personName= $(R.id.person_name);
        linHeadName= $(R.id.lin_head_name);
        qxLinView= $(R.id.qx_lin_view);
        // head_name_return and bu_per_power are bound with the activity passed in, and onClick
        // below handles exactly those two ids.
        headNameReturn= $(this,R.id.head_name_return);
        buPerPower= $(this,R.id.bu_per_power);
        buNext= $(this,R.id.bu_next);
        imgIconPhp= $(this,R.id.img_icon_php);
               //获取用户输入的名称
        personName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The text is read from the EditText rather than from s; both hold the same text
                // here. Clearing the field leaves userName as an empty string.
                userName=personName.getText().toString();

            }
        });


    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, then the cases below.
        super.onClick(v);
        int vId = v.getId();
        switch (vId) {


            case R.id.head_name_return:

//                如果输入为空，只切换界面，否则，上载最新赋值
                if (TextUtils.isEmpty(personName.getText())) {
                    qxLinView.setVisibility(View.VISIBLE);
                    linHeadName.setVisibility(View.GONE);
                } else {
                    // UpName only queues the request, so the panels below switch at once without
                    // waiting for the server.
                    UpName();

                    qxLinView.setVisibility(View.VISIBLE);
                    linHeadName.setVisibility(View.GONE);
                }
                break;
            case R.id.bu_per_power:


//                位置权限
                openGPSSEtting();


                break;
            default:
                break;
        }
    }


    // 头像设置

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, camera or crop returns another result code and is ignored, so the
        // current avatar stays.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CODE_GALLERY_REQUEST://相册选择图片返回
                    // The crop writes to external storage, so it only starts when that storage is
                    // mounted writable.
                    if (hasSdcard()) {
                        cropImageUri = Uri.fromFile(fileCropUri);
                        // PhotoUtils.getPath turns the picked content Uri into a file path, which
                        // is parsed back into a file Uri for older systems.
                        Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            fileUri = new File(PhotoUtils.getPath(this, data.getData()));
                            newUri = FileProvider.getUriForFile(this, "com.zz.fileprovider", fileUri);
                        }

                        // The 1 and 1 give a square crop; its result arrives as
                        // CODE_RESULT_REQUEST and is written to cropImageUri.
                        PhotoUtils.cropImageUri(this, newUri, cropImageUri, 1, 1, output_X, output_Y, CODE_RESULT_REQUEST);
                    } else {
                        ToastUtil.showShort(this, "设备没有SD卡！");
                    }
                    break;
                case CODE_CAMERA_REQUEST://相机拍照返回
                    cropImageUri = Uri.fromFile(fileCropUri);
                    PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, output_X, output_Y, CODE_RESULT_REQUEST);
                    break;
                case CODE_RESULT_REQUEST:
                    // cropImageUri was set by the gallery or camera branch before the crop
                    // started; a null bitmap leaves the old avatar in place.
                    Bitmap bitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
                    if (bitmap != null) {
                        showImages(bitmap);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 设置头像图片
     */
    private void showImages(Bitmap bitmap) {
        imgIconPhp.setImageBitmap(bitmap);

    }

    /**
     * Only MEDIA_MOUNTED returns true, so storage mounted read-only (MEDIA_MOUNTED_READ_ONLY)
     * counts as absent.
     */
    public static boolean hasSdcard() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {

            return true;
        } else {
            return false;
        }
    }

    private boolean checkGpsIsOpen() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network-only location counts as off and brings up the
        // dialog.
        boolean isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isOpen;
    }

    /**
     * 跳转GPS设置
     */
    private void openGPSSEtting() {
        if (checkGpsIsOpen()) {
//        权限已经开启，跳转主页
            Intent intent = new Intent(MS_PersonData_Activity.this, MainActivity.class);
            intent.putExtra("id", 1);
            startActivity(intent);
            // Finishing removes this screen from the back stack, so back on the main screen does
            // not return here.
            finish();
        } else {
//            弹出对话框提示用户去打开
            new AlertDialog.Builder(this).setTitle("打开位置信息").setMessage("正在打开").setNegativeButton("cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(MS_PersonData_Activity.this, "close", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }
                    }
            ).setPositiveButton("setting", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // onActivityResult has no case for this code, so after coming back from
                    // settings the user taps the location button again to re-check.
                    startActivityForResult(intent, GPS_REQUEST_CODE);
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * 上传新的用户名
     */
    private void UpName() {

        // The single form field "name" goes with the token from MS_User.mstoken() to update_user.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // UpName runs only when the field is non-empty, and each edit refreshes userName, so the
        // value sent matches the field.
        builder.addFormDataPart("name", userName);
        MS_Server.ser.update_user(MS_User.mstoken(), builder.build()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The location panel is already shown, so the screen stays open for that step
                // whatever the answer. Failures and network errors show no message.
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }


}
