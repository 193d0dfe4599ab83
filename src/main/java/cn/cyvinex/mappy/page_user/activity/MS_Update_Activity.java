/*
 * Profile editing screen that loads the current user from the server into the shared static
 * MS_User.currend_user and shows it. The profile is reloaded in initView, on every onResume and
 * after each edit. Avatar and cover rows run a picker, then the system crop screen, then a
 * separate OkHttp multipart upload, and imageUri carries the chosen image between those steps.
 * Name, signature and sex/birthday rows open sub-screens whose changes appear through the onResume
 * reload. The location row opens an address dialog built from a bundled JSON asset. Any successful
 * child result is passed on to this screen's caller as RESULT_OK.
 */
package cn.cyvinex.mappy.page_user.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_BaseActivity;
import cn.cyvinex.mappy.app.MS_Server;
import cn.cyvinex.mappy.models.MS_Address;
import cn.cyvinex.mappy.models.MS_User;
import cn.cyvinex.mappy.ms_views.MS_TitleBar;
import cn.cyvinex.mappy.page_user.dialog.AddressDialog;
import cn.cyvinex.mappy.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.makeramen.roundedimageview.RoundedImageView;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MS_Update_Activity extends MS_BaseActivity {
    /**
     * Base request code. The private codes are counted up from it: 17001 avatar pick, 17002 cover
     * pick, 17003 avatar crop, 17004 cover crop and 17005 name edit.
     */
    public static final int REQUEST_UPDATE_USER = 17000;
    private static final int REQUEST_AVATAR_SELECT = REQUEST_UPDATE_USER + 1;
    private static final int REQUEST_TITLE_PAGE_SELECT = REQUEST_AVATAR_SELECT + 1;
    private static final int REQUEST_AVATAR_CROP = REQUEST_TITLE_PAGE_SELECT + 1;
    private static final int REQUEST_TITLE_PAGE_CROP = REQUEST_AVATAR_CROP + 1;
    private static final int REQUEST_EDIT_NAME = REQUEST_TITLE_PAGE_CROP + 1;
    /**
     * Given as a literal rather than derived; the chain above stops at 17005, so 17007 and 17008
     * do not collide with it.
     */
    private static final int REQUEST_EDIT_REMARK = 17007;
    private static final int REQUEST_EDIT_MORE=REQUEST_EDIT_REMARK+1;


    private MS_TitleBar titleBar;
    private View avatar_btn;
    private View title_page_btn;
    private View name_btn;
    private View location_btn;
    private View about_me_btn;
    private View more_btn;

    private RoundedImageView avatar_img;
    private RoundedImageView title_page_img;
    private TextView name_text;
    private TextView identifier_text;
    private TextView location_text;
    private TextView about_me_text;

    /**
     * Holds the picked image's uri until crop() replaces it with the crop output file, so the
     * crop-result cases read the cropped JPEG, not the original.
     */
    private Uri imageUri;
    @Override
    protected void initView(Bundle savedInstanceState) {
        setContentView(R.layout.ms_update_activity);
        /*
         * 自定义标题栏
         */
        titleBar = new MS_TitleBar(this)
                .set_title_text("我的信息")
                .hiden_right_btn();

        avatar_btn = $(this, R.id.user_update_avatar);
        title_page_btn = $(this, R.id.user_update_title_page);
        name_btn = $(this, R.id.user_update_name);
        location_btn = $(this, R.id.user_update_location);
        about_me_btn = $(this, R.id.user_update_about_me);
        more_btn = $(this, R.id.user_update_more);

        avatar_img = $(R.id.user_edit_page_avatar);//头像
        title_page_img = $(R.id.user_edit_page_title_page);//封面图
        name_text = $(R.id.user_edit_page_name);//名字
        identifier_text = $(R.id.user_edit_page_identifier);//id
        location_text = $(R.id.user_edit_page_location);//地址
        about_me_text = $(R.id.user_edit_page_about_me);//个性签名
        // onResume also calls this, so the screen is refreshed again each time it returns to the
        // foreground.
        getPesonDate(); //获取个人信息
    }

    /*
        * 点击事件
        * */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_update_avatar:
                // The picked image comes back through onActivityResult under
                // REQUEST_AVATAR_SELECT, which then starts the crop.
                startActivityForResult(new Intent(Intent.ACTION_PICK, null)
                                .setAction(Intent.ACTION_PICK)
                                .setType("image/*"),
                        REQUEST_AVATAR_SELECT);
                break;
            case R.id.user_update_title_page:
                startActivityForResult(new Intent(Intent.ACTION_PICK, null)
                                .setAction(Intent.ACTION_PICK)
                                .setType("image/*"),
                        REQUEST_TITLE_PAGE_SELECT);
                break;
            case R.id.user_update_name:
                // These rows read currend_user directly, so they rely on the profile already
                // having been loaded.
                startActivityForResult(new Intent(this, MS_Update_name_Activity.class)
                        .putExtra("user_name", MS_User.currend_user.name), REQUEST_EDIT_NAME);
                break;
            case R.id.user_update_location:

                // Opens a dialog instead of an activity; its dismiss listener triggers the reload
                // rather than onActivityResult.
                getAddressList();//地址列表
                break;
            case R.id.user_update_about_me:
                startActivityForResult(new Intent(this, MS_UpAutograph_Activity.class)
                        .putExtra("about_me", MS_User.currend_user.about_me), REQUEST_EDIT_REMARK);
                break;
            case R.id.user_update_more:
                startActivityForResult(new Intent(this, MS_More_Activity.class)
                        .putExtra("user_sex", MS_User.currend_user.sex)
                        .putExtra("user_birthday",MS_User.currend_user.birthday), REQUEST_EDIT_MORE);

                break;

            default:
                break;
        }
    }

    /*
     *刷新用户信息显示模块
     * */
    private void refresh_up_with_user() {
        // Does nothing until getPesonDate has stored a user, so early calls leave the views
        // untouched.
        if (MS_User.currend_user != null) {
            //头像，背景图，个人信息

            Glide.with(this).load("https://www.server.example" + MS_User.currend_user.avatar).apply(new RequestOptions().centerCrop()).into(avatar_img);
            // Only the cover gets an error fallback image (user_back); a failed avatar load shows
            // no placeholder.
            Glide.with(this).load("https://www.server.example" + MS_User.currend_user.title_page)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .error(R.mipmap.user_back)).into(title_page_img);
            name_text.setText(MS_User.currend_user.name);
            identifier_text.setText(MS_User.currend_user.identifier);
            // Builds a " · "-joined location, skipping null or empty parts; country "A", empty
            // state and city "C" gives "A · C", and with all three set it gives "A · B · C".
            String loc = MS_User.currend_user.address_country;
            if (MS_User.currend_user.address_state != null && !MS_User.currend_user.address_state.isEmpty()) {
                loc += " · " + MS_User.currend_user.address_state;
            }
            if (MS_User.currend_user.address_city != null && !MS_User.currend_user.address_city.isEmpty()) {
                loc += " · " + MS_User.currend_user.address_city;
            }
            location_text.setText(loc);
            about_me_text.setText(MS_User.currend_user.about_me);
        }
    }

    private void getPesonDate() {
        // The parsed "ms_content" object replaces the shared currend_user, so other screens
        // reading it see the new data. Retrofit delivers this callback on the main thread, which
        // lets refresh_up_with_user touch the views directly. Failures are ignored and the old
        // display stays.
        MS_Server.ser.get_All(MS_User.mstoken())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (Utils.success(response)) {
                            JsonObject jsonObject = response.body();
                            MS_User.currend_user = new Gson().fromJson(jsonObject.get("ms_content"), MS_User.class);
                            refresh_up_with_user();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Any success, including a pick whose crop is later
        // cancelled, marks this screen's own result as RESULT_OK so the caller can refresh.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            // Name, signature and more results have no case here; their new values show up when
            // onResume reloads the profile.
            switch (requestCode) {
                case REQUEST_AVATAR_SELECT:
                    if (data != null) {
                        /**
                         * 头像裁剪
                         */
                        imageUri = data.getData();
                        crop(imageUri, "avatar");
                    }
                    break;
                case REQUEST_TITLE_PAGE_SELECT:
                    if (data != null) {
                        /**
                         * 封面图裁剪
                         */
                        imageUri = data.getData();
                        crop(imageUri, "title_page");
                    }
                    break;
                case REQUEST_AVATAR_CROP:
                    /**
                     * 裁剪结果
                     */
                    if (imageUri != null) {//头像
                        // The cropped image is shown at once, before the upload completes;
                        // decodeUriBitmap returns null if the file is missing, which clears the
                        // view.
                        Bitmap bitmap = decodeUriBitmap(imageUri);
                        avatar_img.setImageBitmap(bitmap); // 用ImageView显示出来
                        /**
                         * 上传头像到服务器
                         */
                        UpdataInfo("avatar", Utils.getRealFilePath(this, imageUri));
                    }
                    break;
                case REQUEST_TITLE_PAGE_CROP:
                    if (imageUri != null) {//背景图
                        Bitmap bitmap = decodeUriBitmap(imageUri);
                        title_page_img.setImageBitmap(bitmap); // 用ImageView显示出来
                        /**
                         * 上传背景图到服务器
                         */
                        UpdataInfo("title_page", Utils.getRealFilePath(this, imageUri));
                    }
                    break;

            }
        }
    }

    /**
     * Uploads one image file as a multipart part whose field name is "avatar" or "title_page",
     * using its own client with 10 s connect and read timeouts and the token in an "mstoken"
     * header. For example, name "avatar" with a cropped "<millis>.jpg" sends a part named avatar
     * with that file name and type image/jpg.
     */
    private void UpdataInfo(String name, String url) {
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .build();
        File file = new File(url);
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpg"), file);
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(name, file.getName(), fileBody)
                .build();
        Request request = new Request.Builder()
                .url("https://www.server.example/api/v0/user/update")
                .post(requestBody)
                .addHeader("mstoken", MS_User.mstoken())
                .build();
        // OkHttp runs these callbacks on a background thread. onResponse fires for any HTTP
        // status, not only success, and still reloads the profile. Reading body().string()
        // consumes the response body.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                Logger.e("onActivityResult*****: " + call.request(), e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                Logger.i("onActivityResult:上传成功 " + response.body().string());
                // getPesonDate enqueues a Retrofit call whose callback returns to the main thread,
                // so the view refresh is not done from this background thread.
                getPesonDate();//刷新信息显示
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        getPesonDate();
    }

    /**
     * Starts the system crop screen for the given image. "avatar" asks for a 1:1 crop scaled to
     * 250×250, and any other state asks for 27:23 at 375×316. With return-data false the result is
     * written to the EXTRA_OUTPUT file, a cache-directory JPEG named by the current millisecond,
     * and imageUri is repointed there. The state also picks which crop request code comes back.
     */
    private void crop(Uri uri, String state) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // 格式要已经uri://的地址格式
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        // 在intent中传入true，即要求裁剪
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("name", state);
        intent.putExtra("scaleUpIfNeeded", true);
        if (state.equals("avatar")) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 250);
            intent.putExtra("outputY", 250);
        } else {
            intent.putExtra("aspectX", 27);
            intent.putExtra("aspectY", 23);
            intent.putExtra("outputX", 375);
            intent.putExtra("outputY", 316);
        }
        intent.putExtra("return-data", false);
        imageUri = Uri.parse("file:///" + Utils.getDiskCacheDir(this) + "/" + System.currentTimeMillis() + ".jpg");//详细大图
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // 取消人脸识别
        intent.putExtra("noFaceDetection", true);


        if (state.equals("avatar")) {
            startActivityForResult(intent, REQUEST_AVATAR_CROP);
        } else {
            startActivityForResult(intent, REQUEST_TITLE_PAGE_CROP);
        }
    }

    @Override
    public boolean deleteFile(String fileName) {
        boolean QQ = false;
        try {
            File QQfile = new File(fileName);
            if (QQfile.delete()) {
                QQ = true;
            } else {
                QQ = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return QQ;
    }

    /**
     * 将进行剪裁后的图片显示到UI界面上
     */
    private void getImageToView(Intent data) {
        // Reads a bitmap returned inline under "data"; the crop in this class sets return-data to
        // false and handles its result through decodeUriBitmap instead.
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            Bitmap bt = bundle.getParcelable("data");
            BitmapDrawable drawable = new BitmapDrawable(bt);
            //这里我是直接把它设置在我的头像上，也可以选择上传到服务器
            avatar_img.setImageDrawable(drawable);
        }
    }

    /**
     * 解码Uri获取bitmap
     *
     * @param uri
     * @return
     */
    private Bitmap decodeUriBitmap(Uri uri) {
        // Opens the uri through the content resolver and returns null when it cannot be opened or
        // decoded; the stream is closed in finally on every path.
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }


    /**
     * 地址列表
     */
    private List<MS_Address> countries;
    private AddressDialog areaPickerView;
    private int[] selectIndexes;

    /**
     * The dialog is created lazily on the first click and kept. Its dismiss listener marks
     * RESULT_OK and reloads the profile on every dismissal, whether or not an address changed. The
     * isShowing check keeps show from being called on an open dialog.
     */
    private void getAddressList() {
        getCountry();
        if (areaPickerView == null) {
            areaPickerView = new AddressDialog(this, R.style.Dialog, countries);
            areaPickerView.setSelect(selectIndexes);
            areaPickerView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setResult(RESULT_OK);
                    getPesonDate();
                }
            });
        }
        if (!areaPickerView.isShowing()) {
            areaPickerView.show();
        }
    }

    /**
     * Parses the bundled "alladdress.json" into a tree of MS_Address nodes under the
     * "CountryRegion" array. When State is an array, each state becomes a child of its country and
     * its cities become grandchildren. When State is a single object, its own name is dropped and
     * its cities become direct children of the country, so that tree has two levels. A lone City
     * object is handled like a one-element array. A country without State is still added with an
     * empty list. On an IO or JSON error the list keeps the countries parsed before the failure.
     */
    void getCountry() {
        countries = new ArrayList<>();
        InputStream is = null;
        try {
            is = getResources().getAssets().open("alladdress.json");
            // available() is taken as the asset's full length, and the single read below is
            // expected to fill the buffer.
            int size = is.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            JSONObject jsonObject = new JSONObject(EncodingUtils.getString(buffer, "UTF-8"));
            JSONArray jsonArray = jsonObject.getJSONArray("CountryRegion");
            Logger.d("setData: " + jsonArray.length());
            //获取每一个国家节点中的信息
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject countryRegion = (JSONObject) jsonArray.get(i);
                String c_name = countryRegion.getString("Name");
                String c_code = countryRegion.getString("Code");
                MS_Address country = new MS_Address(c_name, c_code);
                if (countryRegion.has("State")) {
                    /**
                     * 有时候 STATE 节点里面没有 CITY，如果直接通过STATE节点,get("City") 会找不到 City key，进而抛错，
                     * 要现通过State节点的 .get("City") 拿到 City 再看它是jsonArray or jsonObject 再决定取值方式
                     */
                    Object state_ = countryRegion.get("State");
                    Object city_;
                    if (state_ instanceof JSONArray) {
                        JSONArray stateArray = (JSONArray) state_;
                        //获取每一个州/省节点中的信息（每个角色信息都封装成为了一个JSONObject对象）
                        for (int j = 0; j < stateArray.length(); j++) {
                            // Each state here must have Name and Code; a missing key throws
                            // JSONException and ends parsing for all remaining countries.
                            JSONObject state = (JSONObject) stateArray.get(j);
                            String state_name = state.getString("Name");
                            String state_code = state.getString("Code");
                            MS_Address countryState = new MS_Address(state_name, state_code);
                            // Without has("City") the get below would throw for states that have
                            // no cities; such states are still added with an empty list.
                            if (state.has("City")) {
                                //有的州 没有 City 子节点,就会getString pass out
                                city_ = state.get("City");
                                if (city_ instanceof JSONArray) {
                                    JSONArray jsonCity = state.getJSONArray("City");
                                    for (int k = 0, lenj = jsonCity.length(); k < lenj; k++) {
                                        JSONObject city = (JSONObject) jsonCity.get(k);
                                        String city_name = city.getString("Name");
                                        String city_code = city.getString("Code");
                                        MS_Address countryCity = new MS_Address(city_name, city_code);
                                        countryState.list.add(countryCity);
                                    }
                                } else if (city_ instanceof JSONObject) {
                                    JSONObject city = (JSONObject) city_;
                                    String city_name = city.getString("Name");
                                    String city_code = city.getString("Code");
                                    MS_Address countryCity = new MS_Address(city_name, city_code);
                                    countryState.list.add(countryCity);

                                }
                            }
                            country.list.add(countryState);

                        }
                    } else if (state_ instanceof JSONObject) {

                        JSONObject state = (JSONObject) state_;
                        // opt returns null when City is absent, so neither branch matches and the
                        // country gets no children.
                        city_ = state.opt("City");
                        if (city_ instanceof JSONArray) {
                            JSONArray jsonCity = state.getJSONArray("City");
                            for (int k = 0, lenj = jsonCity.length(); k < lenj; k++) {
                                JSONObject city = (JSONObject) jsonCity.get(k);
                                String city_name = city.getString("Name");
                                String city_code = city.getString("Code");
                                // Cities of a single-object State are added straight to the
                                // country, so the dialog sees them at the state level. For
                                // example, State {"City":[X,Y]} gives country.list = [X, Y].
                                MS_Address countryState = new MS_Address(city_name, city_code);
                                country.list.add(countryState);
                            }
                        } else if (city_ instanceof JSONObject) {

                            JSONObject city = (JSONObject) city_;
                            String city_name = city.getString("Name");
                            String city_code = city.getString("Code");
                            MS_Address countryState = new MS_Address(city_name, city_code);
                            country.list.add(countryState);
                        }
                    }
                } else {
                    Logger.d("setData: null state node");
                }
                countries.add(country);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
