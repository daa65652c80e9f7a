/*
 * Shows a 120dp-wide popup list whose rows come from setListData, and uses the host window's alpha
 * to set how the screen behind looks. A row click passes that row's item to the listener set with
 * setBtnTopListener and then closes the popup. Both show overrides make the host Activity window
 * partly transparent, and the overridden dismiss makes it opaque again. Because of this, the
 * constructor's Context must be an Activity.
 */
package com.talderia.core.dialog

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R

class SimpleListPopWin<T>(private val mContext: Context) : PopupWindow() {
    var mAdapter: SimpleListAdapter<T> = SimpleListAdapter(R.layout.item_simple_list)

    private lateinit var rv_list: RecyclerView
    /**
     * Must be set through setBtnTopListener before any row can be clicked, because the click
     * handler in initRecycler reads it directly and an unset lateinit field throws.
     */
    private lateinit var btnListener: OnItemClickListener<T>

    fun setBtnTopListener(btnListener: OnItemClickListener<T>) {
        this.btnListener = btnListener
    }

    init {
        init()
    }


    private fun init() {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = LinearLayout(mContext)
        val view = inflater.inflate(R.layout.pop_simple_list, layout)
        // The width is fixed at 120dp, converted to pixels. The height follows the list content.
        width = UIUtils.dip2px(GlobalApplication.getContext(), 120)
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(BitmapDrawable())
        // Focusable plus outside-touchable, with a background drawable set, lets a touch outside
        // the popup close it through the overridden dismiss.
        isFocusable = true
        isOutsideTouchable = true
        contentView = view
        setBackgroundDrawable(ColorDrawable(0x00000000))
        // Dimming starts each time the popup is shown. mContext must be an Activity or the cast
        // there throws.
        rv_list = view.findViewById(R.id.rv_list)
        initRecycler()
    }

    fun setListData(custBeans: List<T>) {
        mAdapter.setNewData(custBeans)
    }

    private fun initRecycler() {
        val decoration = DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL)
        rv_list.addItemDecoration(decoration)
        rv_list.layoutManager = LinearLayoutManager(mContext)
        // The clicked row's data is cast to T and handed to the listener. The popup then dismisses
        // itself, which restores the window alpha.
        mAdapter.onItemClickListener =
            BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
                btnListener.onItemClick(adapter.data[position] as T)
                dismiss()
            }
        rv_list.adapter = mAdapter
    }


    // Dims the host activity's window while the popup is shown
    fun backgroundAlpha(context: Activity?, bgAlpha: Float) {
        // A null context leaves the window unchanged. The attributes are changed and then assigned
        // back because the window only applies new attributes on assignment.
        val lp = context?.window?.attributes
        lp?.alpha = bgAlpha
        context?.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        context?.window?.attributes = lp
    }

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int, gravity: Int) {
        super.showAsDropDown(anchor, xoff, yoff, gravity)
        // 0.8 leaves the host window 80% opaque while the popup is up.
        backgroundAlpha(mContext as Activity, 0.8f)
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        backgroundAlpha(mContext as Activity, 0.8f)
    }

    override fun dismiss() {
        super.dismiss()
        // Runs for row clicks and outside touches, setting the host window back to fully opaque.
        backgroundAlpha(mContext as Activity, 1f)
    }

    interface OnItemClickListener<T> {
        fun onItemClick(item: T)
    }
}
