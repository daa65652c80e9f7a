/*
 * Each test opens one of the Me tab's basic settings screens with Robolectric and changes the
 * setting as a user would. It then checks the place the app reads that setting back from: a static
 * cache, the user manager, another screen, checkout, or the app's API against the test backend.
 * The private helpers read a quick adapter's data, wait for the newest dialog of a given type, and
 * pick a drawer option before confirming. Shops are registered per test with distinct phones, and
 * backend counts are filtered by the logged-in tenant.
 */
package com.talderia.simple_order.setting

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talderia.core.constants.Constants
import com.talderia.core.data.ExpenseBean
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.data.InitDataBean
import com.talderia.simple_order.data.SystemParamsBean
import com.talderia.simple_order.expenses.ExpensesListActivity
import com.talderia.simple_order.expenses.logIn
import com.talderia.simple_order.expenses.logInNewShop
import com.talderia.simple_order.expenses.tapRow
import com.talderia.simple_order.more.initdata.InitDataActivity
import com.talderia.simple_order.more.initdata.InitDataLogActivity
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.openMeTab
import com.talderia.simple_order.order.SalesOrderTest
import com.talderia.simple_order.order.SimpleOrderPayCenterActivity
import com.talderia.simple_order.setting.expenses.ExpensesSetActivity
import com.talderia.simple_order.setting.settleconfig.SettleConfigActivity
import com.talderia.simple_order.systemparams.SelectParamsConfigDialog
import com.talderia.simple_order.systemparams.SystemParameterActivity
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.Store

