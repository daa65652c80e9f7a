/*
 * Covers the customers and suppliers tab of the main screen, with the shop logged in through the
 * API rather than the login screen. A test opens the tab, then taps through to the add, detail or
 * contacts screens, building each from the intent the previous screen started. It fills forms and
 * waits for the success toast. It then reads the lists as one joined text per row and compares
 * them with what the backend's partner store holds. PhoneContacts is a content provider registered
 * under the contacts authority, so the import screen reads the fixed CONTACTS list. The order is
 * fixed: log in, open the tab, then act on its child lists.
 */
package com.talderia.simple_order.come_and_go

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.login.MyRetrofit
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.contact.ContactsListActivity
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.registerShop
import com.talderia.simple_order.testing.keepTab
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal

/** Jobs 22-26: the customers and suppliers tab, adding and editing them, importing contacts, a customer's bill. */
@RunWith(RobolectricTestRunner::class)
class ComeAndGoTest {

    /**
     * Started once per test instance. logIn and the assertions read its SMS codes and partners.
     */
    private val backend = TestBackend.start()

    /** a new shop, logged in by SMS code, its answer kept as the login screen keeps it */
    private fun logIn(phone: String) {
        // The shop is registered at the backend directly, and only the login goes through the
        // app's Retrofit service.
        registerShop(phone, "往来小店")
        // A code is requested first so the store holds one for this phone. blockingFirst waits for
        // the answer.
        MyRetrofit.create.loginGetSmsCode(hashMapOf("mobile" to phone)).blockingFirst()
        // This is loginType 2 with a verificationCode, and it sends the code read back from the
        // store.
        val result = MyRetrofit.create.login(hashMapOf("loginType" to "2", "appCode" to "saas_simple",
            "mobile" to phone, "verificationCode" to backend.store.smsCode(phone))).blockingFirst()
        // The user info from the answer, then its refresh and access tokens, are stored in
        // MUserManager.
        MUserManager.saveUseInfo(result.getLoginUserVO())
        MUserManager.refreshTokenInfo(result.getRefreshToken(), result.getToken())
    }

    /** the main screen's second tab */
    private fun openTab(): SimpleComeAndGoListFragment {
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        var host: SimpleComeAndGoListFragment? = null
        waitUntil("the customers and suppliers tab") {
            // keepTab is called again on each check, until the fragment is found and visible.
            keepTab(main.findViewById(R.id.rb_performance))
            host = main.supportFragmentManager.fragments.filterIsInstance<SimpleComeAndGoListFragment>().firstOrNull()
            host?.isVisible == true
        }
        return host!!
    }

