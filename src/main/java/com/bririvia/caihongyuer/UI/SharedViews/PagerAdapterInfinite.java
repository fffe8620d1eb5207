/*
 * Supplies InfinitePagerAdapter with a real count taken from the banner array rather than from the
 * wrapped adapter.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.support.v4.view.PagerAdapter;

import com.antonyt.infiniteviewpager.InfinitePagerAdapter;

import org.json.JSONArray;

/**
 * Loops a banner adapter for InfiniteViewPager. The wrapped adapter may hold the banners repeated
 * several times over; the real count is the number of distinct banners, so the pager's current
 * item and the indicator's dots run over the banners themselves. The wrapped adapter's first
 * banners.length() pages must be the banners in order.
 */
public class PagerAdapterInfinite extends InfinitePagerAdapter {
    private final JSONArray banners;

    public PagerAdapterInfinite(PagerAdapter adapter, JSONArray banners) {
        super(adapter);
        this.banners = banners;
    }

    @Override
    public int getRealCount() {
        // Read on each call, so it follows the array. An empty array gives 0, which
        // InfiniteCircleIndicator guards against.
        return banners.length();
    }
}
