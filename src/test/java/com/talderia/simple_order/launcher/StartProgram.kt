package com.talderia.simple_order.launcher

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer
import com.talderia.simple_order.testing.TestBackend

/**
 * The program's start (README: "Start the program"), with Robolectric as the host: starts the backend stand-in
 * (port: system property simple_order.port, else a free one), launches the manifest's launcher activity the way a
 * home screen would and prints what the screen shows. Not one of the tests (surefire leaves it
 * out); run on its own with -Dtest=StartProgram.
 */
@RunWith(RobolectricTestRunner::class)
class StartProgram {

    @Test
    fun start() {
        val backend = BackendServer.start(Integer.getInteger("simple_order.port", 0))
        TestBackend.pointAppAt(backend)
        println("START: backend stand-in at ${backend.url()}")
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val name = launch.component!!.className
        val activityClass = try {
            Class.forName(name).asSubclass(Activity::class.java)
        } catch (e: ClassNotFoundException) {
            println("START: the launcher activity $name is not in the build yet (README: files left out)")
            return
        }
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("START: ${activity.javaClass.name} is showing")
        show(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("START: a dialog is showing")
            show(it.window!!.decorView)
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
