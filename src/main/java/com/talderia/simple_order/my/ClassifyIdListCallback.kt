/*
 * Receives the chosen category id path and asks the activity to load the category list. It passes
 * a ClassifyDataLoadCallback that applies that path once the data arrives.
 */
package com.talderia.simple_order.my

import android.widget.ImageView
import android.widget.TextView
import com.talderia.simple_order.classify.FirstLevelClassifyAdapter2

internal class ClassifyIdListCallback(
    private val activity: SimpleGoodsAddActivity,
    private val tvClassifyNoChoose: TextView,
    private val ivClassifyNoChooseSelected: ImageView,
    private val adapter: FirstLevelClassifyAdapter2
) : (List<String>) -> Unit {
                        override fun invoke(classifyIdList: List<String>) {
                                        activity.getClassifyDataList(ClassifyDataLoadCallback(activity, tvClassifyNoChoose, ivClassifyNoChooseSelected, classifyIdList, adapter))
}
}
