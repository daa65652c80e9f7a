/*
 * Lays out order pictures in a grid with a trailing add tile. getItemCount and getItemViewType
 * decide which positions are pictures and which is the add tile, onCreateDefViewHolder builds the
 * matching holder at a computed square size, and convert fills only the picture holders.
 */
package com.talderia.core.adapter

import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R

/**
 * OrderPicAdapter 销售单图片
 */
class OrderPicAdapter(
    var spanCount:Int = 5,
    val type: Int? = 0
) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_producadd) {

    val TYPE_ADD = 1 //添加图标


    val TYPE_PHOTO = 2 //显示已选中图片

    var defaultFirstImg: Int? = null//添加商品时，SKU第一个商品的默认图

    var defaultImg: Int? = null//添加商品时，SKU其余商品的默认图

    var MAX = 9 //限制图片的最大张数

    var emptySpace = 48

    override fun convert(holder: BaseViewHolder?, bean: String?) {
        if (holder != null) {
            if (holder is OrderPhotoHolder) {
                holder.setData(bean)
                holder.tv_main_image.visibility = View.GONE
            }
        }


    }

    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        if (type != null && type == 1) {
            emptySpace = 76
        }
        // Cell width: type 2 uses a fixed 30dp; otherwise it is the screen width minus emptySpace
        // dp, split across spanCount, e.g. 1080px with 48dp at density 3 gives (1080-144)/5 =
        // 187px.
        var i = if (type != null && type == 2) {
            UIUtils.dip2px(GlobalApplication.getContext(), 30)
        } else {
            (UIUtils.getScreenWidth(GlobalApplication.getContext())- UIUtils.dip2px(GlobalApplication.getContext(), emptySpace)) / spanCount
        }
        if (viewType == TYPE_ADD) {
            val view = View.inflate(mContext, R.layout.item_producadd, null)
            return OrderAddHolder(view, i)
        } else {
            val view = View.inflate(mContext, R.layout.item_producadd, null)
            return OrderPhotoHolder(view, i, type)
        }
    }


    override fun getItemCount(): Int {
        return if (type!=null && type == 2){
            data.size
        }else{
            // Outside type 2, the add tile follows the pictures until MAX is reached: 3 pictures
            // with MAX 9 give 4 items, and 9 pictures give 9 items with no add tile.
            if (data.size + 1 > MAX) MAX else data.size + 1
        }


    }

    override fun getItemViewType(position: Int): Int {
        return if (data.isEmpty())
            TYPE_ADD
        else {
            if (data.size == position && position != MAX) {
                TYPE_ADD
            } else {
                TYPE_PHOTO
            }
        }
    }

    /**
     * Only stores the limit; nothing is refreshed here.
     */
    fun setMaxSize(maxSize: Int) {
        MAX = maxSize
    }

    fun setDefaultImg(resIdFirst: Int, resIdDefault: Int) {
        defaultFirstImg = resIdFirst
        defaultImg = resIdDefault
    }
}
