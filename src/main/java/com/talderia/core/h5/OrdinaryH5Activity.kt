package com.talderia.core.h5

import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * 普通H5页面 (agreements and the like): the H5 host with its title bar always shown, titled by the "title" extra.
 */
@Route(path = "/h5/OrdinaryH5Activity")
class OrdinaryH5Activity : H5Activity() {
    override fun fragmentArguments(arguments: Bundle) {
        arguments.putBoolean("intent_needtitle", true)
    }
}
