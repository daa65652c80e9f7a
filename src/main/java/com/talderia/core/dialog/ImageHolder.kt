/*
 * Holds the play-icon and picture ImageViews of one RecyclerView item, each looked up once by id
 * when the holder is built.
 */
package com.talderia.core.dialog

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.talderia.core.R

class ImageHolder(view: View) : RecyclerView.ViewHolder(view) {
    var iv_play: ImageView = view.findViewById(R.id.iv_play)
    var imageView: ImageView = view.findViewById(R.id.iv_pic)
}
