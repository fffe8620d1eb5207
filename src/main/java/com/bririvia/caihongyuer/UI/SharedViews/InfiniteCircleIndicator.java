/*
 * Feeds CircleIndicator from an InfiniteViewPager. setViewPager either hands a plain pager
 * straight to CircleIndicator, or builds the mirror pager, attaches the indicator to it and adds a
 * listener to the infinite pager that moves the mirror on every selection. The listener from an
 * earlier call is removed first, so only the latest pager moves the dots.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;
import com.antonyt.infiniteviewpager.InfiniteViewPager;

import me.relex.circleindicator.CircleIndicator;

/**
 * A CircleIndicator for InfiniteViewPager: one dot per real page, whatever lap the pager is on.
 * CircleIndicator counts the adapter's pages and takes page positions as dot indexes, so it is
 * given a never-laid-out mirror pager with the real page count, kept on the real position of the
 * infinite pager.
 */
public class InfiniteCircleIndicator extends CircleIndicator {
    private ViewPager infiniteViewPager;
    /**
     * Null when the last pager went straight to CircleIndicator, so the next call has nothing to
     * remove.
     */
    private ViewPager.OnPageChangeListener infinitePageChangeListener;

    public InfiniteCircleIndicator(Context context) {
        super(context);
    }

    public InfiniteCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfiniteCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setViewPager(InfiniteViewPager viewPager) {
        // A pager set before stops moving these dots.
        if (infiniteViewPager != null && infinitePageChangeListener != null) {
            infiniteViewPager.removeOnPageChangeListener(infinitePageChangeListener);
        }
        infiniteViewPager = viewPager;
        infinitePageChangeListener = null;

        // A pager with no adapter also lands here, because instanceof is false for null.
        if (!(viewPager.getAdapter() instanceof InfinitePagerAdapter)) {
            super.setViewPager(viewPager);
            return;
        }

        // Read once, so pages added to the wrapped adapter later are not seen by the mirror or by
        // the modulo below.
        final int realCount = ((InfinitePagerAdapter) viewPager.getAdapter()).getRealCount();
        // Never attached, so it is never laid out: setCurrentItem only records the item and tells
        // its listeners, CircleIndicator's among them, and no page is ever instantiated.
        final ViewPager mirror = new ViewPager(getContext());
        mirror.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return realCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // InfiniteViewPager reports its current item as a real position.
        mirror.setCurrentItem(viewPager.getCurrentItem(), false);
        super.setViewPager(mirror);

        infinitePageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Listeners get the pager's own position, which runs over every lap.
                if (realCount > 0) {
                    // For 4 real pages, position 9 selects dot 1. The guard keeps an empty adapter
                    // from dividing by zero.
                    mirror.setCurrentItem(position % realCount, false);
                }
            }
        };
        // Kept in infinitePageChangeListener so the next setViewPager call can take it off this
        // pager.
        viewPager.addOnPageChangeListener(infinitePageChangeListener);
    }
}
