/*
 * Shows ProductPicBean items as banner pages, each holder wrapping an inflated item_banner_layout
 * view. An in-memory bitmap takes priority; otherwise a non-empty videoCoverUrl shows the cover
 * with a tappable play button, and anything else loads picUrl with the play button hidden.
 */
package com.talderia.core.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.peltafen.utils.utils.MKImage
import com.talderia.core.R
import com.talderia.core.data.ProductPicBean
import com.talderia.core.utils.JumpUtil
import com.youth.banner.adapter.BannerAdapter

class PicAdapter(private val mContext:Context,data: ArrayList<ProductPicBean>) : BannerAdapter<ProductPicBean, ImageHolder>(data) {

    //创建ViewHolder，可以用viewType这个字段来区分不同的ViewHolder
    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): ImageHolder {
        val imageView = LayoutInflater.from(parent?.context).inflate(R.layout.item_banner_layout, parent, false)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return ImageHolder(imageView)
    }

    override fun onBindView(holder: ImageHolder?, data: ProductPicBean?, position: Int, size: Int) {
        // Bitmap items never show the play button, even if they also have a videoCoverUrl.
        if (data?.bitmap != null) {
            holder?.iv_play?.visibility = View.GONE
            data?.bitmap?.let { holder?.imageView?.setImageBitmap(it) }
        } else {
            //检查一下是不是视频缩略图，不是的话设置网络地址
            if (!data?.videoCoverUrl.isNullOrEmpty()){
                holder?.iv_play?.visibility = View.VISIBLE
                // The player gets picUrl, not the cover URL; a null picUrl becomes an empty
                // string.
                holder?.iv_play?.setOnClickListener {
                    JumpUtil.jumpVideoPlayActivity(data?.picUrl?:"")
                }
                MKImage.loadImageView(mContext, data?.videoCoverUrl, holder?.imageView)

            }else{
                holder?.iv_play?.visibility = View.GONE
                // Hiding the play button here matters because holders are reused between
                // positions.
                MKImage.loadImageView(mContext, data?.picUrl, holder?.imageView)
            }
        }
    }
}
