/*
 * A scroll-change listener that holds a VaccineProductDetailsActivity, a ScrollView, a float, two
 * views, two ints and three more views. On every scroll change it passes everything except the
 * activity, in constructor order, to the activity's
 * _lambda$onCreate$6$VaccineProductDetailsActivity.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class _$$Lambda$VaccineProductDetailsActivity$NgYT1j0N_Ddm7DCqwSOICkhGWF8 implements ViewTreeObserver.OnScrollChangedListener {
    private final VaccineProductDetailsActivity f$0;
    private final ScrollView f$1;
    private final float f$2;
    private final View f$3;
    private final View f$4;
    private final int f$5;
    private final int f$6;
    private final View f$7;
    private final View f$8;
    private final View f$9;

    /**
     * The arguments are stored unchanged, and their order here is the order in which
     * onScrollChanged forwards them.
     */
    public _$$Lambda$VaccineProductDetailsActivity$NgYT1j0N_Ddm7DCqwSOICkhGWF8(VaccineProductDetailsActivity vaccineProductDetailsActivity, ScrollView scrollView, float f, View view, View view2, int i, int i2, View view3, View view4, View view5) {
        this.f$0 = vaccineProductDetailsActivity;
        this.f$1 = scrollView;
        this.f$2 = f;
        this.f$3 = view;
        this.f$4 = view2;
        this.f$5 = i;
        this.f$6 = i2;
        this.f$7 = view3;
        this.f$8 = view4;
        this.f$9 = view5;
    }

    @Override
    public final void onScrollChanged() {
        this.f$0._lambda$onCreate$6$VaccineProductDetailsActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
