/*
 * Supplies map marker icons for blogs. A blog shows either its own def and sel bitmaps or star
 * resources from a lazily built map. The two static builders turn an image or an avatar into a
 * marker bitmap on a new background thread, because Glide's FutureTarget.get blocks, and pass the
 * result to an OKK callback. On failure the error is printed and the callback is not called.
 */
package cn.cyvinex.mappy.models;

import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.app.MS_Application;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

//地图上的一个博客
public class MS_map_blog extends MS_LocationObject {
    public MS_Person user;
    public ArrayList<MS_Preview> previews; //预览的图片
    public Bitmap def;
    public Bitmap sel;
    public boolean show_img;   //是不是显示图片博客了
    public int show_level;
    public int liker_count;

    private BitmapDescriptor avatar;
    private boolean isRead;  //是否读过


    /**
     * Uses the def bitmap only when show_img is set, so def must be filled before then; otherwise
     * it uses the star1 default resource.
     */
    public BitmapDescriptor def_icon() {
        if (this.show_img) {
            return BitmapDescriptorFactory.fromBitmap(this.def);
        } else {
            return BitmapDescriptorFactory.fromResource(getIcons().get("start_1_def"));
        }
    }

    public BitmapDescriptor sel_icon() {
        if (this.show_img) {
            return BitmapDescriptorFactory.fromBitmap(this.sel);
        } else {
            return BitmapDescriptorFactory.fromResource(getIcons().get("start_sel"));
        }
    }


    /**
     * Built on the first getIcons call and kept for the life of the process; each key maps to a
     * mipmap resource id.
     */
    private static HashMap<String, Integer> icons;

    public static HashMap<String, Integer> getIcons() {
        if (MS_map_blog.icons == null) {

            MS_map_blog.icons = new HashMap<String, Integer>();
            MS_map_blog.icons.put("start_1_def", R.mipmap.world_icons_star1_def);
            MS_map_blog.icons.put("start_1_read", R.mipmap.world_icons_star1_read);

            MS_map_blog.icons.put("start_2_def", R.mipmap.world_icons_star2_def);
            MS_map_blog.icons.put("start_2_read", R.mipmap.world_icons_star2_read);

            MS_map_blog.icons.put("start_3_def", R.mipmap.world_icons_star3_def);
            MS_map_blog.icons.put("start_3_read", R.mipmap.world_icons_star3_read);


            MS_map_blog.icons.put("start_sel", R.mipmap.world_icons_star_sel);
        }

        return MS_map_blog.icons;
    }

    /**
     * Receives the finished bitmap on the worker thread, not the UI thread.
     */
    public interface OKK {
        void ok(Bitmap bitmap);
    }


