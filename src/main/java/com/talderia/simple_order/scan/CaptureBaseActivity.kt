/*
 * Base for scan screens. It reads the launch extras that describe the scan and calls
 * MpsUtils.changePdaScanType once super.onCreate has run. It gives subclasses two decisions:
 * whether to keep scanning after a result, and whether a scanned link should close a warehousing
 * scan.
 */
package com.talderia.simple_order.scan

import android.os.Bundle
import com.peltafen.common.base.BaseActivity
import com.talderia.core.constants.Constants
import com.talderia.core.data.AllotOrderData
import com.talderia.core.utils.MpsUtils

abstract class CaptureBaseActivity : BaseActivity() {
    /**
     * Stays -1 when the intent carries no type, which matches none of the listed constants, so
     * isContinuationScan returns false.
     */
    protected var type = -1
    protected var priceTypeId: String? = null
    protected var storeId: String? = null
    protected var customerId: String? = null
    var allotOrderData: AllotOrderData? = null

    //只进行码轨迹的扫描
    var onlyCodeTrack = false

    //是否需要持续扫描
    var needContinuationScan = true

    /**
     * 获取界面传递过来的数据
     */
    override fun initData() {
        super.initData()
        type = intent.getIntExtra("type", -1)
        storeId = intent.getStringExtra("storeId")
        priceTypeId = intent.getStringExtra("priceTypeId")
        customerId = intent.getStringExtra("customerId")
        onlyCodeTrack = intent.getBooleanExtra("onlyCodeTrack", false)
        allotOrderData = intent.getParcelableExtra("allotOrderData")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MpsUtils.changePdaScanType()
    }

    /**
     * 判断是持续扫描还是扫描一次
     */
    protected fun isContinuationScan(): Boolean = when (type) {
        // Only these scan types follow needContinuationScan. Any other type, including -1, means a
        // single scan.
        Constants.WAREHOUSING_COMING,
        Constants.ALLOT_COMING,
        Constants.INVENTORY_COMING,
        Constants.SALE_ORDER_COMING,
        Constants.WAREHOUSING_RESERVE_COMING,
        Constants.SCAN_DELIVER,
        Constants.RETURN_PRODUCT_COMING,
        Constants.ALLOT_COMING_WAREHOUSING,
        Constants.CHANNEL_SCAN_RECEIVE -> needContinuationScan
        else -> false
    }

    protected fun dealResultCode(code: String) {
        //入库时扫到链接，直接关闭界面
        if (type == Constants.WAREHOUSING_COMING && (code.startsWith("http://") or code.startsWith("https://"))) {
            finish()
        }
    }
}