    private fun <T : Activity> next(type: Class<T>): T {
        var intent: Intent? = null
        waitUntil("the next screen") {
            // nextStartedActivity removes the intent from the queue, so it is kept in intent as
            // soon as it appears.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null
        }
        // The intent's target must be the expected class before the activity is built from it.
        assertEquals(type.name, intent!!.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** the rows a list shows (its data's, without empty view and load-more footer): each row's texts joined */
    private fun rows(list: RecyclerView): List<String> {
        // A RecyclerView creates its row views only during layout, so the list is measured and
        // laid out at 1080 by 5000 pixels first. Rows below that height would not exist.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 5000)
        // Children past the adapter's data count are cut off. With empty data the empty view is
        // the only child, and a size of 0 gives an empty result. A load-more footer after the rows
        // is dropped the same way.
        val size = (list.adapter as BaseQuickAdapter<*, *>).data.size
        return (0 until minOf(size, list.childCount)).map { texts(list.getChildAt(it)) }
    }

    /**
     * Works depth-first: a TextView gives its text, a ViewGroup gives its children's texts in
     * order with no separator, and any other view gives nothing.
     */
    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is android.view.ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /**
     * Each child list fragment has a personType. single fails unless exactly one has the type
     * asked for; these tests use 1 for customers and 2 for suppliers.
     */
    private fun list(host: SimpleComeAndGoListFragment, type: Int): View =
        host.childFragmentManager.fragments.filterIsInstance<SimpleComeAndGoListChildFragment>()
            .single { it.personType == type }.requireView()

    /** the add screen of the list shown, its form laid out */
    private fun addScreen(host: SimpleComeAndGoListFragment): SimpleComeAndGoAddActivity {
        tap(host.requireView().findViewById(R.id.tv_add))
        // The form is a RecyclerView, so it is laid out before returning. Otherwise et_name and
        // the other fields would not be found.
        return next(SimpleComeAndGoAddActivity::class.java).also { screen ->
            screen.findViewById<RecyclerView>(R.id.rv_content)?.let { rows(it) }
        }
    }

    private fun fill(screen: Activity, vararg fields: Pair<Int, String>) {
        // Each id must be an EditText on the screen. Otherwise findViewById gives null and setText
        // fails.
        for ((id, text) in fields) screen.findViewById<EditText>(id).setText(text)
    }

    private fun save(screen: Activity, confirm: Boolean) {
        tap(screen.findViewById(R.id.tv_right))
        // The latest dialog's OK is tapped only when confirm is true. Both paths then wait for the
        // success toast.
        if (confirm) tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitUntil("the save") { ShadowToast.getTextOfLatestToast() == "操作成功" }
    }

    /** adds one through the add screen of the list shown ([type]): the list then shows it alone, owing [debt] */
    private fun addOwing(host: SimpleComeAndGoListFragment, type: Int, name: String, phone: String, debt: String): View {
        val add = addScreen(host)
        fill(add, R.id.et_name to name, R.id.et_phone to phone, R.id.et_debt to debt)
        save(add, true)
        val list = list(host, type)
        // Rows begin with the name, so startsWith finds the new one once the list has reloaded.
        waitUntil("the new row") { rows(list.findViewById(R.id.rv_list)).any { it.startsWith(name) } }
        // single asserts the list holds just this row, which is true for a new shop's first entry.
        // That row must also show the debt total.
        assertTrue(rows(list.findViewById(R.id.rv_list)).single().contains("合计欠款：$debt"))
        return list
    }

    @Test
    fun customerAddedAndEditedThroughTheAppShowsInTheListWithItsBalanceAndBill() {
        logIn("13914000001")
        val host = openTab()
        val customers = addOwing(host, 1, "王五", "13700000001", "50")
        // The totals label must show the debt wording before its amount, 50, is read.
        waitUntil("the totals") { customers.findViewById<TextView>(R.id.tv_total_balance_debt_n).text == "欠款" }
        assertEquals("50", customers.findViewById<TextView>(R.id.tv_total_balance_debt).text.toString())

        // a sale of 30 with 10 paid, as orders record it, shows in the customer's bill
        val customer = backend.partners.partners.values.single { it.phone == "13700000001" }
        // A sale of 30 with 10 paid, after an opening debt of 50, gives a start of -50 and an end
        // of -50 - 30 + 10 = -70, shown as a balance of 70.
        backend.partners.recordBill(customer, "S1", System.currentTimeMillis(), BigDecimal("30"), BigDecimal("10"))
        customers.findViewById<RecyclerView>(R.id.rv_list).getChildAt(0).performClick()
        val detail = next(SimpleComeAndGoDetailActivity::class.java)
        waitUntil("the balance and bill") {
            // The safe calls cover early checks, when the detail views may not be bound yet. Both
            // texts must match on the same check.
            detail.findViewById<TextView>(R.id.tv_bill_end)?.text == "期末：-70.00" && detail.findViewById<TextView>(R.id.tv_balance)?.text == "70"
        }
        assertEquals("本期应收：30.00", detail.findViewById<TextView>(R.id.tv_bill_amount).text)
        assertEquals("已收款：10.00", detail.findViewById<TextView>(R.id.tv_bill_paid).text)
        assertEquals("期初：-50.00", detail.findViewById<TextView>(R.id.tv_bill_start).text)

        tap(detail.findViewById(R.id.tv_right))
        val edit = next(SimpleComeAndGoAddActivity::class.java)
        rows(edit.findViewById(R.id.rv_content))
        assertEquals("王五", edit.findViewById<EditText>(R.id.et_name).text.toString())
        // Debt 0 with balance 100 makes the start 100, so the end is 100 - 30 + 10 = 80, which is
        // also the balance total the list then shows.
        fill(edit, R.id.et_name to "王五二", R.id.et_debt to "0", R.id.et_balance to "100")
        save(edit, true)
        waitUntil("the edited customer") {
            rows(customers.findViewById(R.id.rv_list)).singleOrNull()?.startsWith("王五二") == true
        }
        assertTrue(rows(customers.findViewById(R.id.rv_list)).single().contains("合计余额：80"))
        // The detail screen built earlier is still open and shows the new end without being
        // rebuilt.
        waitUntil("the edited bill") { detail.findViewById<TextView>(R.id.tv_bill_end).text == "期末：80.00" }
    }

    @Test
    fun supplierAddedThroughTheAppShowsInTheSupplierList() {
        logIn("13914000002")
        val host = openTab()
        // tv_supplier switches the tab to suppliers first, so addOwing uses the supplier add
        // screen and the type 2 list.
        tap(host.requireView().findViewById(R.id.tv_supplier))
        val suppliers = addOwing(host, 2, "大丰批发", "13700000002", "80")
        // tv_total counts the entries of the supplier list, which is one after the add.
        waitUntil("the totals") { suppliers.findViewById<TextView>(R.id.tv_total).text.toString() == "1" }
    }

    @Test
    fun anEmptyNameOrAPhoneAnotherCustomerHasIsRefused() {
        logIn("13914000003")
        val host = openTab()
        val add = addScreen(host)
        fill(add, R.id.et_phone to "13700000003")
        // The empty-name check is read with no wait, so its toast is already there when the tap
        // returns.
        tap(add.findViewById(R.id.tv_right))
        assertEquals("请输入客户名称", ShadowToast.getTextOfLatestToast())
        fill(add, R.id.et_name to "甲")
        // This save has no confirm dialog, and afterwards the first customer holds this phone.
        save(add, false)

        val second = addScreen(host)
        fill(second, R.id.et_name to "乙", R.id.et_phone to "13700000003")
        tap(second.findViewById(R.id.tv_right))
        // The second customer, with the same phone, is refused, and the toast names the customer
        // who has it.
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "手机号13700000003已被甲使用" }
        // At the backend only the first record holds the phone, and the refused one was never
        // stored.
        assertEquals(listOf("甲"), backend.partners.partners.values.filter { it.phone == "13700000003" }.map { it.name })
    }

    /** the phone's contacts as the contacts provider holds them: name and numbers of each */
    class PhoneContacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // The cursor takes the caller's projection as its columns. Each addRow below must
            // match that length, or MatrixCursor throws.
            val cursor = MatrixCursor(projection)
            if (uri == ContactsContract.Contacts.CONTENT_URI) {
                // For the listing query, each contact's index in CONTACTS is its id, followed by
                // its name, so the projection must ask for id and then name.
                CONTACTS.forEachIndexed { i, c -> cursor.addRow(arrayOf<Any>(i.toString(), c[0])) }
            } else {
                // Any other uri is treated as the phone lookup. args[0] is an id from the listing,
                // and each entry after the name becomes one number row, so a contact with only a
                // name gives none.
                CONTACTS[args!![0].toInt()].drop(1).forEach { cursor.addRow(arrayOf<Any>(it)) }
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun twoContactsImportedBecomeCustomers() {
        // Registered before logIn and the screens, so the contacts screen's queries reach this
        // provider.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        // The permission is granted up front, so the import screen can read contacts without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        logIn("13914000004")
        val host = openTab()
        tap(host.requireView().findViewById(R.id.tv_import))
        val contacts = next(ContactsListActivity::class.java)
        val shown = contacts.findViewById<RecyclerView>(R.id.rv_contacts_list)
        waitUntil("the contacts") { rows(shown).size == 3 }
        // There are three rows for the two contacts that have numbers, one row per number. The
        // name-only entry is absent, and spaces and dashes are gone from the numbers.
        assertEquals(listOf("张三13700000011", "李四13700000012", "李四13700000013"), rows(shown))
        // Rows 0 and 2 are the first contact and the second number of the second contact, so two
        // customers with different names are imported.
        tap(shown.getChildAt(0))
        tap(shown.getChildAt(2))
        tap(contacts.findViewById(R.id.btn_contact_import))
        waitUntil("the import") { ShadowToast.getTextOfLatestToast() == "导入成功" }

        val customers = list(host, 1).findViewById<RecyclerView>(R.id.rv_list)
        waitUntil("the imported customers") { rows(customers).size == 2 }
        // The first two characters of each row are the name, and containsAll ignores the order of
        // the rows.
        assertTrue(rows(customers).map { it.substring(0, 2) }.containsAll(listOf("张三", "李四")))
    }

    companion object {
        /**
         * Each entry is a name followed by its numbers, in the order PhoneContacts returns them.
         * The third entry has no numbers.
         */
        val CONTACTS = listOf(listOf("张三", "137 0000 0011"), listOf("李四", "137-0000-0012", "13700000013"),
            listOf("无号码"))
    }
}
