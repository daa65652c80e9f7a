/*
 * Shared constants: two mode strings and two message texts, all exposed as read-only vals.
 */
package com.talderia.core.constants

object EnumConstants {

    val ml_auto = "auto"

    val ml_auto_rounding = "auto_rounding"

    val GdErrorRightMsg = "按新单结算"
    val GdErrorRightMsg2 = "按新单挂单"


}
