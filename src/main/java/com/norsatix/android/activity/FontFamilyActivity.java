/*
 * Offers a list of font families, each drawn in its own typeface, and stores the one the user taps
 * as the font-family preference. mTextViewIds and mFontMap pair six views with asset base names.
 * Roboto is handled apart from them, with no typeface loaded for it here. On creation the saved
 * choice is highlighted. A tap resets all seven entries to black, highlights the tapped one and
 * saves its name.
 */
package com.norsatix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.norsatix.android.R;

import java.util.HashMap;
import java.util.Map;

public class FontFamilyActivity extends BaseActivity {
    private Toolbar mToolbar;
    private int[] mTextViewIds = new int[] {
            R.id.arial,
            R.id.cour,
            R.id.georgia,
            R.id.helvetica,
            R.id.times,
            R.id.verdana
    };
    /**
     * These values serve as both the asset base names loaded in setupTextViews and the strings
     * saved as the preference. Each one must therefore match a .ttf file in assets.
     */
    private Map<Integer, String> mFontMap = new HashMap<Integer, String>() {{
        put(R.id.arial, "arial");
        put(R.id.cour, "cour");
        put(R.id.georgia, "georgia");
        put(R.id.helvetica, "helvetica");
        put(R.id.times, "times");
        put(R.id.verdana, "verdana");
    }};
    /**
     * Sized to the six ids above. resetTextColors walks every slot, so setupTextViews must fill
     * them all before any click.
     */
    private TextView[] mTextViewsArr = new TextView[6];
    private TextView mRoboto;

    public static Intent getIntent(Context context) {
        return new Intent(context, FontFamilyActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_family);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRoboto = findViewById(R.id.roboto);
        mRoboto.setOnClickListener(mOnClickListener);

        setupTextViews();
    }

    private void setupTextViews() {
        for (int i=0; i<mTextViewIds.length; i++) {
            mTextViewsArr[i] = findViewById(mTextViewIds[i]);
            mTextViewsArr[i].setOnClickListener(mOnClickListener);
            // Each option is drawn in its own font, so R.id.times loads "times.ttf" from assets
            // in the normal style.
            mTextViewsArr[i].setTypeface(Typeface.createFromAsset(getAssets(),
                    mFontMap.get(mTextViewIds[i]) + ".ttf"), Typeface.NORMAL);
        }

        // Highlights the saved family. Names other than roboto are turned back into view ids by
        // resource name; for example "verdana" resolves to R.id.verdana. Preference values must
        // therefore equal the view id names.
        String currentFont = getPrefs().getPrefFontFamily();
        if (currentFont.equals("roboto")) {
            setTextHighlighted(mRoboto);
        } else {
            int id = getResources().getIdentifier(currentFont, "id", getPackageName());
            setTextHighlighted(findViewById(id));
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Resetting first leaves exactly one entry highlighted after each tap.
            resetTextColors();
            setTextHighlighted(v);

            // Roboto has no mFontMap entry, so its name is written directly.
            if (v.getId() == R.id.roboto) {
                getPrefs().setPrefFontFamily("roboto");
            } else {
                getPrefs().setPrefFontFamily(mFontMap.get(v.getId()));
            }
        }
    };

    private void resetTextColors() {
        for (int i=0; i<mTextViewsArr.length; i++) {
            mTextViewsArr[i].setTextColor(ContextCompat.getColor(this, android.R.color.black));
        }
        mRoboto.setTextColor(ContextCompat.getColor(this, android.R.color.black));
    }

    /**
     * Casts without checking; only the seven TextView entries are passed here.
     */
    private void setTextHighlighted(View v) {
        ((TextView)v).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    void onBillingInitialized() {

    }
}
