/*
 * Lists twelve font sizes from 2 to 24, each drawn at its own size, and stores the tapped one as
 * the font-size preference. mTextViewIds and mFontMap pair each view with its size string.
 * setupTextViews fills the view array, applies the sizes and highlights the saved value. The
 * shared click listener clears all highlights, marks the tapped entry and saves its size.
 */
package com.norsatix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.norsatix.android.R;

import java.util.HashMap;
import java.util.Map;

public class FontSizeActivity extends BaseActivity {
    private Toolbar mToolbar;
    private int[] mTextViewIds = new int[] {
            R.id.two,
            R.id.four,
            R.id.six,
            R.id.eight,
            R.id.ten,
            R.id.twelve,
            R.id.fourteen,
            R.id.sixteen,
            R.id.eighteen,
            R.id.twenty,
            R.id.twenty_two,
            R.id.twenty_four
    };
    /**
     * Sizes are kept as strings because the preference stores strings; AboutUsActivity parses them
     * back to integers.
     */
    private Map<Integer, String> mFontMap = new HashMap<Integer, String>() {{
        put(R.id.two, "2");
        put(R.id.four, "4");
        put(R.id.six, "6");
        put(R.id.eight, "8");
        put(R.id.ten, "10");
        put(R.id.twelve, "12");
        put(R.id.fourteen, "14");
        put(R.id.sixteen, "16");
        put(R.id.eighteen, "18");
        put(R.id.twenty, "20");
        put(R.id.twenty_two, "22");
        put(R.id.twenty_four, "24");
    }};
    /**
     * Sized to the twelve ids above; resetTextColors walks every slot.
     */
    private TextView[] mTextViewsArr = new TextView[12];

    public static Intent getIntent(Context context) {
        return new Intent(context, FontSizeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_size);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupTextViews();
    }

    private void setupTextViews() {
        for (int i=0; i<mTextViewIds.length; i++) {
            mTextViewsArr[i] = findViewById(mTextViewIds[i]);
            mTextViewsArr[i].setOnClickListener(mOnClickListener);
            setTextSize(mFontMap.get(mTextViewIds[i]), mTextViewsArr[i]);
        }

        // Scans every entry for the saved value. If the stored string matches none, such as "15",
        // no entry is highlighted.
        String currentFontSize = getPrefs().getPrefFontSize();
        for (Map.Entry<Integer, String> entry : mFontMap.entrySet()) {
            if (entry.getValue().equals(currentFontSize)) {
                setTextHighlighted(findViewById(entry.getKey()));
            }
        }
    }

    private void setTextSize(String font, TextView textView) {
        Integer.parseInt(font);

        // TextView.setTextSize(float) uses sp units, so "18" draws that label at 18sp.
        textView.setTextSize(Float.parseFloat(font));
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Clearing all colors first keeps a single highlighted entry.
            resetTextColors();
            setTextHighlighted(v);
            // Saves the mapped string; for example, tapping R.id.twenty stores "20".
            getPrefs().setPrefFontSize(mFontMap.get(v.getId()));
        }
    };

    private void resetTextColors() {
        for (int i=0; i<mTextViewsArr.length; i++) {
            mTextViewsArr[i].setTextColor(ContextCompat.getColor(this, android.R.color.black));
        }
    }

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
        // Applied after super finishes the activity, so the right-slide replaces the default exit
        // transition.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    void onBillingInitialized() {

    }
}
