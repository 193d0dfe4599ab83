/*
 * Each test gets a fresh activity holding a 480 x 300 RecyclerView of four cards laid out by
 * StackLayoutManager, and every OnCallback call is recorded as a string in events. The tests
 * compare the whole order of those strings. It starts with onMoveing for each position passed and
 * then onMoved once the manager settles. For a smooth scroll, the callback handed to
 * smoothScrollToPosition comes last.
 */
package cn.cyvinex.mappy.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * StackLayoutManager's callbacks, which the travel, plan and circle map screens follow with the map
 * camera; a RecyclerView of four 200 px cards, as those screens set it up.
 */
@RunWith(RobolectricTestRunner.class)
public class StackLayoutManagerTest {
    /**
     * Ordered record of callbacks, which a test clears when it starts a new phase so each
     * assertion sees only its own calls.
     */
    private final List<String> events = new ArrayList<>();
    private StackLayoutManager stack;
    private RecyclerView rv;

    @Before
    public void cards() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        stack = new StackLayoutManager(activity);
        stack.onMovingLisener(new StackLayoutManager.OnCallback() {
            @Override
            public void onMoveing(int position) {
                events.add("moving " + position);
            }

            @Override
            public void onMoved(int position) {
                events.add("moved " + position);
            }
        });
        rv = new RecyclerView(activity);
        rv.setLayoutManager(stack);
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                View card = new View(parent.getContext());
                // Cards are 200 wide and 100 tall, and the drag test's distance is measured
                // against the 200 px width.
                card.setLayoutParams(new RecyclerView.LayoutParams(200, 100));
                return new RecyclerView.ViewHolder(card) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        // Idling the main looper after setContentView lets the RecyclerView lay out its cards
        // before a test scrolls or drags.
        activity.setContentView(rv, new ViewGroup.LayoutParams(480, 300));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void smoothScrollEndsWithMovedAndFocusAnimEndMoveReportsMoved() {
        stack.smoothScrollToPosition(2, () -> events.add("focus end"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // From card 0 to card 2 the manager reports each card passed and settles with moved 2;
        // only then does the focus callback run.
        assertEquals(Arrays.asList("moving 1", "moving 2", "moved 2", "focus end"), events);
        events.clear();
        // moveToPosition jumps with no animation: a single moved, with no moving calls, already
        // recorded when it returns.
        stack.moveToPosition(1);
        assertEquals(Arrays.asList("moved 1"), events);
    }

    @Test
    public void slowDragPastHalfACardSettlesOnTheNextCard() {
        long t = SystemClock.uptimeMillis();
        // The drag runs from x 300 to x 150, 150 px to the left, which is more than half of a 200
        // px card. It moves 25 px every 200 ms, so it is slow and the card is chosen by distance.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        for (int i = 1; i <= 6; i++) {
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, 300 - 25 * i, 50, 0));
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 150, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("moving 1", "moved 1"), events);
    }
}
