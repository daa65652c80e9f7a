package com.talderia.simple_order.come_and_go

/**
 * 地址添加控件
 */
class AddAddressButtonAdapterData : AdapterData()
