/*
 * Draws a translucent black overlay across the whole view, leaving a rounded-rectangle hole
 * uncovered. setData() sets the paint and the hole's path and requests a redraw; onDraw() clips
 * the hole out and fills the rest. Until setData() is called, nothing is drawn.
 */
package com.talderia.core.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

/**
 * 异形的View，可以在这里写异形的尺寸
 */
public class ClipOutBgView extends View {
    Path path;
    /**
     * Corner radius in pixels of the hole.
     */
    int radio = 30;
    Paint paint;

    public ClipOutBgView(Context context) {
        super(context);
    }

    public ClipOutBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipOutBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始化数据
     */
    public void setData(int left, int top, int right, int bottom) {
        paint = new Paint();
        // 设置背景颜色
        paint.setColor(Color.parseColor("#4D000000"));

        // Coordinates are in the view's own pixel space.
        path = getRoundPath(left, top, right, bottom);

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (path != null && paint != null) {
            // 保存之前的图像
            canvas.save();
            // 裁剪图像
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            //矩形
            canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
            // Restores the clip so later drawing on this canvas is not clipped.
            canvas.restore();
        }
    }

    /**
     * This method will return a Rounded Rect Path
     * [with the help of which we can create a rect with round corner ]
     */
    private Path getRoundPath(int left, int top, int right, int bottom) {
        Path p = new Path();
        // For setData(100, 200, 500, 400) the top edge runs from x 130 to 470, and each corner
        // curves through a quadratic with its control point at the rectangle's corner.
        p.moveTo(left + radio, top);
        p.lineTo(right - radio, top);
        p.quadTo(right, top,
                right, top + radio);
        p.lineTo(right, bottom - radio);
        p.quadTo(right, bottom,
                right - radio, bottom);
        p.lineTo(left + radio, bottom);
        p.quadTo(left, bottom,
                left, bottom - radio);
        p.lineTo(left, top + radio);
        p.quadTo(left, top, left + radio, top);
        return p;
    }
}
