package com.talderia.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.peltafen.common.GlobalApplication;
import com.peltafen.utils.utils.UIUtils;

/** A line below each item of a vertical list, indented on both sides by the margin. */
public class MyItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private int dividerHeight = 1;
    private int margin;

    /** @param colorRes a colour resource */
    public MyItemDecoration setColor(int colorRes) {
        paint.setColor(ContextCompat.getColor(GlobalApplication.getContext(), colorRes));
        return this;
    }

    /** @param dp height of the line in dp */
    public MyItemDecoration setDividerHeight(float dp) {
        dividerHeight = UIUtils.dip2px(GlobalApplication.getContext(), dp);
        return this;
    }

    /** @param dp left and right indent of the line in dp */
    public MyItemDecoration setMargin(float dp) {
        margin = UIUtils.dip2px(GlobalApplication.getContext(), dp);
        return this;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft() + margin;
        int right = parent.getWidth() - parent.getPaddingRight() - margin;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            c.drawRect(left, child.getBottom(), right, child.getBottom() + dividerHeight, paint);
        }
    }
}
