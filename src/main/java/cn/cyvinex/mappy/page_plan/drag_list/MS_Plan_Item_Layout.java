/*
 * A plan-list row that inflates one of two item layouts and turns horizontal finger drags into an
 * animated change of the inner page's layout weight, plus a separately animated bottom gap.
 * onTouchEvent tracks the change between move events and calls show_delete on a leftward drag, and
 * hiden_delete on a rightward drag or on release. Both share one 300 ms animator that runs the
 * weight between 0 and 30 in opposite directions. show_space and hiden_space change only the
 * page's bottom margin, by animation and at once respectively. Every change casts the page's
 * params to LinearLayout params, so the page's parent must be a LinearLayout or the cast throws.
 */
package cn.cyvinex.mappy.page_plan.drag_list;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.cyvinex.mappy.R;
import cn.cyvinex.mappy.utils.Utils;

public class MS_Plan_Item_Layout extends RelativeLayout {

    private int type;
    private RelativeLayout root;
    private RelativeLayout page;
    private ValueAnimator valueAnimator;
    private ValueAnimator spaceAnimator;


    /**
     * Height of the bottom gap: 30 dp in pixels, the end value of show_space.
     */
    private int space;

    /**
     * Last touch coordinates; both zero means they are not yet seeded for the current gesture.
     */
    private float x_last , y_last;


    public MS_Plan_Item_Layout(Context context, int type) {
        super(context);
        this.type = type;

        // Type 0 picks the standard item layout and its page id; any other value picks the hand
        // layout.
        if( type == 0) {
            root = (RelativeLayout) inflate(getContext(),R.layout.ms_plan_item,this);
            page = root.findViewById(R.id.ms_plan_item_page);
        } else {
            root = (RelativeLayout) inflate(getContext(), R.layout.ms_plan_item_hand,this);
            page = root.findViewById(R.id.ms_plan_item_hand_page);
        }
        space = Utils.dip2px(getContext(),30);

        // Shared by show_delete and hiden_delete; hiden_delete reads its 0..30 range backwards as
        // 30..0.
        valueAnimator = new ValueAnimator();
        valueAnimator.setDuration(300);
        valueAnimator.setFloatValues(0,30);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Zeroing marks a new gesture, so the first move seeds the coordinates instead of
                // measuring a jump from the previous gesture's last position.
                x_last = 0;
                y_last = 0;
                break;

            case MotionEvent.ACTION_MOVE:
            {
                // The check uses the sum, so a real position whose x and y add up to zero is also
                // treated as unseeded.
                if( (x_last + y_last) == 0 ){
                    x_last = event.getX();
                    y_last = event.getY();
                }

                // Positive dx means the finger moved left since the last event; e.g. x 200 then
                // 180 gives dx 20, past the 16 px threshold, so the delete area opens.
                float dx = x_last - event.getX();
                float dy = y_last - event.getY();
                x_last = event.getX();
                y_last = event.getY();

                // Only a mostly horizontal move is consumed here; a vertical move falls through to
                // super.
                if( dx * dx > dy * dy) {
                    if ( dx > 16) {
                        show_delete();
                    } if (dx < -16) {
                        hiden_delete();
                    }
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                // Release always asks to close; hiden_delete returns early if the row is already
                // closed or an animation is running.
                hiden_delete();
                break;
        }



        return super.onTouchEvent(event);
    }

    private void show_delete() {
        // A running animation is not interrupted, so drags in the opposite direction are ignored
        // until it ends.
        if( valueAnimator.isRunning()) return;

        LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) page.getLayoutParams();
        // Weight above 1 means the row is already open, since opening ends at 30.
        if( rlp.weight > 1) return;

        // The animator is shared, so the closing listener must be removed or it would also write
        // the weight.
        valueAnimator.removeAllUpdateListeners();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                rlp.weight = value;
                page.requestLayout();
            }
        });
        valueAnimator.start();
    }
    private void hiden_delete() {
        if( valueAnimator.isRunning()) return;
        LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) page.getLayoutParams();
        // Weight below 1 means already closed, since closing ends at 30 - 30 = 0.
        if(rlp.weight < 1 ) return;


        valueAnimator.removeAllUpdateListeners();
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                rlp.weight = 30 - value;
                page.requestLayout();
            }
        });
        valueAnimator.start();
    }

    public void show_space() {
        LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) page.getLayoutParams();
        // A margin above zero means the gap is shown or still growing, so a repeated call does
        // nothing.
        if( rlp.bottomMargin > 0 ) return;

        ValueAnimator pV = new ValueAnimator();
        // Kept so hiden_space can cancel it mid-run; only the most recent animator is held.
        spaceAnimator = pV;
        pV.setDuration(200);
        pV.setFloatValues(0,1);
        pV.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();

                // Scales the margin from 0 to space; e.g. halfway with space 90 px gives 45 px.
                rlp.setMargins(0,0,0,(int) (space * value));
                page.requestLayout();
            }
        });
        pV.start();
    }
    public void hiden_space() {
        // Cancel first, or a pending update would set the margin again after it is cleared here.
        if (spaceAnimator != null) spaceAnimator.cancel();
        LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) page.getLayoutParams();
        rlp.setMargins(0,0,0,0);
        page.requestLayout();
    }
}
