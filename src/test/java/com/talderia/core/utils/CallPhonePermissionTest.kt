/*
 * JumpUtil.jumpCallPhone first starts a permission request for CALL_PHONE. callAndAnswer answers
 * it, and the tests check that only a grant leads to the dial intent and that a refusal shows a
 * toast.
 */
package com.talderia.core.utils

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Calling a number is a @Permission method: it asks for CALL_PHONE first and dials only once it is granted. */
@RunWith(RobolectricTestRunner::class)
class CallPhonePermissionTest {

    private fun callAndAnswer(grant: Boolean): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        JumpUtil.jumpCallPhone(activity, "13800000000")
        // The first started activity is the permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        // Nothing else has started yet, so there is no dial before the answer.
        assertNull(shadowOf(activity).nextStartedActivity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        // The grant is also made in the application, so a later permission check agrees with the
        // answer.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The answer is fed back with the request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
        // Runs work posted to the main looper by the answer.
        ShadowLooper.idleMainLooper()
        return activity
    }

    @Test
    fun dialsOnceThePermissionIsGranted() {
        val started = shadowOf(callAndAnswer(grant = true)).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, started.action)
        // The number goes into a tel: URI of an ACTION_DIAL intent.
        assertEquals("tel:13800000000", started.data.toString())
    }

    @Test
    fun refusedPermissionShowsItsMessageAndDoesNotDial() {
        assertNull(shadowOf(callAndAnswer(grant = false)).nextStartedActivity)
        // A refusal shows this message and starts nothing.
        assertEquals("小白开单需要电话权限为您提供服务", ShadowToast.getTextOfLatestToast())
    }
}
