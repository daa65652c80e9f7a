/*
 * Draws the banner's page counter as a fixed 48×24 dp pill. The size is computed once from
 * density, and onMeasure reports it whatever the parent's specs. onDraw paints the background,
 * then the centred text, with one paint whose colour it switches between them.
 */
package com.talderia.core.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.youth.banner.indicator.BaseIndicator;

/** A banner indicator showing "current/total" in white on a dark rounded background. */
public class NumIndicator extends BaseIndicator {

    private final int width;
    private final int height;
    private final RectF bg = new RectF();

    public NumIndicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        width = (int) (48 * density);
        height = (int) (24 * density);
        mPaint.setTextSize(12 * density);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = config.getIndicatorSize();
        // With no pages nothing is drawn.
        if (count <= 0) return;
        bg.set(0, 0, width, height);
        mPaint.setColor(Color.parseColor("#80000000"));
        canvas.drawRoundRect(bg, height / 2f, height / 2f, mPaint);
        mPaint.setColor(Color.WHITE);
        // Adds 1, so position 0 shows as "1/n".
        String text = (config.getCurrentPosition() + 1) + "/" + count;
        // Centres the text vertically because ascent is negative: with ascent -11 and descent 3 at
        // height 24, the baseline is 12 + 4 = 16.
        float baseline = height / 2f - (mPaint.descent() + mPaint.ascent()) / 2f;
        canvas.drawText(text, width / 2f, baseline, mPaint);
    }
}
