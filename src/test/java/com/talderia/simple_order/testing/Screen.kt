package com.talderia.simple_order.testing

import android.app.Service
import android.os.Looper
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.peltafen.login.R
import com.peltafen.login.register.LoginRegisterActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A finger's tap: pressed, then clicked (some listeners act only on a pressed view, as a user's touch makes it). */
fun tap(view: View) {
    view.isPressed = true
    view.performClick()
    view.isPressed = false
}

/** Taps a main-screen tab again while it is not checked: the main screen's answers on the user's permissions and the
 *  shop's rules, which may come after a first tap, set its tabs back to the order tab. Called from a wait. */
fun keepTab(tab: CompoundButton) {
    if (!tab.isChecked) tap(tab)
}

/** Runs the main thread's queue (where the backend's answers arrive) until [done] holds; fails after 15 s. */
fun waitUntil(what: String, done: () -> Boolean) {
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out waiting for $what")
}

/** Android's part (Robolectric only records started services): runs each service the app started. */
fun runStartedServices() {
    shadowOf(Looper.getMainLooper()).idle()
    while (true) {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
        @Suppress("UNCHECKED_CAST")
        val service = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(service, intent).create().startCommand(0, 1)
    }
}

/** Fills step 1 of registering a shop as a user does (code texted by the backend, shop type [typeIndex] picked, terms ticked) and taps next. */
fun registerShopOnScreen(activity: LoginRegisterActivity, shop: String, owner: String, phone: String, typeIndex: Int) {
    activity.findViewById<EditText>(R.id.et_tenant_name).setText(shop)
    activity.findViewById<EditText>(R.id.et_name).setText(owner)
    activity.findViewById<EditText>(R.id.et_phone_number).setText(phone)
    tap(activity.findViewById(R.id.tv_get_code))
    waitUntil("the code") { ShadowToast.getTextOfLatestToast() == "发送成功" }
    activity.findViewById<EditText>(R.id.et_phone_code).setText(TestBackend.start().store.smsCode(phone))
    tap(activity.findViewById(R.id.tv_tenant))
    waitUntil("the shop types") { ShadowDialog.getLatestDialog() is AlertDialog }
    val types = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    types.performItemClick(types.adapter.getView(typeIndex, null, types), typeIndex, typeIndex.toLong())
    tap(activity.findViewById(R.id.checkbox))
    tap(activity.findViewById(R.id.btn_next))
}
