/*
 * Builds the square add-picture tile: it finds the image view, sizes its container to width by
 * width, and sets the tile's image.
 */
package com.talderia.core.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseHolder
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R

class AddHolder(itemView: View, width: Int) :
    BaseHolder<Any>(itemView) {
    var imageView: ImageView

    init {
        imageView = itemView.findViewById(R.id.iv_pt_add)
        // The takephoto drawable set at the end of init replaces this resource, so that one is
        // what shows.
        imageView.setImageResource(R.mipmap.icon_pic_main)
        (itemView.findViewById(R.id.rl_addpt) as RelativeLayout).layoutParams =
            LinearLayout.LayoutParams(width, width)
        imageView.setImageDrawable(UIUtils.getDrawable(GlobalApplication.getContext(), R.mipmap.takephoto))
    }
}
