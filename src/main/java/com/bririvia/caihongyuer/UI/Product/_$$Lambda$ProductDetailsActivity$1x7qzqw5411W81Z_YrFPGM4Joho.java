/*
 * A scroll-change listener that holds a ProductDetailsActivity, a ScrollView, a float, two views,
 * an int and two more views. On every scroll change it passes everything except the activity, in
 * constructor order, to the activity's _lambda$onCreate$6$ProductDetailsActivity.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class _$$Lambda$ProductDetailsActivity$1x7qzqw5411W81Z_YrFPGM4Joho implements ViewTreeObserver.OnScrollChangedListener {
    private final ProductDetailsActivity f$0;
    private final ScrollView f$1;
    private final float f$2;
    private final View f$3;
    private final View f$4;
    private final int f$5;
    private final View f$6;
    private final View f$7;

    /**
     * The arguments are stored unchanged, and their order here is the order in which
     * onScrollChanged forwards them.
     */
    public _$$Lambda$ProductDetailsActivity$1x7qzqw5411W81Z_YrFPGM4Joho(ProductDetailsActivity productDetailsActivity, ScrollView scrollView, float f, View view, View view2, int i, View view3, View view4) {
        this.f$0 = productDetailsActivity;
        this.f$1 = scrollView;
        this.f$2 = f;
        this.f$3 = view;
        this.f$4 = view2;
        this.f$5 = i;
        this.f$6 = view3;
        this.f$7 = view4;
    }

    @Override
    public final void onScrollChanged() {
        this.f$0._lambda$onCreate$6$ProductDetailsActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
