/*
 * Lets a list adapter reorder or remove its data when a touch helper callback reports a drag or
 * swipe.
 */
package com.norsatix.android.helper;

/**
 * Receives the moves and swipes that an ItemTouchHelper callback reports.
 */
public interface ItemTouchHelperAdapter {

    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
