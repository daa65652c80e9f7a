/*
 * Describes a product row filled by Gson from JSON; as a MultiItemEntity from
 * BaseRecyclerViewAdapterHelper it always reports item type 2, which a multi-type adapter uses to
 * choose this row's layout.
 */
package com.talderia.core.data

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.google.gson.annotations.SerializedName

class SimpleProductBean: MultiItemEntity {
    var goodsId:String? = null//商品id
    var manufacturerCode:String = ""//商品编码
    var goodsName:String = ""//商品名称
    var defaultPrice:String = ""//默认价
    /**
     * Gson accepts either picUrl or picurl as the JSON key.
     */
    @SerializedName(value = "picUrl", alternate = ["picurl"])
    var picUrl:String = ""//商品图片地址
    var stockNum:String? = "0" //商品库存
    var saleDesc:String? = null
    var createDays:String = ""
    var costPrice:String? = null
    var channelSource:String = ""
    var isActivity:Boolean? = null//处理下促销商品
    var headGoodsId:String? = null//主商品id
    var specialPrice:String? = null
    var isChecked:Boolean? = null
    var isLimitedDiscount:Boolean? = null
    var onSale:Boolean? = null
    override fun getItemType(): Int = 2
}
