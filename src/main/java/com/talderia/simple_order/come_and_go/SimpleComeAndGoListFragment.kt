/*
 * personType holds the kind of the shown tab, and adding, importing and refreshDealings act on it.
 * showTab hides every child list, adds the chosen one the first time it is shown, shows it, then
 * updates the tab selection and the add and import buttons. Each permission code comes from
 * permission(type, n). n 1 decides whether a tab shows, and n 2 whether adding and importing are
 * offered.
 */
package com.talderia.simple_order.come_and_go

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.permission.Permission
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.R
import com.talderia.simple_order.contact.ContactsListActivity
import com.talderia.simple_order.data.RefreshCustomerDataEvent
import com.talderia.simple_order.data.RefreshDealingsDataEvent
import com.talderia.simple_order.data.RefreshSupplierDataEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 往来: the main screen's second tab. Customers (personType 1) and suppliers (2), each a
 * SimpleComeAndGoListChildFragment, as the user's permissions allow; adds one, or imports the phone's contacts, into
 * the list shown, and reloads a list when one of its customers or suppliers was saved or imported.
 */
@Route(path = "/simple/SimpleComeAndGoListFragment")
class SimpleComeAndGoListFragment : BaseFragment() {

    /**
     * One child per personType, made the first time its tab is shown and then hidden rather than
     * removed, so each list keeps its state between tab switches.
     */
    private val children = HashMap<Int, SimpleComeAndGoListChildFragment>()
    /**
     * 0 until initView shows the first tab.
     */
    private var personType = 0

    override fun getLayoutId(): Int = R.layout.fragment_simple_come_and_go_list

    override fun initView(view: View) {
        super.initView(view)
        initEventBus()
        for ((type, id) in mapOf(1 to R.id.tv_customer, 2 to R.id.tv_supplier)) {
            val tab = requireView().findViewById<TextView>(id)
            // A tab is hidden without its list permission, but it still gets its click listener.
            tab.visibility = if (MpsUtils.hasPermissionCheck(permission(type, 1))) View.VISIBLE else View.GONE
            tab.setOnClickListener { showTab(type) }
        }
        // Opens customers when their list is allowed, otherwise suppliers.
        showTab(if (MpsUtils.hasPermissionCheck(permission(1, 1))) 1 else 2)
        requireView().findViewById<TextView>(R.id.tv_add).setOnClickListener {
            startActivity(Intent(mContext, SimpleComeAndGoAddActivity::class.java)
                .putExtra("personType", personType).putExtra("type", SimpleComeAndGoAddActivity.TYPE_ADD))
        }
        requireView().findViewById<TextView>(R.id.tv_import).setOnClickListener { importContacts() }
    }

    @Permission(permissions = [Manifest.permission.READ_CONTACTS], rejects = ["app需请求通讯录权限提供导入联系人服务"])
    fun importContacts() {
        // The imported contacts go into the list of the shown tab's kind.
        startActivity(Intent(mContext, ContactsListActivity::class.java).putExtra("personType", personType))
    }

    /** appCustom_30000n for customers, appSupplier_70000n for suppliers (1 list, 2 add) */
    private fun permission(type: Int, n: Int) = if (type == 1) "appCustom_30000$n" else "appSupplier_70000$n"

    private fun showTab(type: Int) {
        personType = type
        val transaction = childFragmentManager.beginTransaction()
        children.values.forEach { transaction.hide(it) }
        // A new child learns its kind from its arguments and is added in the same transaction that
        // hides the others.
        val child = children[type] ?: SimpleComeAndGoListChildFragment().also {
            it.arguments = Bundle().apply { putInt("personType", type) }
            children[type] = it
            transaction.add(R.id.fl_container, it)
        }
        transaction.show(child).commitNowAllowingStateLoss()
        requireView().findViewById<TextView>(R.id.tv_customer).isSelected = type == 1
        requireView().findViewById<TextView>(R.id.tv_supplier).isSelected = type == 2
        // Adding and importing share the add permission of the shown kind.
        val canAdd = if (MpsUtils.hasPermissionCheck(permission(type, 2))) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.tv_add).visibility = canAdd
        requireView().findViewById<TextView>(R.id.tv_import).visibility = canAdd
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshCustomers(event: RefreshCustomerDataEvent) {
        // Reloads only a list already made; a tab never shown has nothing to reload.
        children[1]?.getSimpleComeAndGoDataList()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshSuppliers(event: RefreshSupplierDataEvent) {
        children[2]?.getSimpleComeAndGoDataList()
    }

    /** the main screen shows this tab again */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshDealings(event: RefreshDealingsDataEvent) {
        // Reloads only the list of the shown tab.
        children[personType]?.getSimpleComeAndGoDataList()
    }
}
