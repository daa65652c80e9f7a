package com.talderia.simple_order.come_and_go

import java.util.UUID

/**
 * 地址信息
 */
class AddressAdapterData(
    var uniqueId: String? = UUID.randomUUID().toString(), // 唯一id
    var id: String? = null, // id
    var address: String? = null, // 地址
    var isDefault: Boolean? = null // 是否默认
) : AdapterData()
