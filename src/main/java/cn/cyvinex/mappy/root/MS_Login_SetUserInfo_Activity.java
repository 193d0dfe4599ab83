/*
 * Lets a new user set a name and an avatar, then picks a sex on a second screen and uploads all
 * three. The picked image goes to a crop activity, which writes a JPEG into the disk cache
 * directory; that file becomes avatar_file. The sex screen's result triggers the multipart upload.
 * A successful reply opens the main screen and finishes this one.
 */
package cn.cyvinex.mappy.root;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.utils.Utils;

import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Login_SetUserInfo_Activity extends MS_BaseActivity {
    /**
     * Holds the picked image until crop() replaces it with the crop output location.
     */
    private Uri imageUri;
    private EditText editText;
    /**
     * The cropped avatar on disk. It stays null until a crop result arrives, which keeps commit
     * disabled.
     */
    private File avatar_file;
    private ImageView commit;
    private RoundedImageView avatar;
    private static final int REQUEST_AVATAR_SELECT = 17001;
    private static final int REQUEST_AVATAR_CROP = 17003;
    private static final int REQUEST_SEX_SELECT = 17013;

    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_login_set_user_info_activity);

        avatar = findViewById(R.id.ms_login_set_user_avatar_img);
        editText = findViewById(R.id.ms_login_set_user_name);
        commit = findViewById(R.id.ms_login_set_commit_btn);

    }

    @Override
    protected void setData(Bundle savedInstanceState) {
        super.setData(savedInstanceState);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                check_btn();
            }
        });

        avatar.setOnClickListener(view -> {
            startActivityForResult(new Intent(Intent.ACTION_PICK, null)
                    .setAction(Intent.ACTION_PICK).setType("image/*"), REQUEST_AVATAR_SELECT);
        });

        commit.setOnClickListener(view -> {
            startActivityForResult(new Intent(context,MS_Login_SetUserSex_Activity.class),REQUEST_SEX_SELECT);
        });
        // The commit button starts in the state its checks give (no name, no avatar: disabled).
        check_btn();
    }

    private void check_btn(){
        boolean ready = true;
        // Both conditions are needed: a name with no avatar, or an avatar with an empty name,
        // leaves ready false and shows the disabled image.
        if (editText.length() > 0 && avatar_file!= null && avatar_file.exists()){
            ready = true;
        }else {
            ready = false;
        }
        commit.setEnabled(ready);
        commit.setImageResource(ready ? R.mipmap.login_button_go_def : R.mipmap.login_button_go_dis);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker or crop, are ignored. Every OK
        // result also sets this activity's own result.
        if (resultCode == RESULT_OK){
            setResult(RESULT_OK);
            switch (requestCode){
                case REQUEST_AVATAR_SELECT:
                    if (data != null) {
                        imageUri = data.getData();
                        crop(imageUri,"avatar");
                    }
                    break;
                case REQUEST_AVATAR_CROP:
                    if (imageUri != null){
                        // imageUri is now the crop output set in crop(), not the picked image. The
                        // bitmap may be null if the file could not be read.
                        avatar.setImageBitmap(decodeUriBitmap(imageUri));
                        try {
                            // check_btn tests this File with exists(). A malformed Uri leaves
                            // avatar_file null.
                            avatar_file = new File(new URI(imageUri.toString()));
                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                            avatar_file = null;
                        }
                        check_btn();
                    }
                    break;
                case REQUEST_SEX_SELECT:
                    if (data != null) {
                        // The sex screen returns "sex" as "0" or "1". The upload uses the current
                        // name and avatar_file.
                        update_request(editText.getText().toString(),avatar_file,data.getStringExtra("sex"));
                    }
                    break;
            }
        }
    }

    /**
     * Asks an external crop activity for a JPEG file rather than returned bitmap data. An "avatar"
     * crop is 1:1 at 250x250, and any other name gets 27:23 at 375x316. The grant flags let the
     * crop activity read and write the Uris.
     */
    private void crop(Uri uri,String name){

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");// 设置可裁剪
        intent.putExtra("scale", true);// 支持缩放
        intent.putExtra("name", name);// 图片名字
        intent.putExtra("scaleUpIfNeeded", true);// 黑边
        if (name.equals("avatar")){
            intent.putExtra("aspectX", 1);// 输出是X方向的比例
            intent.putExtra("aspectY",1);// 输出是y方向的比例
            intent.putExtra("outputX", 250);// 输出X方向的像素
            intent.putExtra("outputY", 250);// 输出Y方向的像素
        }else {
            intent.putExtra("aspectX", 27);// 输出是X方向的比例
            intent.putExtra("aspectY",23);// 输出是y方向的比例
            intent.putExtra("outputX", 375);// 输出X方向的像素
            intent.putExtra("outputY", 316);// 输出Y方向的像素
        }
        intent.putExtra("return-data", false);// 是否返回Bitmap对象，由于内存过大，一般设为false
        // The output file is named by the current millisecond time. Reassigning imageUri is what
        // makes the REQUEST_AVATAR_CROP case read the cropped file.
        imageUri = Uri.parse("file:///"+ Utils.getDiskCacheDir(this)+"/"+System.currentTimeMillis()+".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);// 不启用面部识别
        startActivityForResult(intent, REQUEST_AVATAR_CROP);
    }

    /**
     * Returns null when the stream cannot be opened or decoded. Try-with-resources closes the
     * stream.
     */
    private Bitmap decodeUriBitmap(Uri uri){
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds a form with text parts "name" and "sex" and an "avatar" file part sent as image/jpeg
     * under the file's own name. The request is authorised by MS_User.mstoken(). It runs only
     * after commit, which check_btn enables only when avatar_file exists. A failed reply does
     * nothing, so the user can commit again.
     */
    private void update_request(String name,File avatar,String sex){
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        multipartBodyBuilder.addFormDataPart("name", name);
        multipartBodyBuilder.addFormDataPart("sex", sex);
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), avatar);
        multipartBodyBuilder.addFormDataPart("avatar", avatar.getName(), body);
        MS_Server.ser.update_user(MS_User.mstoken(),multipartBodyBuilder.build()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (Utils.success(response)){
                    startActivity(new Intent(context,MainActivity.class));
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }
}
