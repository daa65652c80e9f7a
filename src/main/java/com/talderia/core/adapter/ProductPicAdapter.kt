/*
 * Lays out picture cells in a grid, with a trailing add cell while editing is allowed.
 * getItemCount and getItemViewType decide the cell count and which slot is the add cell.
 * onCreateDefViewHolder builds a PhotoHolder or AddHolder of a computed square width. convert sets
 * the delete button, the main-image label and the add-cell placeholder from type, canOperation and
 * the default image fields.
 */
package com.talderia.core.adapter

import android.view.View
import android.view.ViewGroup

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R
import com.talderia.core.data.ProductPicBean

/**
 * 图片新增及删除通用适配器
 */
class ProductPicAdapter(
    var spanCount: Int = 5,
    val type: Int? = 0
) : BaseQuickAdapter<ProductPicBean, BaseViewHolder>(R.layout.item_producadd) {
    val TYPE_ADD = 1
    val TYPE_PHOTO = 2


    var defaultFirstImg: Int? = null
    var defaultImg: Int? = null
    var canOperation = true //是否允许编辑
    var MAX = 9 //最大图片数
    var emptySpace = 48 //布局间距

    override fun convert(holder: BaseViewHolder?, bean: ProductPicBean?) {
        holder?.let {
            if (it is PhotoHolder) {

                it.setData(bean)

                // Delete shows only while editing is allowed and type is not 3.
                it.tvDelte.visibility =
                    if (canOperation) (if (type == 3) View.GONE else View.VISIBLE) else View.GONE

                // Only the first cell of type 1 shows the main-image label; return@let leaves the
                // block before the label is hidden below.
                if (it.adapterPosition == 0) {
                    if (type != null && type == 1) {
                        it.tv_main_image.visibility = View.VISIBLE
                        return@let
                    }
                }

                it.tv_main_image.visibility =View.GONE
            } else if (it is AddHolder) {

                // With type 1, the add cell at position 0 (no pictures yet) takes defaultFirstImg;
                // any other add cell takes defaultImg when it is set.
                if (defaultFirstImg!=null){
                    if (it.adapterPosition == 0) {
                        if (type != null && type == 1) {
                            it.imageView.setImageDrawable(
                                UIUtils.getDrawable(
                                    GlobalApplication.getContext(),
                                    defaultFirstImg!!
                                )
                            )
                            return@let
                        }
                    }
                }

                if (defaultImg!=null){
                    it.imageView.setImageDrawable(
                        UIUtils.getDrawable(
                            GlobalApplication.getContext(),
                            defaultImg!!
                        )
                    )
                }



            }
        }
    }

    override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
        //spanCount 屏幕划分的数量,emptySpace总布局间距
        if (type !=null && type ==2){
            // Writes the field, so the wider spacing stays for every later holder.
            emptySpace =76
        }
        // E.g. a 1080px screen at density 3 with emptySpace 48 gives (1080 - 144) / 5 = 187px per
        // cell, using integer division.
        val width =
            if (type == 3) UIUtils.dip2px(GlobalApplication.getContext(), 30) else
                (UIUtils.getScreenWidth(GlobalApplication.getContext()) - UIUtils.dip2px(
                    GlobalApplication.getContext(),
                    emptySpace
                )) / spanCount

        if (viewType == TYPE_ADD) {
            val view = View.inflate(mContext, R.layout.item_producadd, null)
            return AddHolder(view, width)
        } else {
            val view = View.inflate(mContext, R.layout.item_producadd, null)
            return PhotoHolder(view, width)
        }
    }


    override fun getItemCount(): Int {
        return if (type != null && type == 3) {
            data.size
        } else {
            if (canOperation) {
                // One extra slot for the add cell, capped at MAX: with MAX 9, 3 pictures give 4
                // cells and 9 pictures give 9.
                if (data.size + 1 > MAX) {
                    MAX
                } else {
                    data.size + 1
                }
            } else {
                data.size
            }
        }


    }

    override fun getItemViewType(position: Int): Int {
        return if (data.isEmpty()) {
            TYPE_ADD
        } else {
            // The slot right after the last picture is the add cell; with 3 pictures, position 3
            // is TYPE_ADD.
            if (data.size == position && position != MAX) {
                TYPE_ADD
            } else {
                TYPE_PHOTO
            }
        }

    }

    fun setMaxSize(maxSize: Int) {
        MAX = maxSize
    }

    /**
     * 自定义默认图片
     * @param resIdFirst 第一图默认图片
     * @param resIdDefault 后续图片默认图片
     */
    fun setDefaultImg(resIdFirst: Int, resIdDefault: Int) {
        defaultFirstImg = resIdFirst
        defaultImg = resIdDefault
    }

}
