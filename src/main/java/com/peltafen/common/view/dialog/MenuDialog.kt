package com.peltafen.common.view.dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

object MenuDialog {

    /** A list dialog of the items; a tap closes it and passes the item's index on. */
    @JvmStatic
    fun createDialog(context: Context, title: String?, items: Array<String?>, onItemClick: (Int) -> Unit): AlertDialog =
        AlertDialog.Builder(context).setTitle(title).setItems(items) { _, which -> onItemClick(which) }.create()
}
