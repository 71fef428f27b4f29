/*
 * Shows an about screen of four text blocks styled from the user's saved font-family and font-size
 * preferences. onCreate plays the slide-in animation, then setTextViewFont reads both preferences
 * and applies them to every block. The toolbar up arrow leaves through the same path as the back
 * button, so both play the reverse slide.
 */
package com.norsatix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.norsatix.android.R;

public class AboutUsActivity extends BaseActivity {
    private Toolbar mToolbar;
    /**
     * Order matters here: positions 0 and 2 are drawn bold, positions 1 and 3 normal.
     */
    private int[] mTextViewIds = new int[] {
            R.id.about_us_one,
            R.id.about_us_two,
            R.id.about_us_three,
            R.id.about_us_four
    };
    private TextView[] mTextViews;

    public static Intent getIntent(Context context) {
        return new Intent(context, AboutUsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mToolbar = findViewById(R.id.toolbar);
        // Sized to match the four ids above; setTextViewFont fills it by index.
        mTextViews = new TextView[4];
        setTextViewFont();

        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void setTextViewFont() {
        // The stored family name becomes an asset path; for example "georgia" gives "georgia.ttf".
        String fontFamilyPath = getPrefs().getPrefFontFamily() + ".ttf";
        // The size is stored as a string such as "14"; a non-numeric value would throw
        // NumberFormatException here.
        int fontSize = Integer.parseInt(getPrefs().getPrefFontSize());

        for (int i=0; i<mTextViewIds.length; i++) {
            mTextViews[i] = findViewById(mTextViewIds[i]);
            // even entries are bold
            mTextViews[i].setTypeface(Typeface.createFromAsset(getAssets(), fontFamilyPath),
                    (0 == i % 2 ? Typeface.BOLD : Typeface.NORMAL));

            // set font size
            // The size is applied in sp, so 14 stays 14sp whatever the screen density.
            mTextViews[i].setTextSize(fontSize);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routing the up arrow through onBackPressed gives it the same exit animation; returning
        // true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super has finished the activity, so the right-slide replaces the default
        // exit transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    void onBillingInitialized() {

    }
}
