package com.talderia.simple_order.testing

import com.alibaba.android.arouter.launcher.ARouter
import com.peltafen.common.GlobalApplication
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method

/**
 * The app's Application in every Robolectric test (src/test/resources/robolectric.properties), plus a reset of
 * ARouter's static state after each test: it outlives the test's Application, and without the reset ARouter.init()
 * is skipped in every later test.
 */
class TestApplication : GlobalApplication(), TestLifecycleApplication {
    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        runCatching { ARouter.getInstance().destroy() }   // getInstance() throws if init() never ran
    }
}
