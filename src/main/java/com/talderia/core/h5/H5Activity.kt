package com.talderia.core.h5

import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.peltafen.common.base.BaseActivity
import com.talderia.core.R

/**
 * H5页面: hosts [H5Fragment] (the web view with its JS bridge), handing it the extras JumpUtil puts
 * (intent_name_url, title, intent_needtitle, jsonOptionParams, ...) as its arguments.
 */
@Route(path = "/h5/H5Activity")
open class H5Activity : BaseActivity() {
    var h5Fragment: H5Fragment? = null

    override fun getLayoutId(): Int = R.layout.activity_h5

    override fun initView() {
        super.initView()
        val fragment = H5Fragment()
        fragment.arguments = Bundle(intent.extras ?: Bundle()).also { fragmentArguments(it) }
        supportFragmentManager.beginTransaction().replace(R.id.fl_fragment, fragment, H5Fragment.TAG).commitNowAllowingStateLoss()
        h5Fragment = fragment
    }

    /** what this host adds to the extras for the fragment */
    protected open fun fragmentArguments(arguments: Bundle) {
    }

    /** The page's file chooser starts the camera and the album from this activity, so their results go on to the fragment. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        h5Fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        if (h5Fragment?.canGoBack() == true) h5Fragment?.goBack() else super.onBackPressed()
    }
}
