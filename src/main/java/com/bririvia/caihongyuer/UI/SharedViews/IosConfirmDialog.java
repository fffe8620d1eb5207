/*
 * Builds the dialog in two steps: showDialog stores the texts and actions in fields and shows the
 * fragment, then onCreateDialog inflates the layout, binds them and wires each button to
 * onButtonClicked. The fragment is retained, so the fields survive a configuration change and
 * onCreateDialog can rebuild the same dialog. onDestroyView clears the dismiss message so that
 * destroying the view then does not dismiss the dialog.
 */
package com.bririvia.caihongyuer.UI.SharedViews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bririvia.caihongyuer.R;

import io.reactivex.functions.Action;

/**
 * A confirm dialog in the iOS style: an optional title, a message and two buttons side by side.
 * Either button closes the dialog first and then runs its action, if one was given.
 */
public class IosConfirmDialog extends DialogFragment {
    private boolean cancelable;
    private String title;
    private String message;
    private String okText;
    private String cancelText;
    private Action onOk;
    private Action onCancel;

    /**
     * cancelable lets back press and outside touch close the dialog; closing it that way runs
     * neither action. A null title hides the title line; onOk and onCancel may be null.
     */
    public static IosConfirmDialog showDialog(FragmentActivity activity, boolean cancelable, String title, String message, String okText, String cancelText, Action onOk, Action onCancel) {
        IosConfirmDialog iosConfirmDialog = new IosConfirmDialog();
        // The fields are not put into arguments, so retaining the instance is what keeps them when
        // the activity is recreated for a configuration change.
        iosConfirmDialog.setRetainInstance(true);
        iosConfirmDialog.cancelable = cancelable;
        iosConfirmDialog.title = title;
        iosConfirmDialog.message = message;
        iosConfirmDialog.okText = okText;
        iosConfirmDialog.cancelText = cancelText;
        iosConfirmDialog.onOk = onOk;
        iosConfirmDialog.onCancel = onCancel;
        // Fields are set before show() because onCreateDialog reads them when the dialog is built.
        iosConfirmDialog.show(activity.getFragmentManager(), "IosConfirmDialog");
        return iosConfirmDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.ios_confirm_dialog_layout, null);

        TextView titleView = dialogView.findViewById(R.id.ios_confirm_dialog_title);
        if (title == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        ((TextView) dialogView.findViewById(R.id.ios_confirm_dialog_message)).setText(message);

        TextView okButton = dialogView.findViewById(R.id.ios_confirm_dialog_ok);
        okButton.setText(okText);
        okButton.setOnClickListener(v -> onButtonClicked(onOk));

        TextView cancelButton = dialogView.findViewById(R.id.ios_confirm_dialog_cancel);
        cancelButton.setText(cancelText);
        cancelButton.setOnClickListener(v -> onButtonClicked(onCancel));

        // DialogFragment applies this flag to the dialog returned below.
        setCancelable(cancelable);
        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .create();
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void onButtonClicked(Action action) {
        // The dialog is closed before the action runs, so an action that opens another dialog or
        // screen does so with this one gone. An exception from the action is printed and goes no
        // further.
        dismiss();
        if (action != null) {
            try {
                action.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
