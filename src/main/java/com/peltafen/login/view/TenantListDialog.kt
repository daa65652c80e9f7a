/*
 * Builds a plain list dialog from the shop types' names and passes the tapped entry's bean to the
 * callback. initData must run before showDialog, because showDialog does nothing while no dialog
 * has been built.
 */
package com.peltafen.login.view

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.peltafen.login.data.TenantBean

/** Lists the shop types to register under; the one tapped goes to the [TenantClickBack]. */
class TenantListDialog(private val context: Context) {
    private var dialog: AlertDialog? = null

    interface TenantClickBack {
        fun tenantClick(tenantBean: TenantBean)
    }

    fun initData(list: List<TenantBean>?, callback: TenantClickBack): TenantListDialog {
        // A null list gives an empty dialog, and tenants is indexed on tap, so each position
        // matches the name shown.
        val tenants = list.orEmpty()
        dialog = AlertDialog.Builder(context)
            .setItems(tenants.map { it.name }.toTypedArray()) { _, which -> callback.tenantClick(tenants[which]) }
            .create()
        return this
    }

    fun showDialog() {
        dialog?.show()
    }
}
