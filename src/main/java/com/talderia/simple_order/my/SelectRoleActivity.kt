/*
 * Multi-select list of the shop's roles. initView requests every role with an empty filter map and
 * checks those whose roleId is in the incoming ids. A tap on a row flips its flag, and confirm
 * returns the checked beans and closes. The check state lives on the beans themselves, so the
 * adapter redraws from them after each change.
 */
package com.talderia.simple_order.my

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RolePermissionBean
import com.uber.autodispose.AutoDispose

/**
 * Loads the shop's roles, pre-checks those whose id is in the "roleIds" extra, and returns the
 * checked ones as "selectRoles".
 */
class SelectRoleActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_select_role

    private var adapter: SelectRoleAdapter? = null

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "选择角色"
    }

    override fun initView() {
        super.initView()
        val roleIds = intent.getStringArrayListExtra("roleIds")
        adapter = SelectRoleAdapter()
        findViewById<RecyclerView>(R.id.recyclerview).layoutManager = LinearLayoutManager(mContext)
        findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        // Only tv_check is registered as a child click, so tapping it toggles the row; a null flag
        // counts as unchecked and becomes true.
        adapter?.setOnItemChildClickListener { _, _, position ->
            adapter?.data?.get(position)?.apply { isChecked = isChecked != true }
            adapter?.notifyDataSetChanged()
        }
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra(
                "selectRoles", ArrayList(adapter?.data?.filter { it.isChecked == true } ?: emptyList())))
            finish()
        }
        showLoadingDialog()
        rxManager.subscribe(MyRetrofit.create.getRoleData(HashMap())
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ data ->
                hideLoadingDialog()
                // A missing "roleIds" extra leaves every role unchecked.
                data?.forEach { it.isChecked = roleIds?.contains(it.roleId) == true }
                adapter?.setNewData(data)
            }, { throwable ->
                hideLoadingDialog()
                ToastUtils.showToast(throwable.message)
            })
        )
    }

    class SelectRoleAdapter : BaseQuickAdapter<RolePermissionBean, BaseViewHolder>(R.layout.item_check_box) {

        override fun convert(holder: BaseViewHolder, bean: RolePermissionBean) {
            val tvCheck = holder.getView<TextView>(R.id.tv_check)
            tvCheck.text = bean.roleName
            // The check mark is the label's right compound drawable, chosen from the bean's flag
            // on each bind.
            tvCheck.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                if (bean.isChecked == true) R.mipmap.icon_blue_checked else R.mipmap.icon_unchecked, 0)
            holder.addOnClickListener(R.id.tv_check)
        }
    }
}
