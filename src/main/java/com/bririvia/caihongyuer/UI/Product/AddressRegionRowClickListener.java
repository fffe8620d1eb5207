/*
 * Binds one region row to its context, so that a tap is routed back to
 * AddressAdapter.onRegionRowClicked with the row's list, area, level and text view.
 */
package com.bririvia.caihongyuer.UI.Product;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The click listener of a row in the region picker: it stores the adapter, the level's list of
 * rows, the row's area, its level and its text view, all fixed at construction.
 */
public final class AddressRegionRowClickListener implements View.OnClickListener {
    private final CreateAddressActivity.AddressAdapter addressAdapter;
    private final LinearLayout linearLayout;
    /**
     * The area object itself. The adapter stores this reference as the row's selection, and
     * replies for the next level are matched against it by identity.
     */
    private final JSONObject area;
    private final int level;
    private final TextView textView;

    public AddressRegionRowClickListener(CreateAddressActivity.AddressAdapter addressAdapter, LinearLayout linearLayout, JSONObject area, int level, TextView textView) {
        this.addressAdapter = addressAdapter;
        this.linearLayout = linearLayout;
        this.area = area;
        this.level = level;
        this.textView = textView;
    }

    @Override
    public final void onClick(View view) {
        // Each click passes the stored values, then the clicked view, in that order to the
        // adapter's method.
        this.addressAdapter.onRegionRowClicked(this.linearLayout, this.area, this.level, this.textView, view);
    }
}
