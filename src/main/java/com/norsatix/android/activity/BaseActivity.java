/*
 * Common base for the app's activities. It hands out shared services, checks connectivity, shows
 * themed snackbars and hides the soft keyboard. Each service getter delegates to BEPApp.getAPP(),
 * so activities reach these services through the application object rather than through fields of
 * their own. Concrete subclasses must implement onBillingInitialized.
 */
package com.norsatix.android.activity;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.norsatix.android.ApiClient;
import com.norsatix.android.BEPApp;
import com.norsatix.android.DBHelper;
import com.norsatix.android.R;
import com.norsatix.android.manager.AudioDownloadManager;
import com.norsatix.android.manager.ContentManager;
import com.norsatix.android.manager.SharedPrefsManager;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseActivity extends AppCompatActivity {

    private final static String TAG = BaseActivity.class.getSimpleName();

    /**
     * Bound to the main looper in the constructor, so showSnackbar can be called from any thread
     * and still touch views on the UI thread.
     */
    private Handler mHandler;
    /**
     * Holds only the most recently created snackbar; each showSnackbar call replaces it.
     */
    private Snackbar mSnackbar;

    public BaseActivity() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected DBHelper getDBHelper() {
        return BEPApp.getAPP().getDBHelper();
    }

    protected ApiClient getApiClient() {
        return BEPApp.getAPP().getApiClient();
    }

    protected ContentManager getContentManager() {
        return BEPApp.getAPP().getContentManager();
    }

    protected AudioDownloadManager getDownloadManager() { return BEPApp.getAPP().getAudioDownloadManager(); }

    protected SharedPrefsManager getPrefs() {
        return BEPApp.getAPP().getPrefs();
    }

    /**
     * Package-private abstract hook; every concrete subclass must override it, even with an empty
     * body.
     */
    abstract void onBillingInitialized();

    /**
     * Returns false when there is no active network; otherwise it returns whether that network is
     * connected or connecting.
     */
    protected static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    protected void showSnackbar(CoordinatorLayout coordinatorLayout, String msg) {
        // Posting defers the work to the main thread, so the snackbar appears after any work
        // already queued there.
        mHandler.post(new Runnable() {
            @Override public void run() {
                mSnackbar = Snackbar.make(coordinatorLayout, msg, Snackbar.LENGTH_LONG);

                View sbView = mSnackbar.getView();
                sbView.setBackgroundColor(ContextCompat.getColor(coordinatorLayout.getContext(),
                        R.color.colorPrimary));
                mSnackbar.setActionTextColor(Color.WHITE);
                // Recolors the material library's own message view so the text shows white on the
                // primary-color background.
                TextView tv = sbView.findViewById(R.id.snackbar_text);
                tv.setTextColor(ContextCompat.getColor(coordinatorLayout.getContext(),
                        R.color.white));

                mSnackbar.show();
            }
        });
    }

    public void hideKeyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so the method
        // does nothing.
        View view = getCurrentFocus();

        if (view != null) {
            InputMethodManager imm =
                    (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
