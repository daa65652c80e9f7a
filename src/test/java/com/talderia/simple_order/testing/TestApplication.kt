package com.talderia.simple_order.testing

import androidx.core.content.FileProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.peltafen.common.GlobalApplication
import com.peltafen.common.utils.AppManager
import com.talderia.core.base.MPMPSRest
import com.talderia.core.flutter.FlutterUtil
import com.talderia.core.utils.MpsUtils
import io.reactivex.Scheduler
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.EventBus
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The app's Application in every Robolectric test (src/test/resources/robolectric.properties), plus a reset after
 * each test of the process-wide state that outlives the test's Application, as a new app process starts without it:
 * ARouter's (without the reset ARouter.init() is skipped in every later test), the default EventBus (a test's screens
 * would go on receiving the next test's events), the Flutter engine group (started with the SDKs), the open-activity
 * stack, the cached permissions of the user, FileProvider's roots (each test has its own folders), and the requests still running and the answers still on their way to the
 * main thread (they would reach the next test, as its Rx deliveries).
 */
open class TestApplication : GlobalApplication(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {
        RxAndroidPlugins.setMainThreadSchedulerHandler { main -> object : Scheduler() {
            override fun createWorker() = main.createWorker().also { workers.add(it) }
        } }
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        runCatching { ARouter.getInstance().destroy() }   // getInstance() throws if init() never ran
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        FlutterUtil::class.java.getDeclaredField("engineGroup").apply { isAccessible = true }.set(null, null)
        AppManager.getAppManager().activityStack.clear()
        MpsUtils.cleanLocalData()   // the caches of the user's permissions and settings
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // requests still running (a screen's other calls) would end in the next test, their interceptors acting there
        runCatching { MPMPSRest.getInstance().okHttpClient.dispatcher().let { d -> repeat(100) { if (d.runningCallsCount() > 0) Thread.sleep(50) } } }
        workers.dispose()   // the answers still on their way are dropped, as a closed app's are
        workers = CompositeDisposable()
    }

    private companion object {
        /** the main thread's Rx workers of the running test, ended with it */
        var workers = CompositeDisposable()
    }
}
