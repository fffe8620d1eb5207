/*
 * Click listener that keeps nine values given to its constructor and, on every click, passes them
 * together with the clicked view to the static BotFullQuestionViewer._lambda$null$5. It holds no
 * other state.
 */
package com.bririvia.caihongyuer.Utility;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java8.util.function.Consumer;

import org.json.JSONArray;

public final class _$$Lambda$BotFullQuestionViewer$E2U_Pend9I2hBiqYWAwqbSSIOI8 implements View.OnClickListener {
    private final Activity f$0;
    private final View f$1;
    private final ViewGroup f$2;
    private final JSONArray f$3;
    private final Consumer f$4;
    private final int f$5;
    private final int f$6;
    private final TextView f$7;
    private final LinearLayout f$8;

    public _$$Lambda$BotFullQuestionViewer$E2U_Pend9I2hBiqYWAwqbSSIOI8(LinearLayout linearLayout, TextView textView, JSONArray jSONArray, Activity activity, int i, int i2, Consumer consumer, ViewGroup viewGroup, View view) {
        this.f$8 = linearLayout;
        this.f$7 = textView;
        this.f$3 = jSONArray;
        this.f$0 = activity;
        this.f$5 = i;
        this.f$6 = i2;
        this.f$4 = consumer;
        this.f$2 = viewGroup;
        this.f$1 = view;
    }

    public final void onClick(View view) {
        BotFullQuestionViewer._lambda$null$5(this.f$8, this.f$7, this.f$3, this.f$0, this.f$5, this.f$6, this.f$4, this.f$2, this.f$1, view);
    }
}
