/*
 * Lets the user choose whether items are added at the top or the bottom of the list. A switch
 * writes the choice to shared preferences, and a notice describes the current setting. onCreate
 * attaches the listener first, then restores the saved state into both the switch and the notice.
 */
package com.norsatix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.norsatix.android.BEPApp;
import com.norsatix.android.R;

public class FavoritesPositionActivity extends BaseActivity {

    private Toolbar mToolbar;
    private SwitchCompat mSwitchIt;
    private TextView mNotice;

    public static Intent getIntent(Context context) {
        return new Intent(context, FavoritesPositionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites_position);
        this.overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mNotice = findViewById(R.id.notice);
        mSwitchIt = findViewById(R.id.switch_it);
        // Each toggle saves immediately, so leaving the screen needs no separate save step.
        mSwitchIt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BEPApp.getAPP().getPrefs().setPrefAddAtBottom(isChecked);
                mNotice.setText(isChecked ? getString(R.string.adding_to_bottom) : getString(R.string.adding_to_top));
            }
        });

        // The listener is already attached, so a setChecked that changes the state writes the same
        // value back. When the state is unchanged, no callback fires, which is why the notice text
        // is also set explicitly here.
        if (BEPApp.getAPP().getPrefs().getPrefAddAtBottom()) {
            mSwitchIt.setChecked(true);
            mNotice.setText(getString(R.string.adding_to_bottom));
        } else {
            mSwitchIt.setChecked(false);
            mNotice.setText(getString(R.string.adding_to_top));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow goes through onBackPressed so it gets the same slide-out animation;
        // returning true marks it as handled.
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
