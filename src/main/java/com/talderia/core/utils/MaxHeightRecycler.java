/*
 * A RecyclerView that caps its own height: the cap comes from the maxHeight XML attribute or from
 * setMaxHeight, and each measure pass turns it into an AT_MOST height spec, so the list grows with
 * its content up to the cap.
 */
package com.talderia.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.talderia.core.R;

public class MaxHeightRecycler extends RecyclerView {

    // 限制最大高度
    private int mMaxHeight;

    /**
     * Skips initialize, so the cap stays 0, meaning none, until setMaxHeight is called.
     */
    public MaxHeightRecycler(Context context) {
        super(context);
    }

    public MaxHeightRecycler(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MaxHeightRecycler(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * 初始化信息
     */
    private void initialize(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // A missing attribute keeps the current value, while match_parent or wrap_content come
        // back negative and so leave the list uncapped.
        mMaxHeight = a.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, mMaxHeight);
        a.recycle();
    }

    /**
     * 动态设置RecyclerView最大高度
     */
    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    /**
     * 测量
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // 设置规则
        heightSpec = mMaxHeight > 0 ? View.MeasureSpec.makeMeasureSpec(mMaxHeight, View.MeasureSpec.AT_MOST) : heightSpec;
        // A cap of 0 or less passes the parent's height spec through unchanged.
        super.onMeasure(widthSpec, heightSpec);
    }
}
