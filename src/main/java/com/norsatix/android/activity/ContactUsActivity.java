/*
 * Presents a contact page whose entries open a website, three social pages, or an email composer.
 * onCreate binds the five text views to one shared listener. The listener maps the tapped id to a
 * URL and opens it in a browser, except for the support entry, which goes to sendEmail instead.
 * The screen slides in when created and slides out on back or up navigation.
 */
package com.norsatix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norsatix.android.R;

public class ContactUsActivity extends BaseActivity {

    private Toolbar mToolbar;
    private TextView mBepSite;
    private TextView mSupportEmail;
    private TextView mFacebook;
    private TextView mTwitter;
    private TextView mLinkedIn;

    public static Intent getIntent(Context context) {
        return new Intent(context, ContactUsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mBepSite = findViewById(R.id.bep_site);
        mSupportEmail = findViewById(R.id.support_email);
        mFacebook = findViewById(R.id.facebook);
        mTwitter = findViewById(R.id.twitter);
        mLinkedIn = findViewById(R.id.linkedin);

        mBepSite.setOnClickListener(mOnClickListener);
        mSupportEmail.setOnClickListener(mOnClickListener);
        mFacebook.setOnClickListener(mOnClickListener);
        mTwitter.setOnClickListener(mOnClickListener);
        mLinkedIn.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // The empty string means there is no URL to open. It stays empty for the email entry
            // and for any id not listed, so only the four web entries reach the browser.
            String url = "";
            switch (v.getId()) {
                case R.id.bep_site:
                    url = "https://www.podcast-site.example/about/contact/";
                    break;
                case R.id.support_email:
                    sendEmail();
                    break;
                case R.id.facebook:
                    url = "https://www.facebook.com/ExamplePage/";
                    break;
                case R.id.twitter:
                    url = "https://twitter.com/examplehandle";
                    break;
                case R.id.linkedin:
                    url = "https://www.linkedin.com/company/example-company";
                    break;
            }

            // Skips the browser for the email case, where sendEmail has already started its own
            // activity.
            if (!url.equals("")) {
                loadBrowserWithUrl(url);
            }
        }
    };

    private void loadBrowserWithUrl(String url) {
        // ACTION_VIEW lets the system pick an app for the URI; if no app can handle it,
        // startActivity throws ActivityNotFoundException.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void sendEmail() {
        String mailto = "mailto:support@mail.example";
        Uri emailUri = Uri.parse(mailto);
        // SENDTO with a mailto URI narrows the choice to email apps. The chooser lists them under
        // the "Send email" title each time instead of using a saved default.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, emailUri);
        startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow reuses the back path, so both exits share the slide-out animation.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super has finished the activity, so the right-slide replaces the default exit
        // transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    void onBillingInitialized() {

    }
}
