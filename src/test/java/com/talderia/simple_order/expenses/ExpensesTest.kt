/*
 * Drives the income and expense screens against TestBackend. logInNewShop registers a shop and
 * stores the login result in MUserManager, and each test then builds ExpensesListActivity and
 * opens entry screens through openEntry and enter. Entries are saved through the app, and the list
 * is reloaded by pausing and resuming its controller. The assertions read the adapter's
 * StorePaymentListBean rows and the total text views. Login must come before any activity is
 * built, and every wait on a row or dialog must pass before it is tapped, because tapRow and enter
 * dereference view holders with !!.
 */
package com.talderia.simple_order.expenses

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.peltafen.login.MyRetrofit
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StorePaymentListBean
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.registerShop
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Registers a shop owned by [phone] and logs in to it. */
fun logInNewShop(phone: String, shop: String) {
    // The backend is started before registerShop, so the registration has a backend to write to.
    TestBackend.start()
    registerShop(phone, shop)
    logIn(phone)
}

/** Logs [phone] in by SMS through the login API, keeping what the login screen keeps. */
fun logIn(phone: String) {
    val backend = TestBackend.start()
    // The SMS code is requested first because the login call below reads it back from
    // backend.store with smsCode(phone).
    MyRetrofit.create.loginGetSmsCode(hashMapOf("mobile" to phone)).blockingFirst()
    val result = MyRetrofit.create.login(hashMapOf("loginType" to "2", "appCode" to "saas_simple", "mobile" to phone,
        "verificationCode" to backend.store.smsCode(phone))).blockingFirst()
    // The user info and both tokens come from the same login result, so activities built
    // afterwards see a logged-in user.
    MUserManager.saveUseInfo(result.getLoginUserVO())
    MUserManager.refreshTokenInfo(result.getRefreshToken(), result.getToken())
}

/** Taps row [position] of a list once the list has laid it out. */
fun tapRow(list: RecyclerView, position: Int) {
    // findViewHolderForAdapterPosition returns null until the list has laid out that position, so
    // this wait guards the !! below.
    waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
    tap(list.findViewHolderForAdapterPosition(position)!!.itemView)
}

/** Job J44: shop income and expenses, from the list screen. */
@RunWith(RobolectricTestRunner::class)
class ExpensesTest {

    /**
     * The unchecked cast lets the raw ExpenseActivity class be built as ExpenseActivity<Any>, the
     * type that enter takes.
     */
    @Suppress("UNCHECKED_CAST")
    private fun openEntry(list: Activity): ExpenseActivity<Any> {
        // Robolectric records the started intent but does not launch the activity, so the intent
        // is taken from the list's shadow and built here.
        tap(list.findViewById(R.id.tv_right))
        val intent = shadowOf(list).nextStartedActivity
        return Robolectric.buildActivity(ExpenseActivity::class.java as Class<ExpenseActivity<Any>>, intent).setup().get()
    }

