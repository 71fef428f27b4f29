/*
 * Lets a row react when a gesture picks it up and releases it; callers pass the context for
 * resources.
 */
package com.norsatix.android.helper;

import android.content.Context;

/**
 * A view holder told when its row is picked up by a drag or swipe and when it is let go.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected(Context context);

    void onItemClear(Context context);
}
