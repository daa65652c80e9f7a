/*
 * Print layout constants in a companion object: string keys that name layout measures such as
 * total, left and right widths, plus one-character gap sizes.
 */
package com.talderia.core.constants

class PrintConstants {


    companion object {

        val LINE: String = "line"

        //整个单据的打印总宽
        val ALL_SIZE: String = "allSize"

        //左字段的宽度
        val HALF_LEFT_LENGTH: String = "halfLeftLength"

        //右字段的宽度
        val HALF_RIGHT_LENGTH: String = "halfRightLength"

        //字段间的间隙
        val SPACE: Int = 1

        //右字段的间隙
        val RIGHT_SPACE: Int = 1
    }
}
