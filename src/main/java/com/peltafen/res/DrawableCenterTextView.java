/*
 * Shifts the whole drawing to the right so that the left drawable, the gap after it and the text
 * sit centred as one block. Gravity is forced to start, so the shift is measured from the left
 * edge.
 */
package com.peltafen.res;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/** A TextView whose left drawable and text are centred together as one block. */
public class DrawableCenterTextView extends AppCompatTextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable left = getCompoundDrawables()[0];
        if (left != null) {
            // The block's width is the text width plus the drawable width plus the gap, for
            // example 100 + 24 + 8 = 132 px.
            float contentWidth = getPaint().measureText(getText().toString())
                    + left.getIntrinsicWidth() + getCompoundDrawablePadding();
            // save and restore keep the shift from carrying over into later drawing on this
            // canvas.
            canvas.save();
            // Half of the free space, so a 300 px content width gives (300 - 132) / 2 = 84 px.
            canvas.translate((getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2, 0);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
