/*
 * Sums vertical scroll across calls to hide controls when the list scrolls down and show them when
 * it scrolls back up, each after more than 20 pixels in that direction.
 */
package com.norsatix.android.interfaces;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Calls onHide after scrolling down past a small threshold and onShow after scrolling back up. */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    private static final int HIDE_THRESHOLD = 20;

    private int mScrolledDistance = 0;
    private boolean mControlsVisible = true;

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        if ((mControlsVisible && dy > 0) || (!mControlsVisible && dy < 0)) {
            // Only movement toward the next change counts; while the controls are visible, upward
            // scrolls are ignored.
            mScrolledDistance += dy;
        }

        // Example: visible, dy 15 then 10 gives 25 > 20, so onHide runs and the count restarts
        // from 0.
        if (mControlsVisible && mScrolledDistance > HIDE_THRESHOLD) {
            onHide();
            mControlsVisible = false;
            mScrolledDistance = 0;
        } else if (!mControlsVisible && mScrolledDistance < -HIDE_THRESHOLD) {
            onShow();
            mControlsVisible = true;
            mScrolledDistance = 0;
        }
    }

    public abstract void onHide();

    public abstract void onShow();
}
