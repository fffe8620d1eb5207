/*
 * Click listener that keeps five values and, on every click, passes them plus the clicked view to
 * the static VaccineCategorySelectorView._lambda$null$2.
 */
package com.bririvia.caihongyuer.Utility;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java8.util.function.Consumer;

import org.json.JSONObject;

public final class _$$Lambda$VaccineCategorySelectorView$ojaMVjraOCY7wY11Vb2hXRVDUkk implements View.OnClickListener {
    private final View f$0;
    private final ViewGroup f$1;
    private final JSONObject f$2;
    private final Consumer f$3;
    private final TextView f$4;

    public _$$Lambda$VaccineCategorySelectorView$ojaMVjraOCY7wY11Vb2hXRVDUkk(TextView textView, Consumer consumer, JSONObject jSONObject, ViewGroup viewGroup, View view) {
        this.f$4 = textView;
        this.f$3 = consumer;
        this.f$2 = jSONObject;
        this.f$1 = viewGroup;
        this.f$0 = view;
    }

    /**
     * Forwarding order f$4, f$3, f$2, f$1, f$0 matches the constructor's parameter order.
     */
    public final void onClick(View view) {
        VaccineCategorySelectorView._lambda$null$2(this.f$4, this.f$3, this.f$2, this.f$1, this.f$0, view);
    }
}
