/*
 * Static UI helpers: a dp-to-pixel conversion, a prebuilt sign-in alert, and the start of the
 * in-app review flow, which records in shared preferences once the review flow finishes.
 */
package com.norsatix.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class AppUtils {

    /**
     * Uses the system display density and truncates the result. For example, 10 dp at density
     * 2.625 gives 26.25, which becomes 26.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static AlertDialog.Builder getLoggedInAlertDialogue(Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String alertMsg = "Please Logged in into play store account in order to start purchase.";
        builder.setMessage(alertMsg);
        builder.setPositiveButton("OK", null);
        return builder;
    }

    public static boolean isSignedIn(Context context) {
        return true;
    }

    /**
     * Both steps run asynchronously: review info is requested first, and the flow is launched only
     * if that succeeds. The manager is returned at once, before either step finishes.
     */
    public static ReviewManager getReviewFromUser(Context context, Activity activity) {

        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                Task<Void> flow = manager.launchReviewFlow(activity, task.getResult());
                flow.addOnCompleteListener(task1 -> {
                    // The review flow has finished
                    task1.getResult();
                    ReviewInfo reviewInfo = task.getResult();
                    Log.d("REVIEW_COMPLETED", reviewInfo.toString());
                    // Set once the launched flow completes, so the app stops asking for a review.
                    BEPApp.getAPP().getPrefs().setAskNeverAgain(true);
                });
            } else {
                // There was some problem requesting the review flow
                String reviewerInfo = task.getException().getLocalizedMessage();
                Log.d("REVIEW_EXCEPTION_CODE", reviewerInfo);
            }
        });

        return manager;
    }
}
