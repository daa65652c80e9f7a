package com.talderia.simple_order.testing

import com.alibaba.android.arouter.launcher.ARouter
import com.peltafen.common.GlobalApplication
import com.peltafen.common.utils.AppManager
import com.talderia.core.utils.MpsUtils
import org.greenrobot.eventbus.EventBus
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The app's Application in every Robolectric test (src/test/resources/robolectric.properties), plus a reset after
 * each test of the process-wide state that outlives the test's Application, as a new app process starts without it:
 * ARouter's (without the reset ARouter.init() is skipped in every later test), the default EventBus (a test's screens
 * would go on receiving the next test's events), the open-activity stack and the cached permissions of the user.
 */
class TestApplication : GlobalApplication(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        runCatching { ARouter.getInstance().destroy() }   // getInstance() throws if init() never ran
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        AppManager.getAppManager().activityStack.clear()
        MpsUtils.cleanLocalData()   // the caches of the user's permissions and settings
    }
}
