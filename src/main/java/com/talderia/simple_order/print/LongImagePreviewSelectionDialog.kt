/*
 * Wraps BaseSingleChoiceDialog in one call for any item type: callers supply functions for each
 * item's label and initial selection, and the confirmed item is passed to onConfirm. An empty item
 * list shows a toast and returns without opening a dialog.
 */
package com.talderia.simple_order.print

import android.content.Context

import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.dialog.choice.BaseSingleChoiceDialog

object LongImagePreviewSelectionDialog {

    private const val TITLE = "请选择"
    private const val EMPTY_TOAST = "请至少选一个"
    private const val CONFIRM_TEXT = "确定"

    fun <T> show(
        context: Context,
        items: List<T>,
        itemLabel: (T) -> String,
        isInitiallySelected: (T) -> Boolean,
        onConfirm: (T) -> Unit
    ) {
        if (items.isEmpty()) {
            ToastUtils.showToast("暂无数据")
            return
        }
        BaseSingleChoiceDialog(context).initDialog()
            .setTitle(TITLE)
            .setConfirmButtonText(CONFIRM_TEXT)
            .setEmptySelectionToast(EMPTY_TOAST)
            .initAdapter(ArrayList(items), itemLabel, isInitiallySelected) { _, item ->
                if (item != null) {
                    onConfirm(item)
                }
            }
            .showDialog()
    }
}
