/*
 * Draws a span of text inside a rounded outline: getSize reserves the text width plus padding and
 * caches it in mSize, then draw strokes a rounded rectangle of that width in bgColor and writes
 * the text in textColor at 12dp, so draw relies on mSize from the preceding getSize call.
 */
package com.talderia.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.peltafen.common.GlobalApplication;
import com.peltafen.utils.utils.UIUtils;

public class RoundBackgroundColorSpan extends ReplacementSpan {
    private int bgColor;
    private int textColor;
    private int mSize;
    private int mRadius;

    /**
     * The size argument is kept as the corner radius and also serves as horizontal padding on each
     * side.
     */
    public RoundBackgroundColorSpan(int bgColor, int textColor,int size) {
        super();
        this.bgColor = bgColor;
        this.textColor=textColor;
        this.mRadius=size;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       @Nullable Paint.FontMetricsInt fm) {
        this.mSize = (int) (paint.measureText(text, start, end) + mRadius*2);
        // Example: text 40px wide with radius 6 gives mSize 52 and a reserved width of 60; fm is
        // not touched, so line height is unchanged.
        return mSize+4*2;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {

        int color = paint.getColor();
        float strokeWidth = paint.getStrokeWidth();
        //绘制境界线
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.STROKE);//境界线风格
        paint.setStrokeWidth(2f);//境界线粗
        paint.setAntiAlias(true);
        canvas.drawRoundRect(new RectF(x+1, y+1+paint.ascent(), mSize+x, y+paint.descent()), mRadius, mRadius, paint);

        //背景文字
        paint.setColor(textColor);
        paint.setTextSize(UIUtils.dip2px(GlobalApplication.getContext(),12));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawText(text, start, end, x+8+mRadius, y, paint);
        paint.setColor(color);
    }
}
