package com.talderia.core.base

import com.peltafen.common.base.BaseFragment
import com.umeng.analytics.MobclickAgent

/** A base fragment whose page views are reported to the analytics SDK by the fragment's name. */
abstract class BaseUMengFragment : BaseFragment() {
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(javaClass.simpleName)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(javaClass.simpleName)
    }
}
