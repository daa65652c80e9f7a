package com.talderia.simple_order.my

/**
 * The entries of the Me screen's function grid; value is the type a SimpleSettingFunctionBean carries.
 */
enum class SimpleSettingFunction(val value: Int) {
    GOODS_MANAGE(1),
    STAFF_MANAGE(2),
    SYS_PARAMETER(3),
    SYS_PERMISSION(4),
    SYS_PRINT(5),
    EXPENSES_LIST(6),
    DOWNLOAD_CENTER(7)
}
