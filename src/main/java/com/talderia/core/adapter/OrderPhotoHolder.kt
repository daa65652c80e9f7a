/*
 * Shows one chosen order picture from its path string as a square, rounded-corner cell with a
 * delete view, which type 2 hides.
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

class OrderPhotoHolder(view: View, val width: Int, val type: Int?) :
    BaseHolder<String>(view) {
    private val ivPhoto: ImageView = view.findViewById<ImageView>(R.id.iv_pt_add)
    private val tvDelte: TextView = view.findViewById<TextView>(R.id.im_delet)
    var rl_addpt = view.findViewById<View>(R.id.rl_addpt)
    var tv_main_image = view.findViewById<TextView>(R.id.tv_main_image)

    override fun refreshView(data: String?) {
        super.refreshView(data)
        addOnClickListener(R.id.im_delet)
        // Type 2 is the mode in which OrderPicAdapter lists only existing pictures, with no add
        // tile, so no delete view is shown either.
        if (type != null && type == 2) {
            tvDelte.visibility = View.GONE
        } else {
            tvDelte.visibility = View.VISIBLE
        }
        val params = LinearLayout.LayoutParams(width, width)
        rl_addpt.layoutParams = params
        // Corners are rounded by 5dp converted to pixels, and the photo is center-cropped to fill
        // the square cell.
        MKImage.loadRoundImageView(
            mContext,
            data,
            ivPhoto,
            UIUtils.dip2px(GlobalApplication.getContext(), 5)
        )
        ivPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
    }

}
