/*
 * Draws a map scale bar: a labelled horizontal line with end ticks, whose pixel length stands for
 * a round distance at the map's current zoom and center latitude. Calling refreshScaleView with
 * the AMap recomputes lineWidth and text, then requests layout and a redraw. onMeasure sizes the
 * view from those values and onDraw paints them. The rect field is shared: onDraw overwrites it
 * with the label's text bounds, and onMeasure and getHeightSize read its size, so measuring
 * follows the last drawn label.
 */
package cn.cyvinex.mappy.page_map.map_fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.amap.api.maps.AMap;
import com.autonavi.amap.mapcore.DPoint;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.amap.mapcore.VirtualEarthProjection;

/**
 * 高德地图的比例尺，跟随地图的缩放变化而变化。
 */
public class MS_MapScaleView extends View {

    //比例尺的最大宽度
    private final static int maxWidth = 150;

    //比例尺的缩放倍数
    private final static float defaultScale = 1;

    //比例尺数值
    private String text = "";

    //比例尺的线宽
    private int lineWidth = 50;

    //比例尺控件的 高度
    private int viewHeight;

    /**
     * Starts 0 wide and 40 tall, and that size is what measuring uses until a label has been
     * drawn.
     */
    private Rect rect;
    private Paint linePaint;
    private Paint textPaint;

    private IPoint point;

    //1dp 等于运行设备的几个像素点
    private float dp1 = 0;

    //给系统常用的级别指定对应的比例尺长度
    private final int[] level = new int[]{10000000, 5000000, 2000000, 1000000,
            500000, 200000, 100000, 50000,
            30000, 20000, 10000, 5000,
            2000, 1000, 500, 200,
            100, 50, 25, 10, 5};

    /*
    比例尺 控件
     */
    public MS_MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        rect = new Rect(0, 0, 0, 40);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2);
        linePaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);

        dp1 = getDp1(context);

        point = new IPoint();
    }

    // 绘制比例尺上面的比例尺信息
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 如果text为空（还没赋值），或者没有比例尺的宽度。则直接返回
        if (text == null || text.equals("") || lineWidth == 0) {
            return;
        } else {
            // 绘制 比例尺数值
            textPaint.getTextBounds(text, 0, text.length(), rect);
            // The label baseline sits the text height minus 5 above the bottom; after the shift
            // below, y equals viewHeight, so the line lies on the bottom edge with 3dp ticks
            // rising at both ends.
            int y = viewHeight - rect.height() + 5;
            canvas.drawText(text,
                    (lineWidth - rect.width()) / 2, y, textPaint);

            // 绘制 比例尺线

            // 所有的线表示的坐标都是顶点为左上角

            //线的上下移动位置
            y += rect.height() - 5;

            //线的左右移动 位置
            float linePos = 1;

            canvas.drawLine(linePos, y - dp1 * 3, linePos, y + 1, linePaint);

            canvas.drawLine(linePos, y - 1, lineWidth, y - 1, linePaint);

            canvas.drawLine(lineWidth, y - dp1 * 3, lineWidth, y + 1, linePaint);

        }

    }

    /**
     * 修改比例尺
     *
     * @param aMap 高德地图对象
     */
    public void refreshScaleView(AMap aMap) {
        if (aMap == null) {
            return;
        }
        // Despite its name, this ends up holding the bar's length in pixels.
        int meterOfOnePixel = 0;//缩放后比例尺控件的宽度

        try {
            //获取当前比例尺
            float mZoom = aMap.getCameraPosition().zoom;

            // 获取地图中心点的像素坐标
            aMap.getP20MapCenter(point);
            // The center is read in zoom-20 pixel coordinates and converted back to latitude,
            // because meters per pixel scale with cos(latitude).
            if (point != null) {
                // 由像素坐标系转换为经纬度
                DPoint p1 = VirtualEarthProjection.pixelsToLatLong(point.x, point.y, 20);
                //获取地理坐标数值
                double latitude = p1.y;
                //定义缩放比例
                double scanle = defaultScale;
                //由比例尺算出的1像素代表多少米距离
                double distance = scanle
                        * (float) (Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * 6378137 / (Math.pow(2, mZoom) * 256));

                //根据缩放级别选取比例尺长度，宽度超过最大值时提高级别
                int meterOfLine = this.level[(int) mZoom];
                // level holds round distances in meters indexed by integer zoom, from 10000000 at
                // index 0 to 5 at index 20. For example, at the equator and zoom 10, meters per
                // pixel is 2π·6378137/(1024·256) ≈ 152.9; level[10] is 10000, so the bar is
                // 10000/152.9 ≈ 65 px, labelled "10km".
                meterOfOnePixel = (int) (meterOfLine / distance);
                String meterValue = formatDistance(meterOfLine);
                // While the bar would exceed 150 px, the loop steps to the next zoom's shorter
                // distance; it stops once zoom is 19 or more, even if the bar is still wider.
                while (meterOfOnePixel > maxWidth) {
                    if (mZoom >= 19) {
                        break;
                    }
                    mZoom++;
                    meterOfLine = this.level[(int) mZoom];
                    meterOfOnePixel = (int) (meterOfLine / distance);
                    meterValue = formatDistance(meterOfLine);
                }

                lineWidth = meterOfOnePixel;
                text = meterValue;
                p1.recycle();
                // requestLayout is needed because the measured width depends on lineWidth and the
                // label.
                requestLayout();
                invalidate();
            }
        } catch (Throwable e) {
            // Failures from the map calls are printed and not rethrown.
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int width = widthSize;
        // Unless the width is exact, it is the larger of the bar width and the label width, plus
        // 2, capped by the given size under AT_MOST.
        if (widthMode != MeasureSpec.EXACTLY) {
            int max = lineWidth;
            if (max < rect.width()) {
                max = rect.width();
            }
            width = max + 2;
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }
        viewHeight = getHeightSize(heightMeasureSpec);
        setMeasuredDimension(width, viewHeight);
    }

    private int getHeightSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int result = 0;

        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                // The label height plus 5, the 3dp tick height and 1 px.
                result = (int) (5 + rect.height() + dp1 * 3 + 1);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = Math.max((int) (5 + rect.height() + dp1 * 3 + 1),
                        size);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * After this, onDraw returns at once because text is null.
     */
    public void destroy() {
        linePaint = null;
        textPaint = null;
        rect = null;
        text = null;
        point = null;
    }

    private String formatDistance(int distance) {
        String result = "";
        if (distance < 1000) {
            result = distance + "m";
        } else {
            // Integer division; every table entry of 1000 or more is a whole number of kilometres,
            // so no remainder is lost for those.
            result = (distance / 1000) + "km";
        }
        return result;
    }

    private int getDp1(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float scale = dm.density;
        // Pixels per dp, rounded to the nearest whole number; for example, a density of 2.75 gives
        // 3.
        return (int) (1 * scale + 0.5f);
    }
}
