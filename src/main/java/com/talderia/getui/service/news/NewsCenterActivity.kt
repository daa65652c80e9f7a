/*
 * Shows the message center: it sets the page title, stores the "content" intent extra in a field
 * and puts a NewsCenterFragment into R.id.fl_fragment with that value as its "content" argument.
 */
package com.talderia.getui.service.news

import android.os.Bundle
import android.widget.TextView

import com.peltafen.common.base.BaseActivity
import com.talderia.getui.R
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * 消息中心
 */
@Route(path = "/news/NewsCenterActivity")
class NewsCenterActivity : BaseActivity() {
    var content: String? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_news_center
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "消息中心"
    }


    override fun initView() {
        super.initView()
        initFragment()
    }

    override fun initData() {
        super.initData()
        content = intent.getStringExtra("content")
    }

    private fun initFragment() {
        val beginTransaction = supportFragmentManager.beginTransaction()
        val newsCenterFragment = NewsCenterFragment()
        val bundle = Bundle()
        // Passes content as it stands when initView runs; only initData assigns it, so the
        // fragment gets null unless initData has already run.
        bundle.putString("content",content)
        newsCenterFragment.setArguments(bundle);
        beginTransaction.replace(R.id.fl_fragment, newsCenterFragment)
        beginTransaction.commitNowAllowingStateLoss()
    }
}
