/*
 * RxJava Consumer that keeps a CitySelectorView and nine further values and, for each emitted
 * item, calls that view's _lambda$null$2$CitySelectorView with them and the item. Nothing else is
 * stored or computed.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

public final class _$$Lambda$CitySelectorView$FsQd3pR_iTbCrJmfxzwg6Fh937U implements Consumer {
    private final CitySelectorView f$0;
    private final Activity f$1;
    private final ViewGroup f$10;
    private final LinearLayout.LayoutParams f$11;
    private final LinearLayout.LayoutParams f$12;
    private final int f$2;
    private final int f$3;
    private final java8.util.function.Consumer f$4;
    private final TextView f$5;
    private final LinearLayout f$6;

    public _$$Lambda$CitySelectorView$FsQd3pR_iTbCrJmfxzwg6Fh937U(CitySelectorView citySelectorView, TextView textView, LinearLayout linearLayout, Activity activity, int i, int i2, java8.util.function.Consumer consumer, ViewGroup viewGroup, LinearLayout.LayoutParams layoutParams, LinearLayout.LayoutParams layoutParams2) {
        this.f$0 = citySelectorView;
        this.f$5 = textView;
        this.f$6 = linearLayout;
        this.f$1 = activity;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = consumer;
        this.f$10 = viewGroup;
        this.f$11 = layoutParams;
        this.f$12 = layoutParams2;
    }

    /**
     * The item is cast to ApiResultStatus, so emitting any other type throws ClassCastException.
     * Arguments go out in constructor order (f$5 to f$12), not f$ order.
     */
    public final void accept(Object obj) {
        this.f$0._lambda$null$2$CitySelectorView(this.f$5, this.f$6, this.f$1, this.f$2, this.f$3, this.f$4, this.f$10, this.f$11, this.f$12, (ApiResultStatus) obj);
    }
}
