/*
 * Builds the fragment at route /simple/SimpleSaleOrderFragment through ARouter, with a null edit
 * flag sent as false.
 */
package com.talderia.simple_order

import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.peltafen.common.utils.BigDataUtil
import com.talderia.core.data.SimpleOrderBean

class SimpleOrderJumpUtil {
    companion object{
        fun getSimpleOrderFragment(
            comeFromEdit: Boolean? = null,
            personType: Int = 0,
            orderDetail: SimpleOrderBean? = null
        ): Fragment {
            val postcard = ARouter.getInstance().build("/simple/SimpleSaleOrderFragment")
            postcard.withBoolean("comeFromEdit", comeFromEdit ?: false)
            postcard.withInt("personType", personType)
            // The order detail does not go into the route arguments but into BigDataUtil under the
            // key orderDetail, and a null detail stores nothing.
            if (orderDetail != null) {
                BigDataUtil.putBigData("orderDetail",orderDetail )
            }
            return postcard.navigation() as Fragment
        }
    }
}
