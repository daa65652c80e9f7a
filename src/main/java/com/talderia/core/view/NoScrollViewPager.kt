/*
 * A ViewPager whose swipe paging can be turned off. While canScroll is false, both touch hooks
 * return false without calling the superclass, so swipes never change the page. Setting the
 * current item jumps without animation.
 */
package com.talderia.core.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

/**
 * 可禁止滑动的ViewPager
 */
class NoScrollViewPager : ViewPager {
    
    private var canScroll = true

    fun setCanScroll(canScroll: Boolean) {
        this.canScroll = canScroll
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (canScroll) {
            super.onInterceptTouchEvent(ev)
        } else false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (canScroll) {
            super.onTouchEvent(ev)
        } else false
    }

    /**
     * Ignores a request for the page already shown, and otherwise always switches without the
     * smooth-scroll animation.
     */
    override fun setCurrentItem(item: Int) {
        if (item == currentItem){
            return
        }
        super.setCurrentItem(item, false)
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

}
