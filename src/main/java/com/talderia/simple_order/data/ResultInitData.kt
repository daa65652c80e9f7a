/*
 * Groups a list of InitDataBean buttons with admin and telephone strings; buttonList has no
 * default and must always be passed.
 */
package com.talderia.simple_order.data

import java.util.ArrayList

data class ResultInitData(
    var buttonList: ArrayList<InitDataBean>,
    var adminMobile: String = "",
    var adminName: String = "",
    var officialTelephone: String = ""
)
