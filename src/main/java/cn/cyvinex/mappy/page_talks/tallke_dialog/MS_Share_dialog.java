/*
 * A bottom-sheet dialog that shares a published item, a circle or a plan as a web-page link
 * message through the WeChat SDK. Each constructor reduces its model to a type, identifier, title,
 * remark and image path. onCreate wires the buttons and starts a background download that crops
 * the image into a rounded square and stores it in bmp. On a share click the listener builds the
 * link from type and identifier, takes bmp as the thumbnail or falls back to the app icon, sends
 * the request and dismisses.
 */
package cn.cyvinex.mappy.page_talks.tallke_dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Application;
import cn.cyvinex.mappy.models.MS_Circle;
import cn.cyvinex.mappy.models.MS_Plan;
import cn.cyvinex.mappy.models.MS_Publish;
import cn.cyvinex.mappy.models.MS_map_blog;
import cn.cyvinex.mappy.utils.Utils;
import cn.cyvinex.mappy.wxapi.WXPayEntryActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.util.concurrent.ExecutionException;

public class MS_Share_dialog extends BottomSheetDialog {
    private Context context;
    private String identifier, type, title, remark, img_url;
    /**
     * Edge length in pixels that the downloaded image is scaled to before it becomes the message
     * thumbnail.
     */
    int THUMB_SIZE = 120;
    /**
     * bmp stays null until the background download delivers its rounded image; thumbBmp is rebuilt
     * on every click.
     */
    private Bitmap bmp, thumbBmp;

    /**
     * img_url is a path relative to the share site, because downloadImageData prefixes the host
     * before loading it.
     */
    public MS_Share_dialog(Context cxt,String type,String identifier,String title,String remark,String img_url) {
        super(cxt, R.style.DialogTheme);
        context = cxt;
        this.type = type;
        this.identifier = identifier;
        this.title = title;
        this.remark = remark;
        this.img_url = img_url;
    }
    /**
     * The image comes from the first preview's p_url, else from the first file entry turned into a
     * string; with neither, img_url stays null and the app icon is used.
     */
    public MS_Share_dialog(Context cxt,MS_Publish model) {
        this(cxt,model.type,model.identifier, model.title, model.remark,null);
        if(model.previews!=null&&model.previews.size()>0){
            img_url = model.previews.get(0).p_url;
        }else if(model.files!=null&&model.files.size()>0){
            img_url = model.files.get(0) + "";
        }
    }

    /**
     * The type is fixed to "circle", which becomes the path segment of the shared link, and the
     * announcement serves as the description.
     */
    public MS_Share_dialog(Context cxt,MS_Circle model) {
        this(cxt,"circle",model.identifier, model.name, model.announcement,model.title_page);
    }

    public MS_Share_dialog(Context cxt,MS_Plan model) {
        this(cxt,"plan",model.identifier, model.title, model.remark,model.title_page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_share_dialog);
        // All four buttons share one listener, which picks the scene from the clicked view's id.
        findViewById(R.id.ms_share_btn1).setOnClickListener(listener1);
        findViewById(R.id.ms_share_btn2).setOnClickListener(listener1);
        findViewById(R.id.ms_share_btn3).setOnClickListener(listener1);
        findViewById(R.id.ms_share_btn4).setOnClickListener(listener1);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.ActionSheetDialogStyle);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.share_dialog_abrogate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The download starts as the dialog opens, so the image may be ready by the time the user
        // taps; if it is not, the click uses the app icon.
        downloadImageData();

    }


    private View.OnClickListener listener1 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            WXWebpageObject webpage = new WXWebpageObject();
            // The type is lowercased, so type "Plan" with identifier "42" gives a link ending in
            // "/share/plan?identifier=42".
            webpage.webpageUrl = "https://www.share-site.example/share"+"/"+type.toLowerCase()+"?identifier="+identifier;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            // A null or empty title or remark is replaced by fixed text, so the message never goes
            // out blank.
            msg.title = title==null||title.equals("")?"星座旅行":title;
            msg.description = (remark==null||remark.equals(""))?"查看更多精彩内容":remark;

            if(bmp==null){
                thumbBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.app_icons);
            }else{
                // The 100x100 download is scaled up to 120x120, and the source bitmap is recycled
                // once the scaled copy exists.
                thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                bmp.recycle();
            }
            msg.thumbData = Utils.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            switch (view.getId()){
                case R.id.ms_share_btn1:
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;//WXSceneTimeline:朋友圈； WXSceneSession：会话
                    break;
                case R.id.ms_share_btn2:
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    break;
            }

            // The request goes through the API instance held by WXPayEntryActivity, and the dialog
            // closes without waiting for a result.
            WXPayEntryActivity.API().sendReq(req);
            dismiss();
        }
    };
    private String buildTransaction(final String type) {
        // Appends the current time in milliseconds so each request gets a distinct transaction
        // tag; an empty type yields just the timestamp.
        return (TextUtils.isEmpty(type)) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    void downloadImageData() {
        if (img_url != null && img_url.length() > 0) {
            img_2_icon("https://www.share-site.example" + img_url, 100, new MS_map_blog.OKK() {
                @Override
                public void ok(Bitmap bitmap) {
                    // This callback runs on the worker thread, so bmp is assigned off the main
                    // thread.
                    bmp = bitmap;
                }
            });
        }
    }

    private void img_2_icon(final Object url, final int img_size, final MS_map_blog.OKK callback) {
        // A null url returns without calling back, which leaves bmp null.
        if (url == null) {
            return;
        }
        // 下载并处理图片
        new Thread(new Runnable() {
            @Override
            public void run() {// 下载图片
                try {
                    // submit().get() blocks this worker thread until Glide has loaded the bitmap
                    // at the requested size.
                    Bitmap inputBitmap = Glide.with(MS_Application.getContext())
                            .asBitmap()
                            .load(url)
                            .submit(img_size, img_size)
                            .get();
                    // 裁剪图片为方形
                    int width = inputBitmap.getWidth();
                    int height = inputBitmap.getHeight();
                    int x = 0;
                    int y = 0;

                    // The offset centres a square crop on the longer side: for a 150x100 image, x
                    // is 25 and the source rect is (25,0,125,100).
                    if (width > height) {
                        x = (width - height) / 2;
                    } else {
                        y = (height - width) / 2;
                    }
                    // 创建圆角蒙版
                    Paint pa = new Paint();
                    pa.setAntiAlias(true);
                    pa.setFilterBitmap(true);
                    pa.setDither(true);
                    pa.setStyle(Paint.Style.FILL);
                    Bitmap output = Bitmap.createBitmap(img_size, img_size, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(output);
                    // 创建带圆角效果的剪切区域
                    Rect rect = new Rect(0, 0, img_size, img_size);
                    RectF rectF = new RectF(rect);
                    // The radius-10 rounded rectangle acts as a mask; with SRC_IN, the next draw
                    // keeps image pixels only where the mask is opaque, so the corners turn
                    // transparent.
                    canvas.drawRoundRect(rectF, 10, 10, pa);
                    pa.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    // 将输入Bitmap绘制到Canvas中
                    canvas.drawBitmap(inputBitmap, new Rect(x, y, x + img_size, y + img_size), rect, pa);

                    // The callback fires only on success; after either exception the stack trace
                    // is printed and bmp stays unset.
                    if (callback != null) {
                        callback.ok(output);
                    }
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start(); // 启动新线程处理图片
    }

}
