/*
 * Called by a row so its owner starts dragging it.
 */
package com.norsatix.android.helper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets a row's drag handle ask for a drag to start.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
