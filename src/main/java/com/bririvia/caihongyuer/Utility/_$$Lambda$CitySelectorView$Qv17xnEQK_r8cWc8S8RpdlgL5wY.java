/*
 * Click listener that keeps a CitySelectorView and twelve further values captured at construction
 * and, on every click, calls that view's _lambda$null$4$CitySelectorView with them plus the
 * clicked view. It has no other state or logic.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java8.util.function.Consumer;

import org.json.JSONObject;

public final class _$$Lambda$CitySelectorView$Qv17xnEQK_r8cWc8S8RpdlgL5wY implements View.OnClickListener {
    private final CitySelectorView f$0;
    private final Activity f$1;
    private final ViewGroup f$10;
    private final LinearLayout.LayoutParams f$11;
    private final LinearLayout.LayoutParams f$12;
    private final int f$2;
    private final int f$3;
    private final Consumer f$4;
    private final JSONObject f$5;
    private final AppController f$6;
    private final LinearLayout f$7;
    private final TextView f$8;
    private final ScrollView f$9;

    public _$$Lambda$CitySelectorView$Qv17xnEQK_r8cWc8S8RpdlgL5wY(CitySelectorView citySelectorView, ScrollView scrollView, TextView textView, AppController appController, JSONObject jSONObject, LinearLayout linearLayout, Activity activity, int i, int i2, Consumer consumer, ViewGroup viewGroup, LinearLayout.LayoutParams layoutParams, LinearLayout.LayoutParams layoutParams2) {
        this.f$0 = citySelectorView;
        this.f$9 = scrollView;
        this.f$8 = textView;
        this.f$6 = appController;
        this.f$5 = jSONObject;
        this.f$7 = linearLayout;
        this.f$1 = activity;
        this.f$2 = i;
        this.f$3 = i2;
        this.f$4 = consumer;
        this.f$10 = viewGroup;
        this.f$11 = layoutParams;
        this.f$12 = layoutParams2;
    }

    public final void onClick(View view) {
        this.f$0._lambda$null$4$CitySelectorView(this.f$9, this.f$8, this.f$6, this.f$5, this.f$7, this.f$1, this.f$2, this.f$3, this.f$4, this.f$10, this.f$11, this.f$12, view);
    }
}
