/*
 * A PagerAdapter that gives each page its own layout from the layouts array and pairs each page
 * view with a ViewPagerItem returned by the onCreatePageView callback, stored by position. With
 * caching on, each view is inflated and handed to the callback once and then reused. With caching
 * off, a new view and item are made on every instantiate, and the old item is destroyed first. An
 * internal page-change listener tells the previous item it was unselected and the new one it was
 * selected, then relays every event to an optional outside listener. The SimpleActivityLifeCycle
 * methods pass resume, pause and destroy to every item that has been created.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.functions.BiFunction;

public class ViewPagerAdapter extends PagerAdapter implements SimpleActivityLifeCycle {
    private final Activity activity;
    private final ViewPager viewPager;

    public ViewPager getViewPager() {
        return viewPager;
    }

    final private LayoutInflater layoutInflater;
    final private int[] layouts;
    /**
     * Starts at the index given to the factory, so the first real page change unselects the
     * correct item.
     */
    private int selectedPageIndex;
    final private ViewPagerItem[] viewPagerItems;
    /**
     * Null when caching is off; that null is what instantiateItem branches on.
     */
    final private View[] cachedViews;
    final private ViewPager.OnPageChangeListener otherPageChangeListener;
    final private BiFunction<Integer,View,ViewPagerItem> onCreatePageView;
    final private ViewPager.OnPageChangeListener mainPageListener;

    public static ViewPagerAdapter createAdapterAndAttach(Activity activity, final int[] layouts, boolean cacheViews, ViewPager viewPager, int selectedPageIndex,ViewPager.OnPageChangeListener otherPageChangeListener,BiFunction<Integer,View,ViewPagerItem> onCreatePageView) {
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(activity, viewPager, layouts, cacheViews, selectedPageIndex, otherPageChangeListener, onCreatePageView);
        viewPager.setAdapter(viewPagerAdapter);
        // The listener is attached only after the current item is set, so this initial selection
        // is not relayed as a page change.
        viewPager.setCurrentItem(selectedPageIndex);
        viewPagerAdapter.attachPageListener();
        return viewPagerAdapter;
    }

    /**
     * Always adds the same listener object, so detachPageListener removes exactly what this added.
     */
    public void attachPageListener() {
        viewPager.addOnPageChangeListener(mainPageListener);
    }

    public void detachPageListener() {
        viewPager.removeOnPageChangeListener(mainPageListener);
    }

    private ViewPagerAdapter(Activity activity, ViewPager viewPager, final int[] layouts, boolean cacheViews, int selectedPageIndex, ViewPager.OnPageChangeListener otherPageChangeListener,BiFunction<Integer,View,ViewPagerItem> onCreatePageView) {
        this.selectedPageIndex = selectedPageIndex;
        this.activity = activity;
        this.viewPager = viewPager;
        // One slot per layout. getCount also reads this length, so the page count equals
        // layouts.length.
        viewPagerItems = new ViewPagerItem[layouts.length];
        this.cachedViews = cacheViews ? new View[layouts.length] : null;
        this.layouts = layouts;
        this.otherPageChangeListener = otherPageChangeListener;
        this.onCreatePageView = onCreatePageView;
        layoutInflater = LayoutInflater.from(activity);

        mainPageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (ViewPagerAdapter.this.otherPageChangeListener != null) {
                    ViewPagerAdapter.this.otherPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Example: moving from page 0 to page 2 calls item 0 with onPageUnSelected(2),
                    // then item 2 with onPageSelected(). An item that has not been created yet
                    // throws here, and that is caught.
                    if (ViewPagerAdapter.this.selectedPageIndex != position) {
                        viewPagerItems[ViewPagerAdapter.this.selectedPageIndex].onPageUnSelected(position);
                    }
                    ViewPagerAdapter.this.selectedPageIndex = position;
                    viewPagerItems[ViewPagerAdapter.this.selectedPageIndex].onPageSelected();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The outside listener is still notified even if an item callback failed.
                if (ViewPagerAdapter.this.otherPageChangeListener != null) {
                    ViewPagerAdapter.this.otherPageChangeListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (ViewPagerAdapter.this.otherPageChangeListener != null) {
                    ViewPagerAdapter.this.otherPageChangeListener.onPageScrollStateChanged(state);
                }
            }
        };
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        if (cachedViews == null) {
            // Uncached path: a fresh view on every call, and the previous item for this position
            // is destroyed before the callback replaces it.
            view = layoutInflater.inflate(layouts[position], container, false);
            try {
                if(viewPagerItems[position]!=null) {
                    viewPagerItems[position].onPageDestroyed();
                }
                viewPagerItems[position] = onCreatePageView.apply(position,view);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Cached path: the callback runs only when a position is first inflated. Later calls
            // reuse both the view and its existing item.
            view = cachedViews[position];
            if (cachedViews[position] == null) {
                view = layoutInflater.inflate(layouts[position], container, false);
                cachedViews[position] = view;

                try {
                    viewPagerItems[position] = onCreatePageView.apply(position,view);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        // A reused cached view can be added again because destroyItem removed it from the
        // container.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. The item stays in viewPagerItems and is not destroyed.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return viewPagerItems.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key.
        return view == object;
    }

    @Override
    public void onResume() {
        try {
            // Null slots belong to pages never instantiated and are skipped. An exception from one
            // item stops the loop for the remaining items.
            for (ViewPagerItem viewPagerItem : viewPagerItems) {
                if (viewPagerItem != null) {
                    viewPagerItem.onResume();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            for (ViewPagerItem viewPagerItem : viewPagerItems) {
                if (viewPagerItem != null) {
                    viewPagerItem.onPause();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            for (ViewPagerItem viewPagerItem : viewPagerItems) {
                if (viewPagerItem != null) {
                    // The items stay in the array after this call.
                    viewPagerItem.onPageDestroyed();
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
