/*
 * Lets the user pick kinds of shop data to wipe and sends the choice to the server. initView loads
 * the admin line and the data kinds into the adapter. The adapter's dialog callback stores the
 * goods clearing options in goodsOption. The confirm button collects the ids of checked rows, asks
 * for confirmation and calls submit, which sends goodsOption together with the ids; after success
 * every row is unchecked.
 */
package com.talderia.simple_order.more.initdata

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.dialog.CleanDataDialog
import com.uber.autodispose.AutoDispose

/**
 * Clears the shop's data kinds the user checks. Checking item "1" (goods) asks which goods to
 * clear; "清除记录" lists earlier clearings.
 */
class InitDataActivity : BaseActivity() {

    private val adapter = InitDataListAdapter()
    /**
     * The last choices made in CleanDataDialog. It is rebuilt on each choice and goes with every
     * submit until the next choice replaces it.
     */
    private val goodsOption = HashMap<String, Any>()

    override fun getLayoutId(): Int = R.layout.activity_init_data

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "初始化"
        findViewById<TextView>(R.id.tv_right).text = "清除记录"
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            startActivity(Intent(mContext, InitDataLogActivity::class.java))
        }
    }

    override fun initView() {
        super.initView()
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        adapter.setClickLinear(object : InitDataListAdapter.ShowDialog {
            override fun showDialog() {
                CleanDataDialog(this@InitDataActivity).setBackLinear(object : CleanDataDialog.BackClick {
                    override fun backClick(type: String, tvStartTime: String?, tvEndTime: String?, isEnable: Boolean?) {
                        // Cleared first so an option left out this time, such as a missing end
                        // time, does not keep an earlier value; null arguments leave their key
                        // absent.
                        goodsOption.clear()
                        goodsOption["cleanType"] = type
                        tvStartTime?.let { goodsOption["startTime"] = it }
                        tvEndTime?.let { goodsOption["endTime"] = it }
                        isEnable?.let { goodsOption["isStateEnable"] = it }
                    }
                }).show()
            }
        })
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // Ids follow the adapter's row order; with rows A, B and C and A and C checked, ids is
            // [A.id, C.id].
            val ids = adapter.data.filter { it.isChecked }.map { it.id }
            if (ids.isEmpty()) {
                ToastUtils.showToast("请选择要清除的数据")
                return@setOnClickListener
            }
            PSMsgDialog(this).setMsg("清除后数据不可恢复，确定清除？").setBtnOkListener { submit(ids) }.show()
        }
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.getInitData()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                findViewById<TextView>(R.id.tv_admin).text = "管理员：${it.adminName} ${it.adminMobile}"
                adapter.setNewData(it.buttonList)
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun submit(ids: List<String>) {
        // A copy, so adding "ids" leaves goodsOption holding only the dialog's choices.
        val map = HashMap<String, Any>(goodsOption)
        map["ids"] = ids
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.submitInitData(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("清除成功")
                // Unchecks every row and redraws, so another clear needs a new selection.
                adapter.data.forEach { it.isChecked = false }
                adapter.notifyDataSetChanged()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }
}
