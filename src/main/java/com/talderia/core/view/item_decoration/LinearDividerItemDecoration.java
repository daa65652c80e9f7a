/*
 * Reads the parameter set from the data object on every call, so a change to it shows at the next
 * layout or draw. getItemOffsets reserves the gap under each item, and onDraw paints the line into
 * that gap. Both skip the last item through isLast.
 */
package com.talderia.core.view.item_decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider below every item of a vertical list but the last: the top margin, a line of the given
 * thickness and colour, then the bottom margin.
 */
public class LinearDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final DividerItemDecorationData data;
    private final Paint paint = new Paint();

    public LinearDividerItemDecoration(DividerItemDecorationData data) {
        this.data = data;
    }

    private boolean isLast(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // With no adapter every item counts as last, so nothing is reserved or drawn.
        return adapter == null || parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        DividerItemDecorationData.Param p = data.getCommonParam();
        if (p == null || isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // E.g. margins of 8 and 8 with thickness 1 leave 17 px under the item.
        outRect.set(0, 0, 0, p.dividerTopMargin + p.dividerThickness + p.dividerBottomMargin);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        DividerItemDecorationData.Param p = data.getCommonParam();
        // With zero thickness the margins are still reserved in getItemOffsets; only the line is
        // skipped.
        if (p == null || p.dividerThickness <= 0) return;
        paint.setColor(p.dividerColor);
        // The line spans the list's width inside its horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) continue;
            int top = child.getBottom() + p.dividerTopMargin;
            c.drawRect(left, top, right, top + p.dividerThickness, paint);
        }
    }
}
