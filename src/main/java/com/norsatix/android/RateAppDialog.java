/*
 * Shows a three-button rating prompt as a dialog fragment and reports the user's choice to its
 * host. The host must implement Callback. onAttach captures the host as the callback before
 * onCreateDialog inflates the layout. One shared listener handles all three buttons: two of them
 * call back to the host, and every button dismisses the dialog.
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

public class RateAppDialog extends DialogFragment{

    private static final String TAG = RateAppDialog.class.getSimpleName();

    /**
     * Creates a fresh instance, shows it under the class's simple name as the fragment tag, and
     * returns it so the caller can keep a handle.
     */
    public static RateAppDialog show(FragmentManager fm) {
        RateAppDialog dialog = new RateAppDialog();
        dialog.show(fm, TAG);
        return dialog;
    }

    /**
     * Set in onAttach from the host context. The click listener relies on it being non-null, which
     * holds because a fragment's onAttach runs before its dialog is created.
     */
    private Callback mCallback;

    public interface Callback {
        void onRateNowClicked();
        void onNoThanks();
    }

    /**
     * "Now" and "no thanks" notify the host. "Later" just closes the dialog.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            switch (v.getId()) {
                case R.id.now:
                    mCallback.onRateNowClicked();
                    dismiss();
                    break;
                case R.id.later:
                    dismiss();
                    break;
                case R.id.no_thanks:
                    mCallback.onNoThanks();
                    dismiss();
                    break;
            }
        }
    };

    @Override public void onAttach(Context context) {
        super.onAttach(context);

        // A host that lacks the interface fails here at attach time, not later with a null
        // callback on the first click.
        if (!(context instanceof RateAppDialog.Callback)) {
            throw new ClassCastException("Parent must implement RateAppDialog.Callback");
        } else {

            mCallback = (RateAppDialog.Callback) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent; the AlertDialog becomes its container through setView below.
        View view = inflater.inflate(R.layout.dialog_rate_app, null);

        view.findViewById(R.id.now).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.later).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.no_thanks).setOnClickListener(mOnClickListener);

        return new AlertDialog.Builder(getContext())
                .setView(view)
                .create();
    }
}
