/*
 * A container that lets the user drag its content downward to close it and that detects single
 * taps. onInterceptTouchEvent watches each gesture: a down arms a delayed tap check, any move
 * cancels it, and a mostly downward single-finger move starts a drag, after which events go to
 * onTouchEvent. There the view is re-laid-out under the finger and the backdrop alpha is reported
 * through OnImageDragDownListener. On release it either asks the listener to close or animates
 * back to its origin. The width and height cached in onMeasure keep the size fixed while layout()
 * moves the view.
 */
package cn.cyvinex.mappy.ms_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.Date;

public class MS_Browser_Layout extends RelativeLayout {

    private float downX;
    private float downY;
    private boolean isDrag;
    private int width;
    private int height;

    /**
     * When false, drags are still detected but never intercepted, so child views keep receiving
     * the events.
     */
    public boolean enable_intercept_touch_event = true;

    private OnImageDragDownListener imageDragDownListener;
    private OnBrowserViewClickListener browserViewClickListener;

    private boolean is_click;
    private long down_time;

    /**
     * Top edge the view has been dragged to. On release, a value above 100 px closes the view and
     * anything less snaps it back.
     */
    private float move_to_Y;

    /**
     * Drag progress computed as move_to_Y / 1200, reported to the listener as backdrop alpha 1 −
     * back_alpha.
     */
    private float back_alpha;

    public MS_Browser_Layout(Context context) {
        super(context);
    }

    public MS_Browser_Layout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MS_Browser_Layout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                isDrag = false;

                // A down within 300 ms of the previous one clears is_click, so the check still
                // pending from the first tap also fires no click. Only an isolated tap reaches
                // click().
                is_click = true;
                if(new Date().getTime() - down_time < 300 && browserViewClickListener != null){
                    is_click = false;
                }
                will_click();

                down_time = new Date().getTime();
                break;
            case MotionEvent.ACTION_MOVE:
                is_click = false;
                // a mostly vertical single-finger drag downwards starts dragging
                if(ev.getY() - downY > Math.abs(ev.getX() - downX) * 2 && ev.getPointerCount() == 1){
                    downX = ev.getX();
                    downY = ev.getY();
                    isDrag = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                isDrag = false;
                break;
        }

        return isDrag && enable_intercept_touch_event;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are local to this view, which moves with each layout() call.
                // Each delta is therefore the step since the last move, and the view follows the
                // finger.
                float deltaX = ev.getX() - downX;
                float deltaY = ev.getY() - downY;


                move_to_Y = getTop() + deltaY;
                // A top of 300 px gives back_alpha 0.25 and a backdrop alpha of 0.75.
                back_alpha = move_to_Y / 1200;

                if(imageDragDownListener != null){
                    imageDragDownListener.change_alpha(1 - back_alpha);
                }

                layout((int)(getLeft() + deltaX),
                        (int)(getTop() + deltaY),
                        width + (int)(getLeft() + deltaX),
                        height + (int)(getTop() + deltaY));
                break;
            case MotionEvent.ACTION_UP:
                if(move_to_Y > 100){
                    if(imageDragDownListener != null){
                        imageDragDownListener.view_close(back_alpha);
                    }
                }
                else{
                    // The snap-back interpolates from the current bounds to (0, 0, width, height)
                    // while the backdrop alpha climbs from 1 − back_alpha back to 1.
                    final int cl = getLeft();
                    final int ct = getTop();
                    final int cr = getRight();
                    final int cb = getBottom();

                    ValueAnimator animator = new ValueAnimator();
                    animator.setDuration(300);
                    animator.setFloatValues(0,1);
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float f = (float) animation.getAnimatedValue();
                            layout((int)(cl - cl * f),
                                    (int)(ct - ct * f),
                                    (int)(cr - (cr - width) * f),
                                    (int)(cb - (cb - height) * f));
                            if(imageDragDownListener != null){
                                imageDragDownListener.change_alpha(1 - back_alpha + back_alpha * f);
                            }
                        }
                    });
                    animator.start();
                }

                isDrag = false;
                break;
        }

        return isDrag;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Cached because layout() during a drag must keep the measured size while changing only
        // the position.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    /**
     * Runs 300 ms after a down and calls click() only if no move and no quick second down cleared
     * is_click in the meantime.
     */
    private void will_click(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(is_click && browserViewClickListener != null){
                    browserViewClickListener.click();
                }
            }
        },300);
    }

    public void setImageDragDownListener(OnImageDragDownListener imageDragDownListener) {
        this.imageDragDownListener = imageDragDownListener;
    }

    public void setBrowserViewClickListener(OnBrowserViewClickListener browserViewClickListener) {
        this.browserViewClickListener = browserViewClickListener;
    }

    public interface OnImageDragDownListener{
        void change_alpha(float alpha);
        void view_close(float alpha);
    }

    public interface OnBrowserViewClickListener{
        void click();
        void double_click(float offx,float offy);
    }
}
