/*
 * Holds the method channel name, a mutable order type value shared through the companion object,
 * and distinct integer request codes numbered 1001 to 1007 in order.
 */
package com.talderia.core.flutter

class FlutterConstant {
    companion object {
        const val CHANNEL = "native_method_channel"

        /**
         * 开单类型
         */
        var salesOrderType = 1

        //处理回调添加优惠券
        const val GO_SEND_COUPON = 1001

        //跳转去修改客户信息
        const val REQUEST_MODIFY = 1002

        //跳转去选择商品
        const val REQUEST_SELECT_GOODS = 1003

        //跳转去客户设置
        const val REQUEST_CUSTOMER_SET = 1004

        //跳转去客户详情
        const val REQUEST_CUSTOMER_DETAIL = 1005

        //跳转去多商家选择商品
        const val REQUEST_SHOP_SELECT_GOODS = 1006

        /**
         * Highest code so far; each code here is distinct, so a new one should take the next
         * unused number.
         */
        const val REQUEST_SELECT_IMAGE = 1007

    }
}
