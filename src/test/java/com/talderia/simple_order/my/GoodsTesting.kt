package com.talderia.simple_order.my

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.talderia.core.constants.Constants
import com.talderia.core.data.UserInfoBean
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.keepTab
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController

/** A shop registered for [phone], its owner logged in, the main screen on its Me tab: the main screen and the tab's entries. */
fun openMeTab(phone: String, shop: String, rules: Map<String, String> = emptyMap()): Pair<ActivityController<SimpleMainActivity>, RecyclerView> {
    val store = TestBackend.start().store
    TestBackend.registerShop(phone, shop)
    val boss = store.employeesOf(store.accountByPhone(phone)).single()
    rules.forEach { (key, value) -> store.tenants[boss.tenantId]!!.rules[key]!!.svalue = value }
    val session = store.open(boss)
    MUserManager.refreshTokenInfo(session.refreshToken, session.token)
    MUserManager.setLogin(true)
    MUserManager.setTenantType(11)
    MUserManager.saveUseInfo(UserInfoBean(tenantId = boss.tenantId, tenantName = shop, userId = boss.id,
        userName = boss.name, superEmployee = boss.superEmployee))
    val controller = Robolectric.buildActivity(SimpleMainActivity::class.java).setup()
    val main = controller.get()
    // the main screen's answers on the user's permissions and the shop's rules set up its tabs again: tapped after them
    waitUntil("the main screen's start") { Constants.rolePermissionData.isNotEmpty() && Constants.systemConfigMap.isNotEmpty() }
    val grid = try {
        waitFor("the Me tab") { keepTab(main.findViewById(R.id.rb_setting)); main.supportFragmentManager.fragments.firstOrNull { it is SimpleMyFragment && it.isVisible }?.view?.findViewById<RecyclerView>(R.id.rv_function) }
    } catch (e: AssertionError) { // says what the main screen showed instead
        throw AssertionError("no Me tab: finishing=${main.isFinishing}, fragments=${main.supportFragmentManager.fragments.map { "${it.javaClass.simpleName} added=${it.isAdded} visible=${it.isVisible}" }}, " +
            "toast=${ShadowToast.getTextOfLatestToast()}, started=${shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()}")
    }
    return controller to grid
}

/** The goods tests' way in: the Me tab of a shop registered for [phone] (see [openMeTab]), its goods entry. */
fun openGoodsManage(phone: String, shop: String, rules: Map<String, String> = emptyMap()): ActivityController<SimpleGoodsManageActivity<*>> {
    tap(itemNamed(openMeTab(phone, shop, rules).second, "商品管理"))
    @Suppress("UNCHECKED_CAST")
    return next(SimpleGoodsManageActivity::class.java) as ActivityController<SimpleGoodsManageActivity<*>>
}

/** The activity of [type] the app started last, built and shown. */
fun <T : Activity> next(type: Class<T>): ActivityController<T> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    check(intent?.component?.className == type.name) { "started ${intent?.component?.className}, not ${type.name}" }
    return Robolectric.buildActivity(type, intent).setup()
}

fun <T : Any> waitFor(what: String, value: () -> T?): T {
    var found: T? = null
    waitUntil(what) { value()?.also { found = it } != null }
    return found!!
}

/** The row of a laid-out list that shows [text]. */
fun itemNamed(list: RecyclerView, text: String): View = rows(list).first { shows(it, text) }

/** The rows of a list, laid out as a screen shows them. */
fun rows(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

private fun shows(view: View, text: String): Boolean = when (view) {
    is android.widget.TextView -> view.text.toString() == text
    is android.view.ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
    else -> false
}

/** Adds goods of one unit through the list's editor, as a user fills it in. */
fun addGoods(manage: SimpleGoodsManageActivity<*>, name: String, unit: String, price: String, stock: String) {
    tap(manage.findViewById(R.id.btn_add))
    val editor = next(SimpleGoodsAddActivity::class.java).get()
    editor.findViewById<EditText>(R.id.et_name).setText(name)
    rows(editor.findViewById(R.id.rv_unit))[0].apply {
        findViewById<EditText>(R.id.et_unit_name).setText(unit)
        findViewById<EditText>(R.id.et_price).setText(price)
        findViewById<EditText>(R.id.et_stock).setText(stock)
    }
    save(editor)
}

/** Saves the editor's goods; fails with the message the screen showed when it does not close. */
fun save(editor: SimpleGoodsAddActivity) {
    tap(editor.findViewById(R.id.btn_save))
    try {
        waitUntil("the save") { editor.isFinishing }
    } catch (e: AssertionError) {
        throw AssertionError("not saved: ${ShadowToast.getTextOfLatestToast()}")
    }
}

/** Waits for the screen to show [message]; fails with the message it showed last. */
fun waitForMessage(message: String) {
    try {
        waitUntil(message) { ShadowToast.getTextOfLatestToast() == message }
    } catch (e: AssertionError) {
        throw AssertionError("showed \"${ShadowToast.getTextOfLatestToast()}\", not \"$message\"")
    }
}

/** The goods list of a new shop, reloaded once goods of [names] were added through the editor. */
fun goodsListWith(phone: String, shop: String, vararg names: String, rules: Map<String, String> = emptyMap()): ActivityController<SimpleGoodsManageActivity<*>> {
    val manage = openGoodsManage(phone, shop, rules)
    names.forEach { addGoods(manage.get(), it, "件", "1", "1") }
    manage.pause().resume()
    val list = manage.get().findViewById<RecyclerView>(R.id.rv_list)
    waitUntil("the goods listed") { (list.adapter as SimpleGoodsManageAdapter).data.size == names.size }
    return manage
}

/** Waits for a screen's loading dialog to close (its first answers arrived). */
fun waitLoaded() = waitUntil("the screen loaded") { ShadowDialog.getLatestDialog()?.isShowing != true }