/** Jobs J38-J43: the settings of the Me tab's basic settings, each from its screen to where the app reads it. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * An unchecked cast of the adapter to BaseQuickAdapter of T. A wrong T fails only when an
     * element is used as a T, not at the cast.
     */
    private fun <T> rows(list: RecyclerView): List<T> {
        @Suppress("UNCHECKED_CAST")
        return (list.adapter as BaseQuickAdapter<T, *>).data
    }

    /**
     * Waits until the newest dialog is a T, then returns it. reified lets the is-check use T at
     * runtime.
     */
    private inline fun <reified T : Dialog> latestDialog(): T {
        waitUntil("a ${T::class.simpleName}") { ShadowDialog.getLatestDialog() is T }
        return ShadowDialog.getLatestDialog() as T
    }

    /** Picks option [index] in the drawer of [row] on [screen], then confirms the screen. */
    private fun chooseAndConfirm(screen: Activity, row: Int, index: Int) {
        // Tapping the row opens a BaseDrawerDialog of options. index is a position in that
        // dialog's list.
        tap(screen.findViewById(row))
        tapRow(latestDialog<BaseDrawerDialog>().findViewById(R.id.rv_list), index)
        tap(screen.findViewById(R.id.btn_confirm))
    }

    @Test
    fun aParameterSavedOnItsScreenIsReadOnReturningToTheMainScreen() {
        val (main, grid) = openMeTab("13920000011", "参数店")
        // The parameter starts off in the rules the main screen read when it started.
        assertFalse(MpsUtils.hasConfigCheck("multi_bluetooth"))   // as the main screen read the rules at its start
        tap(itemNamed(grid, "系统参数"))
        main.pause().stop()
        val screen = next(SystemParameterActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the parameters") { rows<SystemParamsBean>(list).isNotEmpty() }
        // The row is found by its key. If the key were absent, indexOfFirst would give -1 and the
        // tap would fail.
        val position = rows<SystemParamsBean>(list).indexOfFirst { it.skey == "multi_bluetooth" }
        tapRow(list, position)
        val dialog = latestDialog<SelectParamsConfigDialog>()
        tapRow(dialog.findViewById(R.id.recyclerview)!!, 1)   // 开启
        tap(dialog.findViewById(R.id.tv_confirm)!!)
        waitUntil("the save") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        waitUntil("its row marked") {
            // The row's title gains the enabled marker only once the save has been applied to the
            // list.
            list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<TextView>(R.id.tv_title)?.text.toString() == "多蓝牙打印机 (启用)"
        }

        screen.onBackPressed()
        main.restart().start().resume()
        // The value is checked twice: first in the refreshed cache, then after the map is cleared
        // so that it must come from what was kept. Passing both shows the value lives in both
        // places.
        assertTrue(MpsUtils.hasConfigCheck("multi_bluetooth"))
        Constants.systemConfigMap.clear()   // the next start reads the kept rules
        assertTrue(MpsUtils.hasConfigCheck("multi_bluetooth"))
    }

    @Test
    fun aSettlementMethodAddedAndOneDisabledChangeWhatEntriesAndCheckoutOffer() {
        logInNewShop("13920000012", "结算店")
        val screen = Robolectric.buildActivity(SettleConfigActivity::class.java).setup().get()
        val enabled = screen.findViewById<RecyclerView>(R.id.rcl_top)
        // A new shop starts with four enabled methods. The added one makes five.
        waitUntil("the methods") { rows<Any>(enabled).size == 4 }
        tap(screen.findViewById(R.id.tv_add))
        val add = ShadowDialog.getLatestDialog()
        add.findViewById<EditText>(R.id.et_name).setText("会员卡")
        tap(add.findViewById(R.id.btn_confirm))
        waitUntil("the new method") { rows<Any>(enabled).size == 5 }
        waitUntil("the row of 微信") { enabled.findViewHolderForAdapterPosition(2) != null }
        // After the addition, position 2 is the row named in the comment. Tapping its name turns
        // that method off.
        tap(enabled.findViewHolderForAdapterPosition(2)!!.itemView.findViewById(R.id.tv_name))   // 微信 off
        tap(screen.findViewById(R.id.btn_confirm))
        waitUntil("the save") { screen.isFinishing }

        val list = Robolectric.buildActivity(ExpensesListActivity::class.java).setup().get()
        waitUntil("the accounts") { list.dataSettlementMethod.size > 1 }
        // The expense list's account filter shows 全部 followed by the enabled methods. The new
        // method comes first and the disabled one is absent.
        assertEquals(listOf("全部", "会员卡", "现金", "支付宝", "银行卡"), list.dataSettlementMethod.map { it.contentText })

        val order = SalesOrderTest()   // checkout of a sales order from the order tab
        order.addGoods("梨", "6", "50")
        val tab = order.orderTab(Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get())
        order.pick(tab, "梨" to 1)
        tap(tab.requireView().findViewById(R.id.btn_ok))
        waitUntil("checkout") { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val payTypes = next(SimpleOrderPayCenterActivity::class.java).get().mAdapter
        waitUntil("the payment types") { payTypes.data.isNotEmpty() }
        // Checkout offers the same enabled methods, without the 全部 entry.
        assertEquals(listOf("会员卡", "现金", "支付宝", "银行卡"), payTypes.data.map { it.settleWayName })
    }

    @Test
    fun anExpenseTypeAddedIsListedAndOfferedForEntries() {
        logInNewShop("13920000013", "类型店")
        val screen = Robolectric.buildActivity(ExpensesSetActivity::class.java).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the income types") { rows<Any>(list).isNotEmpty() }
        tap(screen.findViewById(R.id.btn_add))
        val add = ShadowDialog.getLatestDialog()
        add.findViewById<EditText>(R.id.et_content).setText("押金退回")
        tap(add.findViewById(R.id.btn_ok))
        // The wait needs both the success toast and two rows: the shop's one starting income type
        // plus the new one.
        waitUntil("the new type") { ShadowToast.getTextOfLatestToast() == "新增成功" && rows<Any>(list).size == 2 }

        // The API asked for type 1 returns the same names, in the same order as the list screen
        // shows them.
        val offered = MyRetrofit.create.getExpenseType(1).blockingFirst().map { it.name }
        assertEquals(listOf("其他收入", "押金退回"), offered)
    }

    @Test
    fun theAssociationOptionIsStoredForBilling() {
        logInNewShop("13920000014", "联想店")
        val screen = Robolectric.buildActivity(AssociationConfigActivity::class.java).setup().get()
        chooseAndConfirm(screen, R.id.ll_stock, 1)   // 隐藏
        waitUntil("the save") { screen.isFinishing }

        // The option is kept both in the static field and in the stored order_associate attribute,
        // whose JSON holds stock set to 1.
        assertEquals(1, Constants.associationStockShow)
        val stored = MyRetrofit.create.getBasisSettingByCode(hashMapOf("code" to "order_associate")).blockingFirst()
        assertEquals(true, stored.attribute?.contains("\"stock\":1"))
    }

    @Test
    fun initialisingClearsTheChosenDataAndTheLogListsIt() {
        logInNewShop("13920000015", "初始化店")
        // The first default account pays 50 for an entry of the first type-2 expense, giving the
        // shop one expense record.
        val account = MyRetrofit.create.getDefaultSettleType("0").blockingFirst()[0]
        val entry = ExpenseBean(type = 2, paymentTypeId = MyRetrofit.create.getExpenseType(2).blockingFirst()[0].id,
            employeeId = MUserManager.getUserID(), orderChargeDetailList = arrayListOf(OrderChargeItem("50", account.settleWayId, account.settleWayName)))
        MyRetrofit.create.saveExpense("/order/storePayment/add", entry, "init-1").blockingFirst()
        // A sales order is saved through the API so that the shop also has one order record to
        // clear.
        MyRetrofit.create.orderSaveForSales("/simple/order/add", SimpleOrderRequestBean(orderStatus = "1"), "init-2").blockingFirst()
        val backend = TestBackend.start()
        assertEquals(1, backend.expenses.entries.count { it.tenantId == MUserManager.getTenantId() })
        assertEquals(1, backend.orders.orders.values.count { it.tenantId == MUserManager.getTenantId() })

        val screen = Robolectric.buildActivity(InitDataActivity::class.java).setup().get()
        val kinds = screen.findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("the kinds") { rows<InitDataBean>(kinds).isNotEmpty() }
        // Ticks the two kinds by name. Each wait makes sure the row is bound before its checkbox
        // is tapped.
        for (name in listOf("单据", "店铺收支")) {
            val position = rows<InitDataBean>(kinds).indexOfFirst { it.name == name }
            waitUntil("its row") { kinds.findViewHolderForAdapterPosition(position) != null }
            tap(kinds.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<CheckBox>(R.id.checkbox))
        }
        tap(screen.findViewById(R.id.btn_confirm))
        // Confirms the warning dialog that the confirm button opens.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitUntil("the clearing") { ShadowToast.getTextOfLatestToast() == "清除成功" }
        assertEquals(0, backend.expenses.entries.count { it.tenantId == MUserManager.getTenantId() })
        assertEquals(0, backend.orders.orders.values.count { it.tenantId == MUserManager.getTenantId() })

        tap(screen.findViewById(R.id.tv_right))
        // tv_right records the log screen's start, and the log screen is built from that recorded
        // intent.
        val log = Robolectric.buildActivity(InitDataLogActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        val lines = log.findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("the log") { rows<Any>(lines).isNotEmpty() }
        // The first log line names the cleared kinds, joined in the order they were ticked.
        assertEquals("清除数据：单据、店铺收支", (rows<Any>(lines)[0] as com.talderia.simple_order.data.DataLogBean).name)
    }

    @Test
    fun onlyTheSuperEmployeeMayInitialise() {
        logInNewShop("13920000016", "员工店")
        val store = TestBackend.start().store
        // A second account and an employee of the same tenant with the owner's roles are written
        // straight into the store. The new user therefore holds the same roles as the owner's
        // employee record.
        val staff = Store.Account().apply { id = store.newId(); phone = "13920000017"; name = "店员" }
        store.accounts[staff.id] = staff
        // single relies on the owner's account having one employee record.
        val boss = store.employeesOf(store.accountByPhone("13920000016")).single()
        val place = Store.Employee().apply { id = store.newId(); accountId = staff.id; tenantId = boss.tenantId; name = "店员"; roleIds.addAll(boss.roleIds) }
        store.employees[place.id] = place
        logIn("13920000017")

        val settings = Robolectric.buildActivity(BasicSettingsActivity::class.java).setup().get()
        // The initialise item is hidden for this employee.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.ll_initial_setting).visibility)
        // The API refuses the call as well. runCatching keeps the error so that its message can be
        // compared.
        val refused = runCatching { MyRetrofit.create.submitInitData(hashMapOf("ids" to listOf("4"))).blockingFirst() }
        assertEquals("仅超级管理员可初始化数据", refused.exceptionOrNull()?.message)
    }

    @Test
    fun orderEntryOptionsAreKeptForTheOrderScreen() {
        logInNewShop("13920000018", "开单店")
        // Option 0 of the remark drawer is the one the user manager then reports as 1.
        chooseAndConfirm(Robolectric.buildActivity(OrderConfigActivity::class.java).setup().get(), R.id.ll_remark, 0)   // 显示
        assertEquals(1, MUserManager.saleOrderRemarkValue())
    }
}
