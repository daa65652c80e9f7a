/*
 * Shows the server's list of print templates in a pull-to-refresh list and lets the user open,
 * edit, delete, enable or disable templates, set their copy count, or add a new one. The list is
 * loaded by getPrintData on every onResume and on every pull-to-refresh, and is reloaded after a
 * successful copy-count save or delete. Row button taps go to a single child-click handler, which
 * either opens another screen or starts one server call. Each call shows the loading dialog first
 * and hides it in its own callbacks or through endRefresh.
 */
package com.talderia.simple_order.print

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.constants.Constants
import com.talderia.core.data.BluetoothPrintData
import com.talderia.core.data.CustomPrintData
import com.talderia.core.data.PrintTypeData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.SimpleListPopWin
import com.talderia.core.utils.JumpUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import kotlinx.android.synthetic.main.activity_simple_srl_list.*
import com.alibaba.android.arouter.facade.annotation.Route

@Route(path = "/order/BluetoothTemplateListActivity")
class BluetoothTemplateListActivity : BaseActivity(), OnRefreshListener {

    /**
     * Page index sent with the list request; onRefresh resets it to 1, and the shown code never
     * raises it.
     */
    var pageNo = 1
    /**
     * Fixed at 2 and never changed here; createPrintDialog and deleteTemplate treat bill type 1
     * specially only while it equals 2.
     */
    var printType = 2

