/*
 * Forwards a click to the owning HomeMainPageNew screen by storing, at construction, every
 * argument its onItemClick needs. The scroll view, text view, JSON data, layout, two ints and two
 * layout-parameter objects are fixed per listener, so each instance stands for one item's context.
 * On each click the clicked view is appended as the final argument.
 */
package com.bririvia.caihongyuer.UI.Main;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

public final class HomeMainPageNewClickListener implements View.OnClickListener {
    private final HomeMainPageNew homeMainPage;
    private final ScrollView scrollView;
    private final TextView textView;
    private final JSONObject data;
    private final LinearLayout linearLayout;
    private final int firstValue;
    private final int secondValue;
    private final LinearLayout.LayoutParams firstParams;
    private final LinearLayout.LayoutParams secondParams;

    public HomeMainPageNewClickListener(HomeMainPageNew homeMainPageNew, ScrollView scrollView, TextView textView, JSONObject jSONObject, LinearLayout linearLayout, int i1, int i2, LinearLayout.LayoutParams layoutParams, LinearLayout.LayoutParams layoutParams2) {
        this.homeMainPage = homeMainPageNew;
        this.scrollView = scrollView;
        this.textView = textView;
        this.data = jSONObject;
        this.linearLayout = linearLayout;
        this.firstValue = i1;
        this.secondValue = i2;
        this.firstParams = layoutParams;
        this.secondParams = layoutParams2;
    }

    @Override
    public final void onClick(View view) {
        // Passes the captured values in constructor order, with the clicked view last, so the
        // order must match onItemClick's parameter list.
        this.homeMainPage.onItemClick(this.scrollView, this.textView, this.data, this.linearLayout, this.firstValue, this.secondValue, this.firstParams, this.secondParams, view);
    }
}
