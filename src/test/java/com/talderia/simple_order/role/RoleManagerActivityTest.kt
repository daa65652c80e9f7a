/*
 * Drives the role manager and the add-role screen under Robolectric against the test backend, from
 * the owner's single starting role to adding, reading back, disabling and deleting a new role. The
 * two screens are separate activities. The intent the manager records is therefore used to build
 * the add screen, and an OK result is fed back by hand so that the manager reloads its list. Every
 * check either polls the main looper through waitUntil or reads the backend's store directly.
 */
package com.talderia.simple_order.role

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.talderia.simple_order.R
import com.talderia.simple_order.testing.TestBackend
import com.talderia.simple_order.testing.TestBackend.logInOwner
import com.talderia.simple_order.testing.tap
import com.talderia.simple_order.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 37: roles from the basic settings: a role made with a permission, read back, disabled, deleted unless in use. */
@RunWith(RobolectricTestRunner::class)
class RoleManagerActivityTest {

    /**
     * Collects every TextView under a view, depth first and including the view itself, so labels
     * can be found by their text where no id is known. Any view that is neither a TextView nor a
     * group adds nothing.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aRoleIsMadeWithAPermissionReadBackDisabledAndNotDeletedWhileInUse() {
        val store = TestBackend.start().store
        // The login's tenant id is kept so that the saved role can be picked out from roles of
        // other shops.
        val login = logInOwner("13918000001", "角色店")

        val manager = Robolectric.buildActivity(RoleManagerActivity::class.java).setup().get()
        val roles = manager.findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("the shop's roles") { roles.adapter!!.itemCount == 1 }
        // Robolectric only records the started activity instead of launching it, so the next lines
        // take the recorded intent and build the add screen from it.
        tap(manager.findViewById(R.id.tv_right))
        val toAdd = shadowOf(manager).nextStartedActivity
        val add = Robolectric.buildActivity(AddOrModifyRoleActivity::class.java, toAdd).setup().get()
        add.findViewById<EditText>(R.id.et_name).setText("收银员")
        waitUntil("the permission tags") { texts(add.window.decorView).any { it.text == "销售单列表" } }
        var tag: View = texts(add.window.decorView).first { it.text == "销售单列表" }
        // The tag's text sits inside its item layout. Climbing parents up to the direct child of
        // the grid's RecyclerView reaches the item view whose click selects the tag.
        while (tag.parent !is RecyclerView) tag = tag.parent as View   // the tag's item in the group's grid
        tap(tag)
        tap(add.findViewById(R.id.tv_confirm))
        waitUntil("the role saved") { add.isFinishing }
        // single fails if this tenant has no role or more than one role of that name.
        val role = store.roles.values.single { it.name == "收银员" && it.tenantId == login.employee.tenantId }
        // Only the one tapped tag's permission code is saved on the role.
        assertEquals(listOf("appOrder_200001"), role.functions)

        // Delivers RESULT_OK for the add intent to the manager, which makes it reload and list two
        // roles.
        shadowOf(manager).receiveResult(toAdd, Activity.RESULT_OK, null)
        waitUntil("the new role listed") { roles.adapter!!.itemCount == 2 }
        // Robolectric does not lay out views by itself. Measuring the list and laying it out in a
        // 1000 by 4000 box binds its rows, so that findViewHolderForAdapterPosition returns them.
        roles.measure(0, 0); roles.layout(0, 0, 1000, 4000)
        val row = roles.findViewHolderForAdapterPosition(1)!!.itemView
        // The admin role's permission count is taken as the total of all permissions. With 40 in
        // all, for example, the new row ends with "1个/40个".
        val all = store.roles.values.first { it.name == "管理员" }.functions.size
        assertEquals(true, texts(row).any { it.text.endsWith("1个/${all}个") })
        tap(row.findViewById(R.id.tv_enable))
        waitUntil("the role disabled") { !role.enabled }

        // The admin role at position 0 is assigned to the owner's employee record, so its delete,
        // once confirmed in the dialog, ends in the refusal toast.
        val admin = roles.findViewHolderForAdapterPosition(0)!!.itemView
        tap(admin.findViewById(R.id.tv_delete))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "该角色已关联员工，不能删除" }
        // Position 1 is the new role. Deleting it brings the list back to one row and removes its
        // id from the store.
        tap(roles.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.tv_delete))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok))
        waitUntil("the role deleted") { roles.adapter!!.itemCount == 1 }
        assertFalse(store.roles.containsKey(role.id))
    }
}
