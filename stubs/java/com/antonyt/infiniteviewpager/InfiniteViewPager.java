// Replacement for InfiniteViewPager, written for this project from its call sites (BannersViewer,
// HomeShoppingPage, ChannelStoreActivity). With an InfinitePagerAdapter it starts in the middle
// lap, so paging wraps around both ways; getCurrentItem/setCurrentItem speak in real positions
// (0 .. getRealCount()-1, and one past either end moves on around the loop), and when the pager
// comes to rest in the first or last lap it moves silently back to the middle lap. With any other
// adapter it is a plain ViewPager.
package com.antonyt.infiniteviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
        init();
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                int realCount = realCount();
                if (state == SCROLL_STATE_IDLE && realCount > 0) {
                    int lap = InfiniteViewPager.super.getCurrentItem() / realCount;
                    if (lap == 0 || lap == InfinitePagerAdapter.LAPS - 1) {
                        InfiniteViewPager.super.setCurrentItem(middle() + getCurrentItem(), false);
                    }
                }
            }
        });
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (realCount() > 0) {
            super.setCurrentItem(middle(), false);
        }
    }

    @Override
    public int getCurrentItem() {
        int realCount = realCount();
        return realCount > 0 ? super.getCurrentItem() % realCount : super.getCurrentItem();
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(toPagerPosition(item));
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(toPagerPosition(item), smoothScroll);
    }

    private int toPagerPosition(int item) {
        return realCount() > 0 ? super.getCurrentItem() + item - getCurrentItem() : item;
    }

    private int middle() {
        return realCount() * (InfinitePagerAdapter.LAPS / 2);
    }

    private int realCount() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof InfinitePagerAdapter ? ((InfinitePagerAdapter) adapter).getRealCount() : 0;
    }
}