    /**
     * Built once in initRecyclerView and reused; getPrintData attaches it to rv_list on each
     * successful load.
     */
    var customAdapter: PrintCustomListAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_srl_list
    }

    override fun initView() {
        super.initView()
        tv_title.text = "打印模板"
        tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))

        initRecyclerView()
        setListener()
    }

    /**
     * Sets up the add button: a tap opens the bill-type drop-down built from
     * Constants.customBillTypeList.
     */
    fun setListener() {
        tv_right.visibility = View.GONE
        tv_right.text = "添加"
        tv_right.setOnClickListener {
            createPrintDialog(tv_right, Constants.customBillTypeList)
        }
        srl_list.setOnRefreshListener(this)
    }

    /**
     * The list is reloaded on every resume, so changes made on the edit screens show up on return
     * without extra wiring.
     */
    override fun onResume() {
        super.onResume()
        getPrintData()
    }

    override fun onRefresh() {
        pageNo = 1
        getPrintData();
    }

    /**
     * The item decoration and layout manager are added once here; the adapter itself is attached
     * to rv_list only when data first arrives.
     */
    private fun initRecyclerView() {
        val dp10 = UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.dp_10)
        rv_list.addItemDecoration(DefaultSpaceItemDecoration(dp10))
        rv_list.layoutManager = LinearLayoutManager(mContext)
        customAdapter = PrintCustomListAdapter()
        customAdapter!!.emptyView = View.inflate(mContext, R.layout.mps_page_empty, null)
        // One handler serves every button in a row; it tells them apart by the tapped view's id
        // and reads that row's CustomPrintData from the adapter.
        customAdapter?.setOnItemChildClickListener { adapter, view, position ->
            var item = adapter.getItem(position) as CustomPrintData
            when (view.id) {
                R.id.tv_edit_template -> {
                    // Opens the H5 editor with a JSON copy holding only id, tenantId and links,
                    // not the whole item.
                    JumpUtil.jumpH5WithTitleActivity("/app/print-custom.html#/print-custom",
                        "",
                        JSONUtil.objectToJson(CustomPrintData(item.id, tenantId = item.tenantId, links = item.links))
                    )
                }
                R.id.tv_edit -> {
                    // Type 1 goes to the custom-template screen keyed by customId; a null type or
                    // any other type goes through editPrintItem.
                    if (item.type != null && item.type == 1) {
                        val intent = Intent(mContext, CustomTemplateCreateActivity::class.java)
                        intent.putExtra("customId", item.id)
                        startActivity(intent)
                    } else {
                        editPrintItem(item)
                    }
                }

                R.id.tv_print_no -> {
                    setPrintNo(item.id, item.copies)
                }
                R.id.tv_delete -> {
                    // A null id is sent as an empty string.
                    deleteItem(item.id ?: "", item.type)
                }
                R.id.tv_switch -> {
                    setTemplateStopOrStart(item)
                }
            }
        }
    }

    /**
     * Sends the opposite of the current used flag, then flips the local flag only if the server
     * accepts it.
     */
    private fun setTemplateStopOrStart(item: CustomPrintData) {
        val map = HashMap<String, Any?>()
        // A null flag counts as not in use: null or false sends true, and true sends false.
        map["used"] = item.used != true
        map["id"] = item.id
        map["tenantId"] = item.tenantId
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.setTemplateStopOrStart(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)) //感知生命周期
            .subscribe({
                hideLoadingDialog()
                // Only the model is flipped here and the row is not re-bound, so a later bind
                // shows the new state.
                item.used = item.used != true
            }, {
                hideLoadingDialog()
                // On failure item.used keeps its value, so redrawing the list puts the row back to
                // the saved state.
                customAdapter?.notifyDataSetChanged()
                ToastUtils.showToast(it.message)
            })
        )
    }

    /**
     * Chooses the editor by bill type: 2 opens the tag editor, 34 opens the long-image editor for
     * a result, and every other type opens the general template editor.
     */
    private fun editPrintItem(item: CustomPrintData) {
        when (item.type) {
            2 -> {
                val intent = Intent(mContext, BluetoothTagEditActivity::class.java)
                intent.putExtra("isBlue", true)
                intent.putExtra("managerId", item.id)
                intent.putExtra("billType", item.type)
                startActivity(intent)
            }
            34->{
                val intent = Intent(mContext, LongImagePreviewTemplateEditActivity::class.java)
                intent.putExtra("customPrintData", JSONUtil.objectToJson(item))
                // Request code 100 is matched in onActivityResult.
                startActivityForResult(intent,100)
            }
            else -> {
                val intent = Intent(mContext, BluetoothTemplateEditActivity::class.java)
                intent.putExtra("isAdd", false)
                // Sends 1 for a default template and 0 for any other, including a null isDefault.
                intent.putExtra("type", if (item.isDefault == true) 1 else 0)
                intent.putExtra("managerId", item.id)
                intent.putExtra("billType", item.type)
                startActivity(intent)
            }
        }
    }

    /**
     * 设置打印份数
     */
    private fun setPrintNo(manageId: String?, copies: Int?) {
        // Opens with the current copy count, or 1 when none is stored, and accepts at most two
        // characters.
        PSEditDialog(mContext).setTitle("设置打印份数")
            .setEditTextType(2)
            .setEditMaxLength(2)
            .setEditTextValue((copies ?: 1).toString())
            .setBtnOkListener_2(object : PSEditDialog.BtnListener {
                override fun onBtnOkClick(data: String, useInt: Boolean) {
                    // Empty input and zero are dropped with no message; for example "05" saves 5
                    // copies, and "0" saves nothing.
                    if (data.isNotEmpty()) {
                        if (data.toInt() == 0) {
                            return
                        }
                        setBluetooth(manageId, data.toInt())
                    }
                }
            }).show()
    }

    /**
     * The dialog opens with the stored interval, or 0, and the method sends the item's current
     * copy count together with the new interval.
     */
    private fun setInterval(item: BluetoothPrintData) {
        var dialog=PSEditDialog(mContext)
        dialog.setTitle("设置打印间隔")
            .setEditTextType(2)
            .setEditMaxLength(2)
            .setEditTextValue((item.printInterval ?: 0).toString())
            .setBtnOkListener_2(object : PSEditDialog.BtnListener {
                override fun onBtnOkClick(data: String, useInt: Boolean) {
                    if (data.isNotEmpty()) {
                        // Values above 60 are refused with a toast and the dialog stays open; for
                        // example "75" is rejected and "30" is saved.
                        if (data.toInt() > 60) {
                            ToastUtils.showToast("打印间隔最大设置为60秒")
                            return
                        }
                        setBluetooth(item.manageId, item.copies, data.toInt())
                        dialog.dismiss()
                    }
                }
            }).dealDismissOwn().show()
    }

    /**
     * Asks for confirmation first; the delete request goes out only after OK.
     */
    private fun deleteItem(manageId: String, billType: Int?) {
        PSMsgDialog(mContext).setTitle_2("温馨提示").setMsg("是否删除此模板？")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    deleteTemplate(manageId, billType)
                }

            }).show()
    }

    /**
     * Drop-down of bill types for adding a template, anchored to the tapped view and aligned
     * right.
     */
    private fun createPrintDialog(v: View, data: MutableList<PrintTypeData>) {
        val win = SimpleListPopWin<PrintTypeData>(mContext)
        win.setBtnTopListener(object : SimpleListPopWin.OnItemClickListener<PrintTypeData> {
            override fun onItemClick(item: PrintTypeData) {
                // While printType is 2, bill type 1 opens the custom-template creator instead of
                // the general editor.
                if (printType == 2 && item.id == 1) {
                    val intent = Intent(mContext, CustomTemplateCreateActivity::class.java)
                    startActivity(intent)
                } else {
                    val intent = Intent(mContext, BluetoothTemplateEditActivity::class.java)
                    intent.putExtra("isAdd", true)
                    intent.putExtra("billType", item.id)
                    // For bill type 24 the editor opens only after the addInit call succeeds; if
                    // it fails, a toast shows the error and the editor is not opened.
                    if (item.id == 24) {
                        showLoadingDialog()
                        val map = HashMap<String, Any?>()
                        map["billType"] = 24
                        rxManager.subscribe(MyRetrofit.create.addInit(map)
                            .compose(RxSchedulers.compose())
                            .`as`(AutoDispose.autoDisposable(scopeProvider)) //感知生命周期
                            .subscribe({
                                hideLoadingDialog()
                                startActivity(intent)
                            }, {
                                hideLoadingDialog()
                                ToastUtils.showToast(it.message)
                            })
                        )
                    } else {
                        startActivity(intent)
                    }
                }
            }
        })
        win.setListData(data)
        win.showAsDropDown(v, 0, 0, Gravity.RIGHT)
    }

    /**
     * Saves copies and print interval for one template; the interval defaults to 0, so a
     * copy-count save also sends 0.
     */
    private fun setBluetooth(
        manageId: String?,
        copies: Int?,
        printInterval: Int? = 0
    ) {
        showLoadingDialog()
        val map = HashMap<String, Any?>()
        map["manageId"] = manageId
        map["copies"] = copies
        map["printInterval"] = printInterval
        MyRetrofit.create.blueToothCountAndAutoEdit(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)) //感知生命周期
            .subscribe({
                ToastUtils.showToast("保存成功")
                // The loading dialog is not hidden here, because getPrintData's endRefresh hides
                // it once the reload finishes.
                getPrintData()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
            })

    }

    /**
     * Replaces the whole list on success through setNewData; either outcome ends the refresh
     * spinner and the loading dialog.
     */
    fun getPrintData() {
        showLoadingDialog()
        val map = HashMap<String, Any?>()
        map["pageNo"] = pageNo
        // A page size of 9999 lets one request return the whole list, so paging is not needed
        // here.
        map["pageSize"] = 9999

        rxManager.subscribe(MyRetrofit.create.getCustomPrintListManage(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)) //感知生命周期
            .subscribe({
                endRefresh()
                rv_list.adapter = customAdapter
                customAdapter?.setNewData(it)
            }, {
                endRefresh()
                ToastUtils.showToast(it.message)
            })
        )
    }

    fun deleteTemplate(manageId: String, billType: Int?) {
        showLoadingDialog()
        // Bill type 1 under printType 2 is deleted through the group endpoint, and every other
        // type through the single-template endpoint.
        val o = if (printType == 2 && billType == 1) {
            MyRetrofit.create.deleteTemplateGroup(manageId)
        } else {
            MyRetrofit.create.deleteTemplate(manageId)
        }

        rxManager.subscribe(o
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider)) //感知生命周期
            .subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("删除成功")
                getPrintData()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    override fun startRefresh() {
        super.startRefresh()
        srl_list?.isRefreshing = true
    }

    /**
     * Also hides the loading dialog, which lets getPrintData's callbacks close both the spinner
     * and the dialog with this one call.
     */
    override fun endRefresh() {
        super.endRefresh()
        hideLoadingDialog()
        srl_list?.isRefreshing = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only shows the spinner; the list itself reloads from onResume, which runs after this
        // callback, and that reload's endRefresh clears the spinner.
        if (requestCode==100&&resultCode== Activity.RESULT_OK){
            startRefresh()
        }
    }
}
