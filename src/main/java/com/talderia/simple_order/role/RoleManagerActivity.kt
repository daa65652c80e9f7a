/*
 * Loads the role list into RolePermissionListAdapter and reacts to the enable, delete and modify
 * buttons inside each row. Status changes and deletes go through request, whose success triggers
 * requestData. Adding and modifying open AddOrModifyRoleActivity and reload only when it returns
 * RESULT_OK. The loading dialog shown by request is hidden by the reload that follows, or by
 * request's own error path.
 */
package com.talderia.simple_order.role

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RolePermissionBean
import com.uber.autodispose.AutoDispose
import io.reactivex.Flowable

/**
 * Lists the shop's roles with their permission statistics; a role can be added, modified,
 * enabled or disabled and deleted. Each change reloads the list.
 */
class RoleManagerActivity : BaseActivity() {

    private val adapter = RolePermissionListAdapter()
    /**
     * One request code serves both adding and modifying, since both end in the same reload.
     */
    private val REQUEST_ROLE = 1

    override fun getLayoutId(): Int = R.layout.activity_role_manager

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "角色管理"
        findViewById<TextView>(R.id.tv_right).text = "新增"
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            startActivityForResult(Intent(mContext, AddOrModifyRoleActivity::class.java), REQUEST_ROLE)
        }
    }

    override fun initView() {
        super.initView()
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        adapter.setOnItemChildClickListener { _, view, position ->
            val role = adapter.data[position]
            when (view.id) {
                // A role with status 1 is sent "0"; any other status, null included, is sent "1".
                R.id.tv_enable -> request(MyRetrofit.create.changeRoleStatus(role.roleId!!,
                    hashMapOf("status" to if (role.roleStatus == 1) "0" else "1")))
                // Deleting waits for the dialog's confirm button; the message names the role.
                R.id.tv_delete -> PSMsgDialog(this).setMsg("确定删除角色${role.roleName}？")
                    .setBtnOkListener { request(MyRetrofit.create.deleteRole(role.roleId!!)) }.show()
                // Modify passes type 1 with the role's id and name, while the add button in the
                // title passes no extras.
                R.id.tv_modify -> startActivityForResult(Intent(mContext, AddOrModifyRoleActivity::class.java)
                    .putExtra("type", 1).putExtra("roleId", role.roleId).putExtra("name", role.roleName), REQUEST_ROLE)
            }
        }
        requestData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ROLE && resultCode == RESULT_OK) requestData()
    }

    /**
     * Takes any call that returns Flowable<String>; its body is ignored, and success only triggers
     * the reload.
     */
    private fun request(call: Flowable<String>) {
        showLoadingDialog()
        rxManager.subscribe(call
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ requestData() }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun requestData() {
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.getRolePermissionList()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ data: ArrayList<RolePermissionBean>? ->
                hideLoadingDialog()
                // setNewData replaces the whole list with the response.
                adapter.setNewData(data)
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }
}
