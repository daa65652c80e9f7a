/*
 * Checks a picked date range against a lower bound, beginDateStr, before writing it into the
 * fragment's filter dialog through setTimeText. Out-of-range picks only show a toast.
 */
package com.talderia.simple_order.order

import com.blankj.utilcode.util.TimeUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.filter.MultiPickerView

/**
 * 日期选择回调
 */
internal class DatePicker1Callback(
    private val beginDateStr: String,
    private val fragment: SimpleDistributionListFragment
) : MultiPickerView.Callback {
    override fun onTimeSelected(startTime: String, endTime: String) {
        // Rejects a start earlier than beginDateStr, leaving the dialog text unchanged.
        if (TimeUtils.string2Millis(startTime, "yyyy-MM-dd") < TimeUtils.string2Millis(beginDateStr, "yyyy-MM-dd")) {
            // The toast shows the bound with its dashes replaced by 年, 月 and 日 in turn, and the
            // dialog text is left unchanged.
            ToastUtils.showToast("开始日期不能小于${beginDateStr.replaceFirst('-', '年').replaceFirst('-', '月').replaceFirst('-', '日')}")
            return
        } else {
            // When the fragment's dialog is null, a valid selection is dropped without feedback.
            fragment.dialog?.setTimeText(startTime, endTime)
        }
    }
}
