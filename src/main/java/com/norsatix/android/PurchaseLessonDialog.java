/*
 * Shows a dialog with three purchase buttons and hands the chosen option to the hosting activity.
 * onAttach captures that activity as the Callback before the dialog view is built, and a click
 * only reports the choice and closes the dialog.
 */
package com.norsatix.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Offers a monthly or yearly subscription or this one lesson. The host activity must implement
 * Callback, or attaching fails.
 */
public class PurchaseLessonDialog extends DialogFragment {

    private static final String TAG = PurchaseLessonDialog.class.getSimpleName();

    public static PurchaseLessonDialog show(FragmentManager fm) {
        PurchaseLessonDialog dialog = new PurchaseLessonDialog();
        // The class name serves as the fragment tag the dialog is shown under.
        dialog.show(fm, TAG);
        return dialog;
    }

    private Callback mCallback;

    public interface Callback {
        void onPurchaseMonthlySubscriptionClicked();
        void onPurchaseYearlySubscriptionClicked();
        void onPurchaseLessonClicked();
    }

    /**
     * Each button tells the host its choice, then closes the dialog.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Any other view id skips the callbacks and only dismisses.
            switch (v.getId()) {
                case R.id.purchase_monthly:
                    mCallback.onPurchaseMonthlySubscriptionClicked();
                    break;
                case R.id.purchase_yearly:
                    mCallback.onPurchaseYearlySubscriptionClicked();
                    break;
                case R.id.purchase_lesson:
                    mCallback.onPurchaseLessonClicked();
                    break;
            }
            // Dismisses after the callback runs, so the host handles the choice while the dialog
            // is still attached.
            dismiss();
        }
    };

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time on a wrong host, instead of later when a button press would need
        // mCallback.
        if (!(context instanceof PurchaseLessonDialog.Callback)) {
            throw new ClassCastException("Parent must implement PurchaseLessonDialog.Callback");
        } else {
            mCallback = (PurchaseLessonDialog.Callback) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The view has no parent yet; setView below places it in the dialog.
        View view = inflater.inflate(R.layout.dialog_purchase_lesson, null);

        view.findViewById(R.id.purchase_monthly).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.purchase_yearly).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.purchase_lesson).setOnClickListener(mOnClickListener);

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }
}