    /** Fills an entry of the tab [tab] (0 income, 1 expense) with the first type and [amount] on the first account, and submits it. */
    private fun enter(entry: ExpenseActivity<Any>, tab: Int, amount: String) {
        // The tab is selected before the accounts are read, so the rows and the chosen type belong
        // to income (0) or expense (1).
        val tabs = entry.findViewById<TabLayout>(R.id.tab_layout)
        tabs.getTabAt(tab)!!.select()
        val accounts = entry.findViewById<RecyclerView>(R.id.rv_list)
        // At least one settlement account row must be bound, because the amount is typed into row
        // 0's et_pay below.
        waitUntil("the settlement accounts") { (accounts.adapter?.itemCount ?: 0) > 0 && accounts.findViewHolderForAdapterPosition(0) != null }
        tap(entry.findViewById(R.id.menu_type))
        // The type picker is a BaseDrawerDialog, and its first row is tapped, so the entry gets
        // whichever type the backend lists first.
        waitUntil("the types") { ShadowDialog.getLatestDialog() is BaseDrawerDialog }
        tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.rv_list), 0)
        // Only the first account receives the amount. An empty amount is passed through unchanged,
        // which the refusal test relies on.
        accounts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.et_pay).setText(amount)
        tap(entry.findViewById(R.id.btn_confirm))
    }

    /**
     * Saves an income of 120.5 and an expense of 30, then checks the rows and both totals. It then
     * voids the expense from its detail screen and expects only the income and its total to
     * remain.
     */
    @Test
    fun incomeAndExpenseShowInTheListAndItsTotalsAndAVoidedOneLeavesThem() {
        logInNewShop("13920000001", "收支一号店")
        val controller = Robolectric.buildActivity(ExpensesListActivity::class.java).setup()
        val list = controller.get()

        val income = openEntry(list)
        enter(income, 0, "120.5")
        // isFinishing turns true when the entry screen closes after saving, so the second entry is
        // opened only after the first one is stored.
        waitUntil("the income saved") { income.isFinishing }
        val expense = openEntry(list)
        enter(expense, 1, "30")
        waitUntil("the expense saved") { expense.isFinishing }
        // Pausing and resuming makes the list reload what the backend now holds.
        controller.pause().resume()

        // This is a function, so each call reads the adapter's current data and keeps only
        // StorePaymentListBean items.
        val rows = { list.mAdapter!!.data.filterIsInstance<StorePaymentListBean>() }
        waitUntil("both entries and the totals") {
            rows().size == 2 && list.findViewById<TextView>(R.id.tv_income_total).text.toString() == "¥ 120.5"
        }
        // The expense (房租) is expected before the income (其他收入). Each name is the first type on
        // its tab, as picked in enter.
        assertEquals(listOf("房租" to "30", "其他收入" to "120.5"), rows().map { it.paymentTypeName to it.amount })
        assertEquals("¥ 120.5", list.findViewById<TextView>(R.id.tv_income_total).text.toString())
        assertEquals("¥ 30", list.findViewById<TextView>(R.id.tv_expenditure_total).text.toString())

        // rows()[0] is the expense. Its index is looked up in the adapter's full data because
        // tapRow takes an adapter position.
        tapRow(list.findViewById(R.id.rv_list), list.mAdapter!!.data.indexOf(rows()[0]))
        val detail = Robolectric.buildActivity(ExpenseDetailActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        waitUntil("the detail") { detail.findViewById<TextView>(R.id.tv_content).text.contains("房租") }
        // tv_cancel opens a confirmation dialog, and its btn_ok performs the void.
        tap(detail.findViewById(R.id.tv_cancel))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitUntil("the void") { detail.isFinishing }
        controller.pause().resume()

        // The list must hold only the income, and the expenditure total must fall back to ¥ 0. The
        // income total stays ¥ 120.5.
        waitUntil("the list without it") { rows().map { it.paymentTypeName } == listOf("其他收入") }
        waitUntil("the totals without it") { list.findViewById<TextView>(R.id.tv_expenditure_total).text.toString() == "¥ 0" }
        assertEquals("¥ 120.5", list.findViewById<TextView>(R.id.tv_income_total).text.toString())
    }

    /**
     * Tries an empty amount and then "0" on the expense tab. Both must bring up the same toast and
     * leave the backend with no entry for this tenant.
     */
    @Test
    fun anEmptyOrZeroAmountIsRefused() {
        logInNewShop("13920000002", "收支二号店")
        val list = Robolectric.buildActivity(ExpensesListActivity::class.java).setup().get()
        val entry = openEntry(list)

        enter(entry, 1, "")
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast())
        // Types "0" into the same first-account field and submits again without reopening the
        // screen.
        entry.findViewById<RecyclerView>(R.id.rv_list).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<EditText>(R.id.et_pay).setText("0")
        tap(entry.findViewById(R.id.btn_confirm))
        assertEquals("请输入金额", ShadowToast.getTextOfLatestToast())
        // A count of zero for the current tenant shows that neither submission reached the
        // backend.
        assertEquals(0, TestBackend.start().expenses.entries.count { it.tenantId == MUserManager.getTenantId() })
    }

    /**
     * An amount typed on the expense tab after switching to a second store must not appear in the
     * charge details once the income tab is selected.
     */
    @Test
    fun anAmountTypedOnTheExpenseTabForAnotherStoreStaysOffTheIncomeTab() {
        logInNewShop("13920000003", "收支三号店")
        val backend = TestBackend.start()
        // Adds a second store straight into the backend profile, so the store menu has a row 1 to
        // pick.
        backend.profile.storesOf(backend.store.tenants.getValue(MUserManager.getTenantId())).add(JsonObject().apply {
            addProperty("id", backend.store.newId())
            addProperty("storeName", "收支三号店二店")
        })
        val list = Robolectric.buildActivity(ExpensesListActivity::class.java).setup().get()
        val entry = openEntry(list)
        val tabs = entry.findViewById<TabLayout>(R.id.tab_layout)
        val accounts = entry.findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the settlement accounts") { (accounts.adapter?.itemCount ?: 0) > 0 }
        tabs.getTabAt(1)!!.select()
        // Keeps the current list object so the wait below can use !== to tell when picking the
        // other store has replaced it.
        val before = entry.orderChargeDetailList
        tap(entry.findViewById(R.id.menu_shop))
        tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.rv_list), 1)
        waitUntil("the other store's accounts") { entry.orderChargeDetailList !== before && accounts.findViewHolderForAdapterPosition(0) != null }
        accounts.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EditText>(R.id.et_pay).setText("30")
        tabs.getTabAt(0)!!.select()
        // After the switch back to income, every charge detail's amount must be null or empty.
        assertEquals(listOf<String?>(), entry.orderChargeDetailList!!.map { it.amount }.filter { !it.isNullOrEmpty() })
    }
}
