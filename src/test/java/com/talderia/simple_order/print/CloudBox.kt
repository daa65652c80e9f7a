/*
 * Binds a cloud box through the app's own screens. The backend is first told that the box is
 * switched on. The create screen then gets a scan result whose token is the Base64 of
 * "deviceId:K1", and the app resolves the printer from that token. Bill types are picked by name
 * from the drawer, and the saved box is read back from the backend's box lists.
 */
package com.talderia.simple_order.print

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.util.Base64
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.talderia.core.constants.Constants
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.simple_order.R
import com.talderia.simple_order.my.itemNamed
import com.talderia.simple_order.my.next
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * A cloud box [deviceId] (six characters) switched on with a printer GP-80 plugged in, bound on the box printers screen
 * for [billTypes] (as its type picker names them): its QR code scanned, the printer found on it. The box as the backend
 * keeps it.
 */
fun bindBox(deviceId: String, vararg billTypes: String): JsonObject {
    val printing = TestBackend.start().printing
    // The model set here is the name the create screen must show once the token is resolved, which
    // the wait below checks.
    printing.switchOn(deviceId, "K1", "GP-80")
    val list = Robolectric.buildActivity(YunPrintListActivity::class.java).setup().get()
    tap(list.findViewById(R.id.action_bar))
    val create = next(YunPrintCreateActivity::class.java).get()
    // Granted before the scan field is tapped. The next activity started for a result is then
    // taken as the scanner.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    tap(create.findViewById(R.id.tv_print_id))
    val scan = shadowOf(create).nextStartedActivityForResult
    val token = Base64.encodeToString("$deviceId:K1".toByteArray(), Base64.NO_WRAP)
    // The scanner never runs: its intent is answered at once with a bind URL carrying the token.
    shadowOf(create).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "https://wsy.example/bind?token=$token"))
    waitUntil("the printer found on the box") { create.findViewById<TextView>(R.id.tv_print_id).text.toString() == "GP-80" }
    tap(create.findViewById(R.id.tv_type))
    val types = waitFor("the bill types") {
        (ShadowDialog.getLatestDialog() as? BaseDrawerDialog)?.findViewById<RecyclerView>(R.id.rv_list)?.takeIf { (it.adapter?.itemCount ?: 0) > 1 }
    }
    billTypes.forEach { tap(itemNamed(types, it)) }
    // When the custom type flag is set, the picked types are confirmed with the drawer's add
    // button.
    if (Constants.useYunCustomPrintType) tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_add))
    tap(create.findViewById(R.id.btn_confirm))
    waitUntil("the box bound") { create.isFinishing && ShadowToast.getTextOfLatestToast() == "保存成功" }
    // boxes is a map of lists. Flattening it and taking the last match gives the newest record for
    // this device if it was bound more than once.
    return printing.boxes.values.flatten().last { it["deviceId"].asString == deviceId }
}
