/*
 * Drives a grid of media tiles from the adapter's data list plus an optional trailing position for
 * the add tile; getItemCount and getItemViewType decide whether that position exists, and convert
 * sizes and binds each tile. Delete taps go out as child clicks on the delete view.
 */
package com.talderia.core.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R

/**
 * An order's pictures and videos as square tiles, followed by an add tile while fewer than
 * maxSize are shown. Type 2 only shows them (30dp tiles, no add tile, no delete); otherwise the
 * tiles share the screen width among spanCount columns.
 */
class OrderMediaAdapter(
    private val spanCount: Int = 5,
    private val type: Int? = 0
) : BaseQuickAdapter<MediaData, BaseViewHolder>(R.layout.coreutils_item_order_media) {

    /**
     * The JVM setter is renamed so the property's generated setter does not clash with setMaxSize
     * below.
     */
    @set:JvmName("assignMaxSize")
    var maxSize = 9

    fun setMaxSize(maxSize: Int) {
        this.maxSize = maxSize
    }

    /**
     * A null type counts as not 2, so it shows the add tile.
     */
    private fun showsAddTile() = type != 2 && data.size < maxSize

    override fun getItemCount() = data.size + if (showsAddTile()) 1 else 0

    override fun getItemViewType(position: Int) = if (position < data.size) TYPE_MEDIA else TYPE_ADD

    private fun tileSize(): Int {
        val context = GlobalApplication.getContext()
        if (type == 2) return UIUtils.dip2px(context, 30)
        // For example, a 1080px-wide screen at density 3 with type 0 and 5 columns gives (1080 -
        // 144) / 5 = 187px per tile.
        val margin = UIUtils.dip2px(context, if (type == 1) 76 else 48)
        return (UIUtils.getScreenWidth(context) - margin) / spanCount
    }

    override fun convert(helper: BaseViewHolder, item: MediaData?) {
        val size = tileSize()
        helper.itemView.layoutParams = helper.itemView.layoutParams.apply {
            width = size
            height = size
        }
        val image = helper.getView<ImageView>(R.id.iv_pt_add)
        // The trailing position is bound with a null item; it shows the takephoto image and hides
        // the video flag and delete icon.
        if (item == null) {
            image.setImageResource(R.mipmap.takephoto)
            helper.setGone(R.id.iv_video_flag, false)
            helper.setGone(R.id.im_delet, false)
            return
        }
        // A video shows its thumbnail when one exists, otherwise its path.
        val shown = if (item.isVideo && item.videoThumbPath != null) item.videoThumbPath else item.path
        MKImage.loadRoundImageView(mContext, shown, image, UIUtils.dip2px(GlobalApplication.getContext(), 5))
        helper.setGone(R.id.iv_video_flag, item.isVideo)
        helper.setGone(R.id.im_delet, type != 2)
        helper.addOnClickListener(R.id.im_delet)
    }

    companion object {
        const val TYPE_ADD = 1
        const val TYPE_MEDIA = 2
    }
}
