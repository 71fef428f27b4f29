/*
 * Shows either a username/password login form or the details of the logged-in member, choosing
 * between them with a logged-in flag kept in the app prefs. Tapping login sends the typed
 * credentials through the app's API client, and mCheckAccessCallback turns the answer into one of
 * three outcomes: rejected credentials, a granted login whose name, membership and expiration are
 * saved to prefs, or a refused membership. Logout only clears the flag and shows the form again.
 * Logout and each successful response pass a label to the nav drawer callback: the member's name,
 * or "Login" when nobody is logged in. onFinishInflate binds the views and picks the first panel
 * from prefs.
 */
package com.norsatix.android.screen;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norsatix.android.BEPApp;
import com.norsatix.android.R;
import com.norsatix.android.interfaces.NavDrawerCallback;
import com.norsatix.android.model.CheckAccess;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BEPMemberLoginScreen extends FrameLayout {

    private static final String TAG = BEPMemberLoginScreen.class.getSimpleName();

    private LinearLayout mLoginContainer;
    private EditText mUser;
    private EditText mPass;
    private TextView mInfoText;
    private Button mLogin;
    private ImageButton mClearUsername;
    private ImageButton mClearPassword;

    private LinearLayout mLogoutContainer;
    private TextView mLoggedInAsUser;
    private TextView mMembership;
    private TextView mExpiration;
    private Button mLogout;

   private NavDrawerCallback mNavDrawerCallback;

    /**
     * One listener serves the login, both clear and the logout buttons, and tells them apart by
     * view id.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login:
                    hideKeyboard();

                    // The request runs asynchronously and its result arrives in
                    // mCheckAccessCallback; empty fields are sent as empty strings.
                    BEPApp.getAPP().getApiClient()
                            .checkAccess(mUser.getText().toString(), mPass.getText().toString())
                            .enqueue(mCheckAccessCallback);
                    break;

                case R.id.clear_username:
                    mUser.setText("");
                    break;

                case R.id.clear_password:
                    mPass.setText("");
                    break;

                case R.id.logout:
                    // Only the flag is cleared; the saved username, membership and expiration stay
                    // in prefs until the next granted login overwrites them.
                    BEPApp.getAPP().getPrefs().setLoggedIn(false);
                    loadLoginContainer();
                    mNavDrawerCallback.onUserLoggedIn("Login");
                    break;
            }
        }
    };

    /**
     * For a 2xx response the body decides the outcome; for other HTTP codes or a transport failure
     * only a toast is shown, and neither prefs nor the visible panel change.
     */
    private Callback<CheckAccess> mCheckAccessCallback = new Callback<CheckAccess>() {
        @Override
        public void onResponse(Call<CheckAccess> call, Response<CheckAccess> response) {
            if (response.isSuccessful()) {
                CheckAccess checkAccess = response.body();
                Log.d(TAG, "onResponse - ok: " + checkAccess.isOk() + " name: " + checkAccess.getName() + " subscriptions: " + checkAccess.getSubscriptions());

                Log.d(TAG, "access granted: " + checkAccess.accessGranted());

                // A null name counts as wrong credentials whatever accessGranted says, so this
                // check must stay ahead of the access check.
                if (checkAccess.getName() == null) {
                    Toast.makeText(getContext(), "Incorrect Username or Password", Toast.LENGTH_LONG).show();

                    BEPApp.getAPP().getPrefs().setLoggedIn(false);
                    loadLoginContainer();
                    hideKeyboard();
                    mNavDrawerCallback.onUserLoggedIn("Login");
                } else {
                    if (checkAccess.accessGranted()) {
                        // Prefs are written first because loadLogoutContainer reads its three
                        // labels back from prefs, not from the response.
                        saveLoginInfo(checkAccess);
                        loadLogoutContainer();
                        hideKeyboard();
                        mNavDrawerCallback.onUserLoggedIn(checkAccess.getName());
                    } else {
                        // The server knows the member but grants no access, so the user is kept
                        // logged out.
                        BEPApp.getAPP().getPrefs().setLoggedIn(false);
                        loadLoginContainer();
                        mNavDrawerCallback.onUserLoggedIn("Login");
                        Toast.makeText(getContext(), "You do not have a valid membership.", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                hideKeyboard();
                Toast.makeText(getContext(), response.message(), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(Call<CheckAccess> call, Throwable t) {
            Toast.makeText(getContext(), t.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * A view built in code is never inflated from XML, so the framework does not call
     * onFinishInflate; it is called here once the two-argument constructor has inflated the
     * layout.
     */
    public BEPMemberLoginScreen (Context context) {
        this(context, null);
        onFinishInflate();
    }

    public BEPMemberLoginScreen (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Adds the layout's children to this FrameLayout; onFinishInflate looks them up by id, so
        // this must come first.
        inflate(context, R.layout.screen_bep_login, this);
    }

    public BEPMemberLoginScreen (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void hideKeyboard() {
        // The context must be an Activity for this cast; with no focused view the keyboard is left
        // as is.
        View v = ((Activity)getContext()).getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void loadLoginContainer() {
        mLoginContainer.setVisibility(View.VISIBLE);
        mLogoutContainer.setVisibility(View.GONE);
    }

    private void loadLogoutContainer() {
        mLoginContainer.setVisibility(View.GONE);
        mLogoutContainer.setVisibility(View.VISIBLE);

        // Values come from prefs, so after a restart these labels show what was saved at the last
        // granted login.
        mLoggedInAsUser.setText("Username: " + BEPApp.getAPP().getPrefs().getPrefUsername());
        mMembership.setText("Membership: " + BEPApp.getAPP().getPrefs().getPrefMembership());
        mExpiration.setText("Expires: " + BEPApp.getAPP().getPrefs().getPrefExpiration());
    }

    private void outputLoginInfo() {
        Log.d(TAG, "LOGIN INFO");
        Log.d(TAG, "Username: " + BEPApp.getAPP().getPrefs().getPrefUsername());
        Log.d(TAG, "Membership: " + BEPApp.getAPP().getPrefs().getPrefMembership());
        Log.d(TAG, "Expires: " + BEPApp.getAPP().getPrefs().getPrefExpiration());
    }

    private void saveLoginInfo(CheckAccess checkAccess) {
        BEPApp.getAPP().getPrefs()
                .setLoggedIn(true)
                .setPrefUsername(checkAccess.getName())
                .setPrefMembership(checkAccess.getMembership())
                .setPrefExpiration(checkAccess.getExpiration());

        Log.d(TAG, "saving login info:");
        Log.d(TAG, " - username: " + checkAccess.getName());
        Log.d(TAG, " - membership: " + checkAccess.getMembership());
        Log.d(TAG, " - expiration: " + checkAccess.getExpiration());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every id looked up here must exist in the layout, since later handlers use these fields
        // without checks.
        mLoginContainer = (LinearLayout) findViewById(R.id.login_container);
        mUser = (EditText) findViewById(R.id.user);
        mPass = (EditText) findViewById(R.id.pass);
        mInfoText = (TextView) findViewById(R.id.info_text);
        mInfoText.setMovementMethod(LinkMovementMethod.getInstance());
        mLogin = (Button) findViewById(R.id.login);
        mLogin.setOnClickListener(mOnClickListener);

        mClearUsername = (ImageButton) findViewById(R.id.clear_username);
        mClearPassword = (ImageButton) findViewById(R.id.clear_password);
        mClearUsername.setOnClickListener(mOnClickListener);
        mClearPassword.setOnClickListener(mOnClickListener);

        mLogoutContainer = (LinearLayout) findViewById(R.id.logout_container);
        mLoggedInAsUser = (TextView) findViewById(R.id.logged_in_as);
        mMembership = (TextView) findViewById(R.id.membership);
        mExpiration = (TextView) findViewById(R.id.expiration);
        mLogout = (Button) findViewById(R.id.logout);
        mLogout.setOnClickListener(mOnClickListener);

        // A user logged in earlier sees their saved details at once, without a new request.
        if (BEPApp.getAPP().getPrefs().isLoggedIn()) {
            loadLogoutContainer();
        } else {
            loadLoginContainer();
        }

        outputLoginInfo();
    }

    /**
     * Must be set before any login or logout can finish, because every outcome that calls
     * onUserLoggedIn uses this field directly.
     */
    public void setNavDrawerCallback(NavDrawerCallback callback) {
        mNavDrawerCallback = callback;
    }
}
