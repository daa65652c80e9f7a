/*
 * Hosts the screen for creating or editing a customer or supplier. initData reads type, personType
 * and data from the launching intent. initView then places the matching fragment into
 * fl_container, passing those values as arguments. initFragment reads the fields that initData
 * sets, so they hold their defaults if initView runs first.
 */
package com.talderia.simple_order.come_and_go

import android.content.Intent
import android.os.Bundle

import com.peltafen.common.base.BaseActivity
import com.peltafen.common.base.BaseFragment
import com.talderia.simple_order.R

/**
 * 新建/编辑客户/供应商
 */
class SimpleComeAndGoAddActivity : BaseActivity() {


    override fun getLayoutId(): Int = R.layout.activity_simple_come_and_go_add

    private var type: Int = TYPE_ADD
    private var data: String? = null

    private var personType: Int = 1

    override fun initData() {
        super.initData()
        type = intent?.getIntExtra("type", TYPE_ADD) ?: TYPE_ADD
        personType = intent?.getIntExtra("personType", 1) ?: 1
        data = intent?.getStringExtra("data")
    }

    override fun initView() {
        super.initView()
        initFragment()
    }

    // 初始化fragment
    private fun initFragment() {
        // personType 1 gives the customer form and 2 the supplier form; any other value yields
        // null, and the method returns, leaving the container empty.
        val fragment: BaseFragment? = when (personType) {
            1 -> {
                SimpleCustomerAddFragment()
            }

            2 -> {
                SimpleSupplierAddFragment()
            }

            else -> {
                null
            }
        }
        if (null==fragment) return
        val args = Bundle()
        args.putInt("type", type)
        args.putString("data", data)
        fragment.arguments = args
        // Runs the replace at once and does not throw if the activity state was already saved.
        supportFragmentManager.beginTransaction().replace(R.id.fl_container, fragment).commitNowAllowingStateLoss()
    }

    /**
     * These values travel unchanged to the fragment as the "type" argument; it is the fragment
     * that reads them.
     */
    companion object {
        const val TYPE_ADD = 0
        const val TYPE_MODIFY = 1
        const val TYPE_FROM_PLACE_ORDER = 3
    }
}
