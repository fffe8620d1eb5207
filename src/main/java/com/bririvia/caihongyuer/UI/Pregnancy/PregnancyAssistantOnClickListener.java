/*
 * Forwards each click to a method on PregnancyAssistantActivity, passing a TextView, a
 * HorizontalScrollView and three ints fixed at construction.
 */
package com.bririvia.caihongyuer.UI.Pregnancy;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

public final /* synthetic */ class PregnancyAssistantOnClickListener implements View.OnClickListener {
    private final /* synthetic */ PregnancyAssistantActivity f$0;
    private final /* synthetic */ TextView f$1;
    private final /* synthetic */ HorizontalScrollView f$2;
    private final /* synthetic */ int f$3;
    private final /* synthetic */ int f$4;
    private final /* synthetic */ int f$5;

    /**
     * The fields are final, so every click reuses the same views and ints.
     */
    public /* synthetic */ PregnancyAssistantOnClickListener(PregnancyAssistantActivity pregnancyAssistantActivity, TextView textView, HorizontalScrollView horizontalScrollView, int i, int i2, int i3) {
        this.f$0 = pregnancyAssistantActivity;
        this.f$1 = textView;
        this.f$2 = horizontalScrollView;
        this.f$3 = i;
        this.f$4 = i2;
        this.f$5 = i3;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the five stored values.
        this.f$0._lambda$onCreate$4$PregnancyAssistantActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
