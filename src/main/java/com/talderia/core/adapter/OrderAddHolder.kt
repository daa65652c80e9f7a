/*
 * Builds the square add-picture tile for order images in the same way as AddHolder, but also hides
 * the video flag view.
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

class OrderAddHolder(itemView: View, width: Int) :
    BaseHolder<Any>(itemView) {
    var imageView: ImageView

    init {
        imageView = itemView.findViewById(R.id.iv_pt_add)
        imageView.setImageResource(R.mipmap.icon_pic_main)
        // The safe call skips this step for a layout without iv_video_flag instead of failing.
        itemView.findViewById<ImageView>(R.id.iv_video_flag)?.visibility=View.GONE
        (itemView.findViewById(R.id.rl_addpt) as RelativeLayout).layoutParams =
            LinearLayout.LayoutParams(width, width)
        // This drawable replaces the resource set above.
        imageView.setImageDrawable(UIUtils.getDrawable(GlobalApplication.getContext(), R.mipmap.takephoto))
    }
}
