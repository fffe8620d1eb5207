/*
 * Shows a non-cancelable AlertDialog whose content is either an inflated layout or an ImageView
 * from coupon_dialog that displays a drawable. The static factories create the fragment, store the
 * caller's settings in fields, mark it retained and show it under the tag "SimpleDialog".
 * onCreateDialog builds the content view and hands it, with this fragment, to the caller's
 * callback so the caller can wire up buttons and later dismiss it. onResume then sizes the window
 * and clears its background.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bririvia.caihongyuer.R;
import com.bririvia.caihongyuer.Utility.AppController;

import io.reactivex.functions.BiConsumer;

public class SimpleDialog extends DialogFragment {
    /**
     * The drawable factories leave this null, and null is what makes onCreateDialog take the image
     * branch.
     */
    private Integer dialogLayout = null;
    /**
     * Width in pixels; null means onResume asks AppController to convert 330.
     */
    private Integer requiredWidth = null;
    private BiConsumer<SimpleDialog,View> onInitializeDialog;
    /**
     * Only read when dialogLayout is null.
     */
    private int couponImageResId;

    public static SimpleDialog showDialogForLayout(FragmentActivity activity, int layoutResId, BiConsumer<SimpleDialog,View> onInitializeDialog) {
        return showDialogForLayout(activity, layoutResId, null, onInitializeDialog);
    }

    public static SimpleDialog showDialogForLayout(FragmentActivity activity, int layoutResId, Integer requiredWidth, BiConsumer<SimpleDialog,View> onInitializeDialog) {
        SimpleDialog simpleDialog = new SimpleDialog();
        // Settings live in plain fields rather than in an arguments bundle, so the instance is
        // retained to keep them across configuration changes.
        simpleDialog.setRetainInstance(true);
        simpleDialog.onInitializeDialog = onInitializeDialog;
        simpleDialog.dialogLayout = layoutResId;
        simpleDialog.requiredWidth = requiredWidth;
        simpleDialog.show(activity.getFragmentManager(), "SimpleDialog");
        return simpleDialog;
    }

    public static SimpleDialog showDialogForDrawable(FragmentActivity activity,int drawableResId,BiConsumer<SimpleDialog,View> onInitializeDialog) {
        return showDialogForDrawable(activity, drawableResId,null, onInitializeDialog);
    }

    public static SimpleDialog showDialogForDrawable(FragmentActivity activity,int drawableResId,Integer requiredWidth,BiConsumer<SimpleDialog,View> onInitializeDialog) {
        SimpleDialog simpleDialog = new SimpleDialog();
        simpleDialog.setRetainInstance(true);
        simpleDialog.onInitializeDialog = onInitializeDialog;
        simpleDialog.couponImageResId = drawableResId;
        simpleDialog.requiredWidth = requiredWidth;
        simpleDialog.show(activity.getFragmentManager(), "SimpleDialog");
        return simpleDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView;

        if(dialogLayout == null) {
            ImageView couponPopView = (ImageView)getActivity().getLayoutInflater().inflate(R.layout.coupon_dialog, null);
            couponPopView.setImageResource(couponImageResId);
            dialogView = couponPopView;
        } else {
            dialogView = getActivity().getLayoutInflater().inflate(dialogLayout, null);
        }

        try {
            // The callback receives the view before it is attached to the dialog. Any exception it
            // throws is printed, and the dialog is still shown.
            onInitializeDialog.accept(this,dialogView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Back presses and outside touches do not dismiss the dialog. The callback must keep the
        // SimpleDialog it receives so that the dialog can be dismissed.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, this stops the dismiss message from firing when the view is torn
        // down on a configuration change, which would otherwise dismiss the fragment.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        try {
            ViewGroup.LayoutParams wmlp = getDialog().getWindow().getAttributes();
            // A non-null requiredWidth is used unchanged as pixels.
            wmlp.width = requiredWidth==null ? ((AppController)getActivity().getApplication()).returnPixelFromDPI(330) : requiredWidth;
            getDialog().getWindow().setAttributes((WindowManager.LayoutParams)wmlp);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }
}
