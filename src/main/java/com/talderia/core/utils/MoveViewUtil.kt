/*
 * Makes a floating view draggable within the screen width and the parent's height. On release it
 * bounces to the nearest side edge, and short touches become clicks. A second mode ties the view
 * to a RecyclerView, so scrolling moves it back to the side it last settled on; that state is kept
 * in the view's tag. The touch listener shares downX, downY, downRawX, downRawY and isDrug across
 * one gesture, so ACTION_DOWN must reset them first.
 */
package com.talderia.core.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.BounceInterpolator
import androidx.recyclerview.widget.RecyclerView

class MoveViewUtil {

    private var downX = 0f
    private var downY = 0f
    /**
     * Set once a move reaches 2 px; it is also the listener's return value, so true consumes the
     * event.
     */
    private var isDrug = false//是否拖动
    private var downRawX = 0f
    private var downRawY = 0f
    var downViewX = 0f

    fun initProductChoseLotion(mContext: Context, view: View): MoveViewUtil {
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        // Read once here and captured by the listener for the horizontal clamp and the snap.
        var width = outMetrics.widthPixels
        var viewWidth: Float
        view.setOnTouchListener { view1, event -> //需要返回事件
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    downRawX = event.rawX
                    downRawY = event.rawY
                    downViewX = view1.x
                    isDrug = false
                    // Stops the parent, such as a scrolling list, from taking the following moves;
                    // up releases it again.
                    view1.parent.requestDisallowInterceptTouchEvent(true)

                }

                MotionEvent.ACTION_MOVE -> {
                    // event.x is relative to the view, which moves each step, so each delta is
                    // measured from the original touch point inside the view.
                    val moveX = event.x - downX
                    val moveY = event.y - downY
                    if (!isDrug) {//移动距离达到2即视为拖动
                        val moveDeltaDistance: Double =
                            Math.sqrt(((moveX * moveX + moveY * moveY).toDouble()))
                        // Once true, it stays true for the gesture; moves of 1 and 1 give about
                        // 1.41, which is still not a drag.
                        isDrug = moveDeltaDistance >= 2
                    }
                    var viewX = view1.x
                    var viewY = view1.y
                    val viewHeight = view1.height
                    viewWidth = view1.width.toFloat()
                    var heightNew = outMetrics.heightPixels//父布局高度，无父布局时取屏幕高度
                    if (view1.parent is View) {
                        heightNew = (view1.parent as View).height
                    }
                    viewX += moveX
                    when {
                        // Keeps the view fully on screen horizontally: a width of 1080 and a view
                        // of 120 cap x at 960, and negative x becomes 0.
                        viewX + viewWidth > width -> viewX = (width - viewWidth).toFloat()
                        viewX <= 0 -> viewX = 0f
                    }
                    viewY += moveY
                    when {
                        // The vertical range runs from twice the view height down to the parent
                        // height minus 1.5 view heights; height 100 in a 2000 parent keeps y
                        // within 200 to 1850.
                        viewY + viewHeight * 1.5 > heightNew -> viewY = (heightNew - viewHeight * 1.5).toFloat()
                        viewY <= viewHeight * 2 -> viewY = (viewHeight * 2).toFloat()
                    }
                    view1.x = viewX
                    view1.y = viewY
                }

                MotionEvent.ACTION_UP -> {
                    if (isDrug) {
                        //判断是靠 左边吸附还是 右边吸附
                        val center = width / 2
                        // viewWidth is reused to hold the view's current center x, which picks the
                        // snap side.
                        viewWidth=view1.x + view1.width / 2f
                        // Snaps right when the view's center passes the screen center, otherwise
                        // left.
                        if (viewWidth > center) {
                            doAnimate((width - view1.width), view1, true)
                        } else {
                            doAnimate(0, view1, true)
                        }
                    }
                    //处理点击事件
                    val endX = event.rawX - downRawX
                    val endY = event.rawY - downRawY
                    val endDeltaDistance = Math.sqrt(((endX * endX + endY * endY).toDouble()))
                    // A total raw movement under 50 px counts as a tap, even after a small drag,
                    // and isDrug is then set so the up event is consumed.
                    if (endDeltaDistance < 50) {
                        view1.performClick()
                        isDrug=true
                    }
                    view1.parent.requestDisallowInterceptTouchEvent(false)
                }
            }

            isDrug
        }

        // Returns this so the call can be chained.
        return this
    }

    /**
     * Animates only the x position, over 500 ms; y is left unchanged.
     */
    fun doAnimate(value: Int, view: View, needInterpolator: Boolean) {
        val animate = view.animate()
        if (needInterpolator) {
            animate.interpolator = BounceInterpolator()
        }
        animate.setDuration(500L).x(value.toFloat()).start()
    }

    fun bindRecyclerView(mContext: Context, rv: RecyclerView, view: View) {
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val outMetrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(outMetrics)
        val width = outMetrics.widthPixels
        val center = width / 2
        // The tag holds the state: center before any settle, dx while dragging, and left or right
        // after settling.
        view.tag = "center"
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Each scroll step re-animates the view toward its recorded side.
                when (view.tag) {
                    "center", "dx" -> {/* 初始状态或正在拖动时不移动 */
                        return
                    }
                    "left" -> {
                        view.animate().x(0f).setDuration(1_000L).start()
                    }
                    "right" -> {
                        view.animate().x((width - view.width).toFloat()).setDuration(1_000L)
                            .start()
                    }
                    else -> {
                    }
                }

            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        view.tag = "dx"
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // 滑动停止后才到当前停放的位置
                        var currentViewX = view.x
                        // For example, screen 1080 gives center 540. A view at x 400 with width
                        // 120 has its center at 460, so it snaps left.
                        val viewEnd = view.width / 2 + currentViewX.toInt()
                        //选择离那一边近就向那边吸附
                        if (center >= viewEnd) {
                            doAnimate(0, view, true)
                            view.tag = "left"
                        } else {
                            doAnimate((width - view.width), view, true)
                            view.tag = "right"
                        }
                    }
                    else -> {}
                }
            }
        })
    }
}
