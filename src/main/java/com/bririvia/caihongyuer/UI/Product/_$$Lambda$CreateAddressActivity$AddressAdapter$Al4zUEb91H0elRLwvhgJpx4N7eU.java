package com.bririvia.caihongyuer.UI.Product;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * A click listener that stores the adapter, a layout, a JSON object, an int and a text view, all
 * fixed at construction.
 */
public final class _$$Lambda$CreateAddressActivity$AddressAdapter$Al4zUEb91H0elRLwvhgJpx4N7eU implements View.OnClickListener {
    private final CreateAddressActivity.AddressAdapter f$0;
    private final LinearLayout f$1;
    private final JSONObject f$2;
    private final int f$3;
    private final TextView f$4;

    public _$$Lambda$CreateAddressActivity$AddressAdapter$Al4zUEb91H0elRLwvhgJpx4N7eU(CreateAddressActivity.AddressAdapter addressAdapter, LinearLayout linearLayout, JSONObject jSONObject, int i, TextView textView) {
        this.f$0 = addressAdapter;
        this.f$1 = linearLayout;
        this.f$2 = jSONObject;
        this.f$3 = i;
        this.f$4 = textView;
    }

    @Override
    public final void onClick(View view) {
        // Each click passes the stored values, then the clicked view, in that order to the
        // adapter's method.
        this.f$0._lambda$initializeLevel$2$CreateAddressActivity$AddressAdapter(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
