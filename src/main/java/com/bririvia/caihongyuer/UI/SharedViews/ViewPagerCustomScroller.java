/*
 * A Scroller whose scrolls always run for its stored duration and ignore the duration the caller
 * passes.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ViewPagerCustomScroller extends Scroller {
    private int mDuration = 0;
    /**
     * Bounds for setCustomDuration; the constructor stores its duration without applying them.
     */
    private static final int MAX = 3000;
    private static final int MIN = 0;

    public ViewPagerCustomScroller(Context context, Interpolator interpolator, int duration) {
        super(context, interpolator);
        mDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is replaced by mDuration.
        super.startScroll(startX, startY, dx, dy, mDuration);
    }

    public int getCustomDuration() {
        return mDuration;
    }

    public void setCustomDuration(int duration) {
        // Clamps to [0, 3000]: for example, 5000 becomes 3000 and -10 becomes 0.
        if(duration<=MIN) {
            mDuration = MIN;
        } else if(duration>=MAX) {
            mDuration = MAX;
        } else {
            mDuration = duration;
        }
    }
}
