/*
 * Adapts a list of items of any type to a Spinner, showing String items as they are and other
 * items through textListener. The closed spinner face uses one layout and greys the placeholder
 * text defaultTv, while dropdown rows use another layout, hide the placeholder, colour ignoreTv
 * differently, and pick rounded backgrounds for the first and last rows. The init block installs
 * the spinner's selection listener so clickListener only hears about non-placeholder choices. The
 * setters only change fields, which take effect the next time a view is bound, and setNewData
 * refills the same list and then refreshes.
 */
package com.talderia.core.spinner

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R

/**
 * data is the caller's own list and setNewData clears and refills it, so the caller sees those
 * changes; isNotClickListener decides per item whether the dropdown text view is made clickable.
 */
class BaseArrayAdapter<T>(
    val mContext: Context, val spinner: Spinner?,
    val data: ArrayList<T>,
    val textListener: ((T) -> String)? = null,
    val clickListener: ((Int) -> Unit)? = null,
    val isNotClickListener: ((T) -> Boolean)? = null
) : BaseAdapter() {

    var iv_down: ImageView? = null
    var resId: Int? = null
    lateinit var tv_name: TextView
    var pos = -1
    /**
     * resId is kept so getView can reapply the icon to each arrow it looks up, because iv_down
     * only points at the most recently bound view.
     */
    fun setImageDown(resId: Int) {
        this.resId = resId
        iv_down?.setImageResource(resId)
    }

    var isShowLine = true
    fun setIsShowLine(isShowLine: Boolean = false) {
        this.isShowLine = isShowLine
    }

    //是否是灰色
    var isGrayColor = true
    var defaultTv = "请选择"
    var ignoreTv = "新增单位"
    fun setDefaultText(defaultTv: String, isGrayColor: Boolean = true) {
        this.defaultTv = defaultTv
        this.isGrayColor = isGrayColor
    }

    init {
        // The placeholder entry never triggers the click callback
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // The item's text, taken directly for a String or otherwise from textListener, is
            // compared with defaultTv. With a placeholder at position 0, selecting it does nothing
            // and selecting position 2 calls clickListener(2). With no textListener, a non-String
            // item renders as "null".
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                if(getItem(pos) is String){
                    if(defaultTv != "${getItem(pos)}"){
                        clickListener?.invoke(pos)
                    }
                }else{
                    if(defaultTv != "${textListener?.invoke(getItem(pos))}"){
                        clickListener?.invoke(pos)
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }

        }
    }

    fun setNewData(list: ArrayList<T>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        var view = view
        if (view == null) {
            val from = LayoutInflater.from(mContext)
            view = from.inflate(
                R.layout.item_base_spinner_title,
                null
            )
        }

        val tv_name = view?.findViewById<TextView>(R.id.tv_name)
        iv_down = view?.findViewById<ImageView>(R.id.iv_down)
        // iv_down was just reassigned to this view's arrow, so the stored icon is applied again
        // here.
        resId?.let {
            setImageDown(it)
        }
        if(getItem(position) is String){
            // A String equal to ignoreTv is not shown directly but goes through textListener like
            // a non-String item.
            if(getItem(position) != ignoreTv){
                tv_name?.text = ("${getItem(position)}")
            }else{
                tv_name?.text = textListener?.invoke(getItem(position))
            }
        }else{
            tv_name?.text = textListener?.invoke(getItem(position))
        }

        // Both branches set a colour because recycled views keep the old one. Grey is used only
        // when the text equals defaultTv and isGrayColor is on.
        if(tv_name?.text.toString() == defaultTv && isGrayColor){
            tv_name?.setTextColor(UIUtils.getColor(
                GlobalApplication.getContext(),
                R.color.color_999999
            ))
        }else{
            tv_name?.setTextColor(UIUtils.getColor(
                GlobalApplication.getContext(),
                R.color.color_333333
            ))
        }
        pos = position
        return view!!
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            val from = LayoutInflater.from(mContext)
            convertView = from.inflate(
                R.layout.item_base_spinner_down,
                null
            )
        }
        val tv_content = convertView?.findViewById<TextView>(R.id.tv_content)
        val view = convertView?.findViewById<View?>(R.id.view)
        if(getItem(position) is String){
            tv_content?.text = ("${getItem(position)}")
        }else{
            tv_content?.setText(textListener?.invoke(getItem(position)))
        }
        // The separator shows under every row except the last. With 3 items, rows 0 and 1 show it
        // and row 2 hides it, and isShowLine=false hides it everywhere.
        if (isShowLine && data.size - 1 != position) {
            view?.visibility = View.VISIBLE
        } else {
            view?.visibility = View.GONE
        }

        // The placeholder row stays in the data but is hidden in the dropdown so it can't be
        // picked as a choice.
        if(tv_content?.text == defaultTv){
            tv_content.visibility = View.GONE
        }else{
            tv_content?.visibility = View.VISIBLE
        }

        if(tv_content?.text == ignoreTv){
            tv_content?.setTextColor(UIUtils.getColor(
                GlobalApplication.getContext(),
                R.color.color_7468F2
            ))
        }else{
            tv_content?.setTextColor(UIUtils.getColor(
                GlobalApplication.getContext(),
                R.color.color_333333
            ))
        }

        // With a single item, position 0 is checked first, so that row gets the first-row
        // background, not the last-row one.
        if(position == 0){
            convertView?.setBackground(mContext.getDrawable(R.drawable.shape_spinner_item_first))
        }else if(position == data.size - 1){
            convertView?.setBackground(mContext.getDrawable(R.drawable.shape_spinner_item_last))
        }else{
            convertView?.setBackground(mContext.getDrawable(android.R.color.white))
        }
        // A null isNotClickListener or a false result leaves the text view not clickable.
        tv_content?.setClickable(isNotClickListener?.invoke(getItem(position)) == true)

        return convertView!!
    }

    /**
     * ArrayList.get throws for a position outside 0 until data.size.
     */
    override fun getItem(position: Int): T {
        return data.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return data.size
    }
}
