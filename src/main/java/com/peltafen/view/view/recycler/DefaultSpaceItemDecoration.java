/*
 * Adds a fixed bottom offset in pixels to each item of a RecyclerView except the last, judged by
 * the adapter position and the state's item count.
 */
package com.peltafen.view.view.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Leaves space pixels below every item but the last. */
public class DefaultSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public DefaultSpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position get no space.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = space;
        }
    }
}
