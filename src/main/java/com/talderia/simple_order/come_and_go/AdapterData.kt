/*
 * Lets a list adapter tell its row kinds apart by mapping each concrete row class to a fixed type
 * constant.
 */
package com.talderia.simple_order.come_and_go

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * 列表adapter数据类型
 */
abstract class AdapterData : MultiItemEntity {

    override fun getItemType(): Int {
        return when (this) {
            is HeaderAdapterData -> TYPE_HEADER

            is AddressAdapterData -> TYPE_ADDRESS

            is AddAddressButtonAdapterData -> TYPE_ADD_ADDRESS_BUTTON

            else -> throw IllegalArgumentException("未知类型")
        }
    }

    companion object {
        const val TYPE_HEADER = 1

        const val TYPE_ADDRESS = 2

        const val TYPE_ADD_ADDRESS_BUTTON = 3
    }
}