    /**
     * A null remark returns at once without calling back; remark may be anything Glide can load.
     */
    public static void img_2_icon(final Object remark, final int img_size, final OKK callback) {
        if (remark == null) return;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FutureTarget<Bitmap> futureTarget = Glide.with(MS_Application.getContext()).asBitmap().load(remark).submit(img_size, img_size);
                    Bitmap user_bm = futureTarget.get();

                    //边框 宽度
                    final int border = 6;

                    // The canvas holds the image plus a 6 px white border on each side plus 12 px
                    // of shadow room on each side, e.g. img_size 100 gives a 100 + 12 + 24 = 136
                    // square.
                    Bitmap resultBitmap = Bitmap.createBitmap(img_size + border * 2 + 12 * 2, img_size + border * 2 + 12 * 2, Bitmap.Config.ARGB_8888);  //加了一个12的阴影

                    Canvas canvas = new Canvas(resultBitmap);
                    Paint paint_gou = new Paint();
                    paint_gou.setAntiAlias(true);
                    paint_gou.setFilterBitmap(true);
                    paint_gou.setDither(true);
                    canvas.drawARGB(0, 0, 0, 0);
                    paint_gou.setStyle(Paint.Style.FILL);
                    paint_gou.setColor(Color.WHITE);

                    // The white card spans 12 to img_size + 24, leaving the 12 px margin for the
                    // shadow.
                    Rect sel = new Rect(12, 12, img_size + border * 2 + 12, img_size + border * 2 + 12);
                    paint_gou.setShadowLayer(6f, 2f, 3f, 0x66000000);

                    RectF cardRect = new RectF(sel);
                    canvas.drawRoundRect(cardRect, 10, 10, paint_gou);
                    paint_gou.setShadowLayer(0f, 0f, 0f, 0);
                    // Drawn a second time without shadow so the card face is plain white over its
                    // own shadow.
                    canvas.drawRoundRect(new RectF(sel), 10, 10, paint_gou);

                    Bitmap canvasBitmap = Bitmap.createBitmap(img_size, img_size, Bitmap.Config.ARGB_8888);

                    Canvas canvas_user = new Canvas(canvasBitmap);

                    // A white rounded mask; SRC_IN then keeps the photo only where the mask is,
                    // rounding its corners.
                    canvas_user.drawRoundRect(new RectF(new Rect(0, 0, img_size, img_size)), 10, 10, paint_gou);
                    paint_gou.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas_user.drawBitmap(user_bm, new Rect(0, 0, img_size, img_size), new Rect(0, 0, img_size, img_size), paint_gou);

                    paint_gou.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    // SRC_ATOP keeps the rounded photo only over the card that is already opaque,
                    // placed border + 12 = 18 px in.
                    canvas.drawBitmap(canvasBitmap, new Rect(0, 0, img_size, img_size), new Rect(border + 12, border + 12, img_size + border + 12, img_size + border + 12), paint_gou);

                    if (callback != null) callback.ok(resultBitmap);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    /**
     * Builds a pin-shaped avatar marker: a shadowed white circle with a downward triangle and the
     * avatar cropped to a circle in the middle; rect_size widens the white ring around the avatar.
     */
    public static void avatar_2_icon(final String icon, final int size,final int rect_size,final OKK callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FutureTarget<Bitmap> futureTarget = Glide.with(MS_Application.getContext()).asBitmap().load(icon).submit(size, size);
                    Bitmap user_bm = futureTarget.get();

                    //边框宽度
                    int width = size + 12 + rect_size;
                    int height = size + 12 + rect_size;

                    // Extra height for the pin tip, e.g. size 100 and rect_size 20 give a 132 by
                    // 147 bitmap with span 15.
                    int span_circle_y = (int)Math.round(size*0.15);

                    Bitmap resultBitmap = Bitmap.createBitmap(width, height+span_circle_y, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(resultBitmap);
                    Paint paint_gou = new Paint();
                    paint_gou.setAntiAlias(true);
                    paint_gou.setFilterBitmap(true);
                    paint_gou.setDither(true);
                    canvas.drawARGB(0, 0, 0, 0);
                    paint_gou.setStyle(Paint.Style.FILL);
                    paint_gou.setColor(Color.WHITE);

                    paint_gou.setShadowLayer(6f, 2f, 3f, 0xAA000000);

                    // The circle's diameter is size + rect_size, e.g. radius 60 centred at (66,
                    // 66) in that example.
                    canvas.drawCircle(width / 2, height / 2, (size+rect_size)/2,paint_gou);

                    Path delta = new Path();
                    // The triangle runs from 25% to 75% of the width at 80% of the height, with
                    // its tip at height - 6 + span, e.g. (33, 105.6), (66, 141), (99, 105.6), so
                    // the tip sits below the circle.
                    delta.moveTo((width) * 0.25f,height*0.8f);
                    delta.lineTo((width) * 0.5f, height-6+span_circle_y);
                    delta.lineTo((width) * 0.75f,height*0.8f);
                    delta.close();
                    canvas.drawPath(delta,paint_gou);

                    paint_gou.setShadowLayer(0f, 0f, 0f, 0);
                    // Redrawn without shadow so the white shape covers the shadow that fell on it.
                    canvas.drawCircle(width/2,height/2, (size+rect_size)/2,paint_gou);
                    canvas.drawPath(delta,paint_gou);

                    Bitmap canvasBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    Canvas canvas_2 = new Canvas(canvasBitmap);

                    // A circular mask of diameter size; SRC_IN then crops the avatar to that
                    // circle.
                    canvas_2.drawCircle(size / 2, size / 2, size / 2,paint_gou);
                    paint_gou.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas_2.drawBitmap(user_bm, 0, 0, paint_gou);
                    paint_gou.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));

                    // Centred with offset (width - size) / 2, 16 px in the example; the paint
                    // still uses SRC_ATOP, so the avatar shows only over the white circle.
                    canvas.drawBitmap(canvasBitmap, (width-size)/2, (height-size)/2, paint_gou);

                    if (callback != null) callback.ok(resultBitmap);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
