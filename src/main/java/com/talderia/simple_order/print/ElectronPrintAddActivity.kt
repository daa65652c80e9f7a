/*
 * The device code, express company and store name live in expressDataItem, which initView takes
 * from the "expressDataItem" extra or creates empty; the chosen store's id is kept apart in
 * storeId. Each picker loads its list from the server when tapped, shows it as a drop-down under
 * the tapped field, and writes the choice into the item and the field's text. Saving checks the
 * code and the company, builds one request map, and sends it to the add or the update endpoint
 * depending on whether the item has an id.
 */
package com.talderia.simple_order.print

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.ExpressDataItem
import com.talderia.core.data.StorehouseBean
import com.talderia.core.dialog.SimpleListPopWin
import com.talderia.core.service.CommonRetrofit
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose

/**
 * Screen for adding an express waybill printer (快递云打印机) or editing one passed in as the "expressDataItem"
 * extra; a non-empty id means edit mode. It keeps the printer's device code, its express company and the store it
 * serves, then closes; the list reloads on resume.
 */
@Route(path = "/order/ElectronPrintAddActivity")
class ElectronPrintAddActivity : BaseActivity(), View.OnClickListener {

    /**
     * Filled by initView and edited by the two pickers; savePrint reads the company and the store
     * name from it.
     */
    lateinit var expressDataItem: ExpressDataItem

    /** the store picked; null keeps the printer's store (a new one gets the shop's store) */
    var storeId: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_electron_print_add
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text =
            if (expressDataItem.id.isNullOrEmpty()) "添加快递云打印机" else "编辑快递云打印机"
    }

    override fun initView() {
        super.initView()
        // A missing extra gives an empty item, which the rest of the screen treats as a new
        // printer.
        expressDataItem = intent.getParcelableExtra("expressDataItem") ?: ExpressDataItem()
        // An existing printer's device code cannot be changed.
        if (expressDataItem.id?.isNotEmpty() == true) {
            findViewById<EditText>(R.id.et_code).setText(expressDataItem.deviceCode)
            findViewById<EditText>(R.id.et_code).isEnabled = false
            findViewById<TextView>(R.id.tv_electron).text = expressDataItem.shipperCompany
            findViewById<TextView>(R.id.tv_shop).text = expressDataItem.storageName
        }
        findViewById<TextView>(R.id.tv_electron).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_shop).setOnClickListener(this)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // The lists are fetched on every tap, not cached.
            R.id.tv_electron -> getExpressCompanies()
            R.id.tv_shop -> getStores()
            R.id.btn_confirm -> savePrint()
        }
    }

    //获取快递公司
    private fun getExpressCompanies() {
        rxManager.subscribe(MyRetrofit.create.getExpressCompanyList()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ list ->
                showChooser(findViewById(R.id.tv_electron), list) {
                    // The choice sets both the company code, which savePrint requires, and the
                    // name that is displayed and sent.
                    expressDataItem.shipperCode = it.shipperCode
                    expressDataItem.shipperCompany = it.shipperCompany
                    findViewById<TextView>(R.id.tv_electron).text = it.shipperCompany
                }
            }, { ToastUtils.showToast(it.message) })
        )
    }

    //获取店铺
    private fun getStores() {
        rxManager.subscribe(CommonRetrofit.create.getStoresYunSearch()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({ list ->
                showChooser(findViewById(R.id.tv_shop), list.map { StorehouseBean(it.id, it.name) }) {
                    storeId = it.id
                    expressDataItem.storageName = it.storageName
                    findViewById<TextView>(R.id.tv_shop).text = it.storageName
                }
            }, { ToastUtils.showToast(it.message) })
        )
    }

    /**
     * Shows list in a new SimpleListPopWin dropped under anchor and passes the tapped item to
     * chosen.
     */
    private fun <T> showChooser(anchor: View, list: List<T>, chosen: (T) -> Unit) {
        val win = SimpleListPopWin<T>(mContext)
        win.setBtnTopListener(object : SimpleListPopWin.OnItemClickListener<T> {
            override fun onItemClick(item: T) {
                chosen(item)
            }
        })
        win.setListData(list)
        win.showAsDropDown(anchor)
    }

    private fun savePrint() {
        val code = findViewById<EditText>(R.id.et_code).text.toString().trim()
        // The checks run in order, device code first and then company; the first missing one is
        // reported and nothing is sent.
        if (code.isEmpty()) {
            ToastUtils.showToast("请输入设备编码")
            return
        }
        // When editing, the company code comes from the passed item, so an unchanged company
        // passes this check.
        if (expressDataItem.shipperCode.isNullOrEmpty()) {
            ToastUtils.showToast("请选择快递公司")
            return
        }
        showLoadingDialog()
        val map = HashMap<String, Any?>()
        // The code is read from the field even in edit mode, where the field is disabled and holds
        // the printer's existing code.
        map["deviceCode"] = code
        map["shipperCode"] = expressDataItem.shipperCode
        map["shipperCompany"] = expressDataItem.shipperCompany
        map["storeId"] = storeId
        map["storageName"] = expressDataItem.storageName
        val flowable = if (expressDataItem.id.isNullOrEmpty()) {//新增
            MyRetrofit.create.expressPrintAdd(map)
        } else {
            // Only the update carries the id; the add request is sent without one.
            map["id"] = expressDataItem.id
            MyRetrofit.create.expressPrintUpdate(map)
        }
        rxManager.subscribe(flowable.compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("保存成功")
                // The screen closes only on success; on error it stays open so the user can retry.
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }
}
