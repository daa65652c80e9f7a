/*
 * Runs after the category list is reloaded. It records which categories were expanded or selected,
 * hands that state and the new data to the activity, and then marks the chosen path from
 * classifyIdList before redrawing the list. A one-element id list selects a top-level category,
 * while a two-element list expands the parent and selects one child. On failure nothing is
 * changed.
 */
package com.talderia.simple_order.my

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.talderia.core.data.ClassifyData
import com.talderia.simple_order.classify.FirstLevelClassifyAdapter2

internal class ClassifyDataLoadCallback(
    private val activity: SimpleGoodsAddActivity,
    private val tvClassifyNoChoose: TextView,
    private val ivClassifyNoChooseSelected: ImageView,
    private val classifyIdList: List<String>,
    private val adapter: FirstLevelClassifyAdapter2
) : (Boolean, List<ClassifyData>) -> Unit {
                        override fun invoke(success: Boolean, newData: List<ClassifyData>) {
            if (success) {
                // Only true entries are stored, so a missing key means not expanded or not
                // selected; null or empty ids are skipped.
                val oldExpandMap = HashMap<String, Boolean>()
                val oldSelectedMap = HashMap<String, Boolean>()
                activity.classifyDataList.forEach { oldData ->
                    val oldId = oldData.id
                    if (!oldId.isNullOrEmpty()) {
                        if (oldData.isExpandLocal) oldExpandMap[oldId] = true
                        if (oldData.isSelectedLocal) oldSelectedMap[oldId] = true
                    }
                    // Child selections go into the same map as parents, keyed by child id; only
                    // selection is remembered for children, not expansion.
                    oldData.children?.filterNotNull()?.forEach { oldChild ->
                        val oldChildId = oldChild.id
                        if (!oldChildId.isNullOrEmpty() && oldChild.isSelectedLocal) {
                            oldSelectedMap[oldChildId] = true
                        }
                    }
                }
                // The marking below looks up ids in activity.classifyDataList, not in newData, so
                // it has to run after this call.
                activity.updateClassifyData2(oldExpandMap, oldSelectedMap, newData)
                // Shows the "no category" option as not chosen: dark text and its check icon
                // hidden.
                tvClassifyNoChoose.setTextColor(Color.parseColor("#FF333333"))
                ivClassifyNoChooseSelected.visibility = View.GONE
                // Lists of any other length, including empty, leave the restored state as it is.
                if (classifyIdList.size == 1) {
                    val targetId = classifyIdList[0]
                    activity.classifyDataList.firstOrNull { it.id == targetId }?.apply {
                        isExpandLocal = true
                        isSelectedLocal = true
                    }
                } else if (classifyIdList.size == 2) {
                    val parentId = classifyIdList[0]
                    val childId = classifyIdList[1]
                    activity.classifyDataList.firstOrNull { it.id == parentId }?.apply {
                        isExpandLocal = true
                        children?.firstOrNull { it?.id == childId }?.isSelectedLocal = true
                    }
                }
                // Full redraw, because expansion and selection may have changed on any row.
                adapter.notifyDataSetChanged()
            }
                        }
}
