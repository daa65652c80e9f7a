/*
 * Drives the Me tab and the screens behind it against the test backend: the user and shop shown, a
 * name and avatar change, the shop's address and logo, and the renewal Flutter page with its
 * add-store call. Each test logs a fresh shop in, builds activities with Robolectric, taps through
 * them and checks both the views and what the backend recorded (profile, uploads, malls, client
 * ids). Screens started for a result are built from the caller's started intent, and their result
 * is handed back by hand with receiveResult. picture writes a small PNG to the cache and pick
 * answers the pending picker request with its path.
 */
package com.talderia.simple_order.my

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.res.MenuEditTextView
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.constants.Constants
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.flutter.FlutterUtil
import com.talderia.core.flutter.MyFlutterActivity
import com.talderia.core.utils.MUserManager
import com.talderia.core.view.AddStoreDialog
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleMainActivity
import com.talderia.simple_order.WelcomeActivity
import com.talderia.simple_order.expenses.tapRow
import com.talderia.simple_order.testing.TestApplication
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.loginNewShop
import com.talderia.simple_order.testing.runStartedServices
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 28, 29 and 49: the Me tab, the personal info screen (name, avatar), the shop's info (address, logo), renewal. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {

    /**
     * Each test instance holds the backend TestBackend.start returns; assertions read its profile,
     * uploads and store.
     */
    private val backend = TestBackend.start()

    /** a picture on the phone, as the gallery hands it over */
    private fun picture(): File {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "picked.png")
        // An 8x8 ARGB bitmap compressed to PNG at quality 100 gives a real, non-empty file, so the
        // upload checks later find bytes.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Picks [file] from the gallery for [activity], as ImageSelector's screen answers. */
    private fun pick(activity: Activity, file: File) {
        // The picker was started for a result; its request intent is needed so receiveResult
        // answers that same request.
        val request = shadowOf(activity).nextStartedActivityForResult
        // A one-entry path list means a single picture is chosen.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putStringArrayListExtra("select_result", arrayListOf(file.path)))
    }

    @Test
    fun meTabShowsTheUserAndTheShop() {
        loginNewShop("13925000001", "一号门店")
        val main = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        tap(main.findViewById<RadioButton>(R.id.rb_setting))
        // The safe calls keep the wait going while the tab's views are not there yet and
        // findViewById gives null.
        waitUntil("the Me tab") { main.findViewById<TextView>(R.id.tv_shop_name)?.text?.toString() == "一号门店" }
        // the user's name comes by its own request, which may answer after the shop's
        waitUntil("the user's name") { main.findViewById<TextView>(R.id.tv_name).text.toString() == "店主" }
    }

    @Test
    fun nameAndAvatarChangedAreKeptAndShownAgain() {
        val session = loginNewShop("13925000002", "二号门店")
        // Camera and storage permissions are granted before the screen opens, since the avatar
        // step later goes to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val me = Robolectric.buildActivity(SimpleMeInfoActivity::class.java).setup().get()
        waitUntil("the profile") { me.findViewById<TextView>(R.id.menu_name).text.toString() == "店主" }

        tap(me.findViewById(R.id.menu_name))
        // The name screen is started for a result; its intent is kept so the result can be fed
        // back to that request.
        val toName = shadowOf(me).nextStartedActivityForResult
        val setName = Robolectric.buildActivity(SimpleSetNameActivity::class.java, toName.intent).setup().get()
        setName.findViewById<MenuEditTextView>(R.id.menu_name).text = "王掌柜"
        tap(setName.findViewById(R.id.btn_confirm))
        waitUntil("the name saved") { setName.isFinishing }
        // Robolectric does not pass the finished screen's result back on its own, so its
        // resultCode and resultIntent are copied into the info screen here.
        shadowOf(me).receiveResult(toName.intent, shadowOf(setName).resultCode, shadowOf(setName).resultIntent)
        assertEquals("王掌柜", me.findViewById<TextView>(R.id.menu_name).text.toString())
        // The new name must also be on the session's employee, not only in the view.
        assertEquals("王掌柜", session.employee.name)

        tap(me.findViewById(R.id.ll_head))
        // The chooser's third child is taken by position and leads to the picker request answered
        // below; reordering the chooser's entries changes what this taps.
        tap(ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.lLayout_content).getChildAt(2))
        pick(me, picture())
        // The avatar is saved asynchronously; the wait ends once the profile maps the employee's
        // account id to an image key.
        waitUntil("the avatar saved") { backend.profile.headImgs[session.employee.accountId] != null }
        val key = backend.profile.headImgs[session.employee.accountId]!!
        // substring(0, 6) throws on a key shorter than six characters, which fails the test as
        // well.
        assertEquals("image/", key.substring(0, 6))
        assertEquals(true, backend.uploads.stored(key)?.isNotEmpty())

        // the Me tab reads both back
        val again = Robolectric.buildActivity(SimpleMainActivity::class.java).setup().get()
        tap(again.findViewById<RadioButton>(R.id.rb_setting))
        waitUntil("the Me tab") { again.findViewById<TextView>(R.id.tv_name)?.text?.toString() == "王掌柜" }
        assertEquals(backend.url() + "/bucket/" + key, MUserManager.getHeadPic())   // where the storage serves it
    }

    @Test
    fun shopAddressAndLogoEditedAreStoredAndShown() {
        loginNewShop("13925000003", "三号门店")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val me = Robolectric.buildActivity(SimpleMeInfoActivity::class.java).setup().get()
        waitUntil("the shop") { me.findViewById<TextView>(R.id.menu_shop).text.toString() == "三号门店" }

        tap(me.findViewById(R.id.menu_address))
        // The address screen is not started for a result, so nextStartedActivity is its intent;
        // the same activity class serves the logo below.
        val address = Robolectric.buildActivity(SimpleSetShopInfoActivity::class.java, shadowOf(me).nextStartedActivity).setup().get()
        address.findViewById<MenuEditTextView>(R.id.menu_name).text = "解放路8号"
        tap(address.findViewById(R.id.btn_confirm))
        // Unlike the name, no result is fed back here: the info screen shows the address on its
        // own.
        waitUntil("the address shown") { me.findViewById<TextView>(R.id.menu_address).text.toString() == "解放路8号" }

        tap(me.findViewById(R.id.menu_logo))
        val logo = Robolectric.buildActivity(SimpleSetShopInfoActivity::class.java, shadowOf(me).nextStartedActivity).setup().get()
        tap(logo.findViewById(R.id.iv_logo_upload))
        // As for the avatar, the chooser's third entry leads to the picker request that pick
        // answers.
        tap(ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.lLayout_content).getChildAt(2))
        val file = picture()
        pick(logo, file)
        tap(logo.findViewById(R.id.btn_confirm))
        // The logo screen finishing marks the save as done, after which the backend's stores are
        // read.
        waitUntil("the logo saved") { logo.isFinishing }

        // Each stores value is a list whose first entry is the shop; single fails unless exactly
        // one shop has this name.
        val shop = backend.profile.stores.values.single { it[0].get("storeName").asString == "三号门店" }[0]
        assertEquals("解放路8号", shop.get("address").asString)
        // storeLogo holds the upload key; a missing or empty stored file makes the comparison with
        // true fail.
        assertEquals(true, backend.uploads.stored(shop.get("storeLogo").asString)?.isNotEmpty())
    }

    /** The app's start (consent, so it starts its libraries; none asked when given earlier), a login, and the Me tab's renewal (续费) page. */
    private fun openRenewal(phone: String, shop: String, consentGiven: Boolean = false): MyFlutterActivity {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        if (!consentGiven) tap(ShadowDialog.getLatestDialog().findViewById(com.peltafen.view.R.id.btn_right))
        // The welcome screen has started the login screen before openMeTab logs in and opens the
        // tab.
        waitUntil("the login screen") { shadowOf(welcome).nextStartedActivity != null }
        // ll_tips on the Me tab leads to the renewal page; first is the main activity's
        // controller.
        tap(openMeTab(phone, shop).first.get().findViewById(R.id.ll_tips))
        return next(MyFlutterActivity::class.java).get()
    }

    @Test
    fun theRenewalPageOpensWithItsRoute() {
        val renew = openRenewal("13925000021", "续费门店")
        // The page's route travels in the FLUTTER_ENGINE_ID extra, so /renew there shows the
        // renewal page was asked for.
        assertEquals("/renew", renew.intent.getStringExtra(FlutterUtil.FLUTTER_ENGINE_ID))
        // The page stays open rather than closing itself right after launch.
        assertFalse(renew.isFinishing)
    }

    /** A later start: the consent marker an earlier start saved is there when the app launches (at the backend's address). */
    class ConsentGivenEarlier : TestApplication() {
        /**
         * Order matters: the backend starts and the consent marker is saved before super.onCreate,
         * so the app's start already finds consent given.
         */
        override fun onCreate() {
            TestBackend.start()
            SpUtils.saveCacheString(this, Constants.KEY_TYPE_SQ, "2026-11-13")
            super.onCreate()
        }
    }

    @Test
    @Config(application = ConsentGivenEarlier::class)
    fun onALaterStartPushIsBoundAndTheRenewalPageStays() {
        val renew = openRenewal("13925000023", "再启门店", consentGiven = true)
        assertEquals("/renew", renew.intent.getStringExtra(FlutterUtil.FLUTTER_ENGINE_ID))
        assertFalse(renew.isFinishing)
        runStartedServices()   // the push service, handed the client id
        // single fails unless the account has exactly one employee record.
        val boss = backend.store.employeesOf(backend.store.accountByPhone("13925000023")).single()
        // The client id reaches the backend asynchronously after the push service runs.
        waitUntil("the client id bound") { backend.store.clientIds(boss).isNotEmpty() }
    }

    /** The page's call for the add-store dialog, which answers it with the saved store's id (into [answers]). */
    private fun addStoreDialog(renew: MyFlutterActivity, answers: MutableList<Any?>): AddStoreDialog {
        // The call is delivered on native_method_channel as if from Dart: method nativePush with
        // type "25", answered through the Result below.
        renew.flutterEngine!!.dartExecutor.binaryMessenger.deliver("native_method_channel",
            MethodCall("nativePush", hashMapOf("type" to "25")), object : MethodChannel.Result {
                override fun success(result: Any?) { answers.add(result) }
                // notImplemented throws so an unhandled call fails the test.
                override fun notImplemented() = throw AssertionError()
            })
        // The cast fails the test if the latest dialog is not the add-store dialog.
        return ShadowDialog.getLatestDialog() as AddStoreDialog
    }

    @Test
    fun aMallStoreAddedFromAFlutterPageIsSavedAndASecondOfTheSameNameIsAskedAbout() {
        val renew = openRenewal("13925000022", "商城门店")
        val answers = mutableListOf<Any?>()
        // Both saves go through the same taps: open the store drawer, take its first row, wait for
        // the choice, confirm.
        fun addStore() {
            val dialog = addStoreDialog(renew, answers)
            tap(dialog.tv_select_store)
            // The drawer is taken once the latest dialog is a BaseDrawerDialog with its list;
            // until then the cast or lookup gives null and waitFor goes on.
            tapRow(waitFor("the stores") { (ShadowDialog.getLatestDialog() as? BaseDrawerDialog)?.findViewById<RecyclerView>(R.id.rv_list) }, 0)
            waitUntil("the store chosen") { dialog.selectStoreName == "商城门店" }
            tap(dialog.tv_sure)
        }
        addStore()
        waitUntil("the mall store saved") { answers.size == 1 }
        // The answer is the saved mall's id; flattening all shops' malls and single require
        // exactly one mall with it.
        val mall = backend.profile.malls.values.flatten().single { it["id"] == answers[0] }
        // Both the mall's name and its bound store name come from the chosen store.
        assertEquals(listOf("商城门店", "商城门店"), listOf(mall["name"], mall["bindStoreName"]))

        addStore()
        // A second mall of the same name is not saved at once: a question dialog appears, and only
        // its OK lets the save go on, giving the second answer.
        waitUntil("the question") {
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_msg)?.text.toString() == "该名称的微商城店铺已存在，是否确定继续保存？"
        }
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitUntil("the second saved") { answers.size == 2 }
    }

    @Test
    fun aStoreWhoseLookupFailsIsNotTakenForTheMallStore() {
        val renew = openRenewal("13925000024", "撤店门店")
        val answers = mutableListOf<Any?>()
        val dialog = addStoreDialog(renew, answers)
        tap(dialog.tv_select_store)
        val stores = waitFor("the stores") { (ShadowDialog.getLatestDialog() as? BaseDrawerDialog)?.findViewById<RecyclerView>(R.id.rv_list) }
        // Emptying the shop's list after the drawer has loaded makes the lookup fail when the row
        // is tapped.
        backend.profile.stores.values.single { it.firstOrNull()?.get("storeName")?.asString == "撤店门店" }.clear()   // closed meanwhile
        tapRow(stores, 0)
        waitUntil("the failed lookup") { ShadowToast.showedToast("店铺不存在") }
        // With no store selected after the failed lookup, confirming shows the choose-store toast
        // and nothing is answered to the page.
        tap(dialog.tv_sure)
        assertTrue(ShadowToast.showedToast("请选择关联店铺"))
        assertTrue(answers.isEmpty())
    }
}
