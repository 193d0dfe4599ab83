// Stand-in for the AMap SDK, written from the app's callers; it draws no tiles.
package com.amap.api.maps.model.animation;

import android.os.Handler;
import android.os.Looper;

/** A marker animation: only its timing is kept (start now, end after the duration on the main looper). */
public abstract class Animation {
    private long duration = 500;
    private AnimationListener listener;

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setAnimationListener(AnimationListener listener) {
        this.listener = listener;
    }

    /** Runs the animation's callbacks; used by Marker.startAnimation. */
    public boolean start() {
        final AnimationListener l = listener;
        if (l != null) {
            l.onAnimationStart();
            new Handler(Looper.getMainLooper()).postDelayed(l::onAnimationEnd, duration);
        }
        return true;
    }
}
