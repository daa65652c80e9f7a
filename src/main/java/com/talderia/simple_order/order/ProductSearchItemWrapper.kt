/*
 * Pairs a ProductBean with a view type so a multi-type adapter can show it as a list or grid item.
 */
package com.talderia.simple_order.order

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.talderia.core.data.ProductBean

class ProductSearchItemWrapper(val product: ProductBean,val viewType:Int) : MultiItemEntity{

    companion object {
        const val TYPE_LIST = 1
        const val TYPE_GRID = 2
    }

    override fun getItemType(): Int = viewType

}
