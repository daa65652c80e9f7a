/*
 * Shows one picture cell in the picture grid: each bind sizes the cell to a square of the width
 * given by the adapter, registers the delete view for child clicks, and loads the bean's picUrl as
 * a rounded thumbnail with 5dp corners, cropped to fill the view.
 */
package com.talderia.core.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseHolder
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R
import com.talderia.core.data.ProductPicBean

class PhotoHolder(view: View, val width: Int) : BaseHolder<ProductPicBean>(view) {


    private val ivPhoto = view.findViewById<ImageView>(R.id.iv_pt_add)
    val tvDelte = view.findViewById<TextView>(R.id.im_delet)

    var rl_addpt=view.findViewById<View>(R.id.rl_addpt)
    var tv_main_image=view.findViewById<TextView>(R.id.tv_main_image)
    override fun refreshView(data: ProductPicBean?) {
        super.refreshView(data)
        addOnClickListener(R.id.im_delet)
        // Square cell, replaced on every bind.
        rl_addpt.layoutParams= LinearLayout.LayoutParams(width,width)


        //  加载缩略图
        MKImage.loadRoundImageView(
            mContext,
            data?.picUrl,
            ivPhoto,
            UIUtils.dip2px(GlobalApplication.getContext(), 5)
        )

        ivPhoto.scaleType =  ImageView.ScaleType.CENTER_CROP

    }
}
