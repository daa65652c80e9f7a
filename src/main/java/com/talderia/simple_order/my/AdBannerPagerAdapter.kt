/*
 * Supplies ViewPager pages for a list of ad banners. updateData swaps the list and signals a
 * change, instantiateItem inflates one page per position, loads its carousel picture and sends
 * taps to the constructor callback, and destroyItem removes that page again.
 */
package com.talderia.simple_order.my

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.peltafen.utils.utils.MKImage
import com.talderia.simple_order.R
import com.talderia.simple_order.data.AdBannerBean

/**
 * 广告 Banner ViewPager 适配器
 */
class AdBannerPagerAdapter(
    private val onItemClick: (AdBannerBean) -> Unit
) : PagerAdapter() {

    private var adList: List<AdBannerBean> = emptyList()

    fun updateData(newList: List<AdBannerBean>) {
        adList = newList
        notifyDataSetChanged()
    }

    override fun getCount() = adList.size

    /**
     * POSITION_NONE makes the pager discard and rebuild existing pages after notifyDataSetChanged,
     * so pages are recreated from the new list rather than reused.
     */
    override fun getItemPosition(obj: Any): Int = PagerAdapter.POSITION_NONE

    /**
     * instantiateItem returns the page view itself as its key object, so a plain equality check is
     * enough.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.item_ad_banner, container, false)
        val ad = adList[position]
        val ivImage = view.findViewById<ImageView>(R.id.iv_ad_image)
        MKImage.loadImageView(container.context, ad.carouselPicture ?: "", ivImage)
        view.setOnClickListener { onItemClick(ad) }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
