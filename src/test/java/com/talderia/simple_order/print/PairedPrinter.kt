package com.talderia.simple_order.print

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.location.LocationManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.core.utils.MUserManager
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.my.rows
import com.talderia.simple_order.my.waitFor
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID

/**
 * A Bluetooth printer paired with the phone (Bluetooth on; the app allowed to use it and location on, as binding asks),
 * bound on the Bluetooth printers screen with the first brand and made the shop's default printer for [billTypes].
 */
fun bindPairedPrinter(vararg billTypes: Int): BluetoothDevice {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(printer).setName("GP-58")
    shadowOf(printer).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
    shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
        ClassParameter.from(Int::class.javaPrimitiveType, 0x0680)))   // an imaging device: a printer
    shadowOf(adapter).setBondedDevices(setOf(printer))

    val screen = Robolectric.buildActivity(BindPrintListActivity::class.java).setup().get()
    tap(screen.findViewById(R.id.action_bar))
    tap(waitFor("the brands") { ShadowDialog.getLatestDialog()?.findViewById(R.id.btn_ok) })
    val devices = waitFor("the paired printer listed") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.rv_list)?.takeIf { it.adapter?.itemCount == 1 } }
    tap(rows(devices)[0])
    waitUntil("the printer bound") { ShadowToast.getTextOfLatestToast() == "连接成功" && screen.adapter?.data?.size == 1 }
    assertEquals("品牌: 佳博", rows(screen.findViewById(R.id.rv_list))[0].findViewById<TextView>(R.id.tv_print_type).text.toString())

    val bound = TestBackend.start().printing.devices[MUserManager.getTenantId()]!!.single()
    MyRetrofit.create.setDefPrinter(hashMapOf("entityAOS" to listOf(mapOf("id" to bound["id"].asString, "isDefault" to true, "billType" to billTypes.toList())))).blockingFirst()
    // The shadow hands every connection the one socket, which knows no remote device: the app connects anew to print,
    // and, as with a real printer, that connection gets a socket of its own.
    ShadowBluetoothDevice.reset()
    return printer
}

/** What [printer] receives, read off its socket as it comes (the pipe holds only 1 KB), as GBK text like the app sends. */
class Received(private val printer: BluetoothDevice) {
    private val bytes = ByteArrayOutputStream()

    fun text(): String {
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        while (sink.available() > 0) bytes.write(sink.read())
        return bytes.toString(Charset.forName("GBK"))
    }
}
