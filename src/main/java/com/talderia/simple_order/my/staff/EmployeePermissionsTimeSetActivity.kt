/*
 * Settings screen that lists the data permissions passed in through the intent and lets the user
 * pick a time range for each one. The activity reads the list in initData, and initAdapter keeps
 * only the entries flagged with a time range. Tapping a row turns the bean's timeRange code into
 * the dialog's type and day count, then opens TimeRangeDialog. The dialog's answer is turned back
 * into a code and written onto the same bean. After each change, the adapter posts the ranges of
 * every row on EventBus.
 */
package com.talderia.simple_order.my.staff

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.base.BaseActivity
import com.peltafen.res.MenuTextView
import com.talderia.core.data.EventHashMap
import com.talderia.simple_order.R
import com.talderia.simple_order.data.DataPermission
import org.greenrobot.eventbus.EventBus

class EmployeePermissionsTimeSetActivity : BaseActivity() {

    var adapter: PermissionAdapter? = null
    /**
     * Stays null until initData runs, and is also null if the intent has no such extra.
     */
    private var dataPermission : ArrayList<DataPermission>? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_employee_permissions_time_set
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "设置"
    }

    override fun initData() {
        super.initData()
        // initAdapter filters this list, so it has to be loaded before initView builds the
        // adapter.
        dataPermission = intent.getParcelableArrayListExtra("dataPermission")
    }

    override fun initView() {
        super.initView()
        initAdapter()
    }


    private fun initAdapter() {
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        adapter = PermissionAdapter()
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
        adapter?.apply {
            // Only entries whose hasTimeRange is exactly true are kept, so null and false both
            // drop out. If dataPermission is null, the filter is skipped and null is passed. The
            // filter keeps the same bean objects, so the edits made later change the activity's
            // list too.
            setNewData(
                dataPermission?.filter {
                    it.hasTimeRange == true
                }
            )
        }
    }

    /**
     * Shows each permission's name with a label for its range, and edits the beans in place when
     * the dialog returns.
     */
    class PermissionAdapter : BaseQuickAdapter<DataPermission, BaseViewHolder>(R.layout.item_time_set) {

        override fun convert(holder: BaseViewHolder, bean: DataPermission) {
            holder.addOnClickListener(R.id.menu)
            val view = holder.getView<MenuTextView>(R.id.menu)
            view.setMenuIsBold(false)
            view.setMargin(16, 16)
            view.setMenuTitle(bean.name)
            view.text = getText(bean)

            view.setOnClickListener {
                TimeRangeDialog(mContext).apply {
                    // Codes 1 and 2 pass through as dialog types with no day count. Codes 3 to 6
                    // become type 7 with a preset day count, so code 4 opens as type 7 with 90
                    // days. Code 7 uses the stored custom day count, and any other code, null
                    // included, opens as type 1.
                    HashMap<String, Any?>().also {
                        when (bean.timeRange) {
                            1 -> {
                                it["type"] = 1
                                it["recentDays"] = null
                            }
                            2 -> {
                                it["type"] = 2
                                it["recentDays"] = null
                            }
                            3 -> {
                                it["type"] = 7
                                it["recentDays"] = 30
                            }
                            4 -> {
                                it["type"] = 7
                                it["recentDays"] = 90
                            }
                            5 -> {
                                it["type"] = 7
                                it["recentDays"] = 180
                            }
                            6 -> {
                                it["type"] = 7
                                it["recentDays"] = 365
                            }
                            7 -> {
                                it["type"] = 7
                                it["recentDays"] = bean.dataPermissionDayMap

                            }
                            else -> {
                                it["type"] = 1
                                it["recentDays"] = null
                            }
                        }
                        // Example: the user picks type 7 with 45 days, which is not a preset, so
                        // timeRange becomes 7, dataPermissionDayMap becomes 45, and the label
                        // reads "近45天".
                        initDialog(it) { result ->
                            val type = result["type"] as Int
                            val recentDays = result["recentDays"] as Int?
                            if (type == 7) {
                                // Preset day counts map back to their fixed ranges, anything else is a custom range
                                when (recentDays) {
                                    30 -> bean.timeRange = 3
                                    90 -> bean.timeRange = 4
                                    180 -> bean.timeRange = 5
                                    365 -> bean.timeRange = 6
                                    else -> {
                                        bean.timeRange = 7
                                        bean.dataPermissionDayMap = recentDays
                                    }
                                }
                            } else {
                                // Types other than 7 are stored as the code directly, and
                                // dataPermissionDayMap keeps whatever value it had before.
                                bean.timeRange = type
                            }
                            // Only this row's label is refreshed here; the adapter is not asked to
                            // rebind.
                            view.text = getText(bean)
                            notifyDataUpdate()
                        }.showDialog()

                    }
                }
            }
        }

        /**
         * The reverse of the mapping in convert. Code 7 puts the stored day count into the label.
         */
        private fun getText(bean: DataPermission) : String {
            return when (bean.timeRange) {
                1 -> "全部"
                2 -> "今天"
                3 -> "近30天"
                4 -> "近90天"
                5 -> "近180天"
                6 -> "近365天"
                7 -> "近${bean.dataPermissionDayMap}天"
                else -> "全部"
            }
        }

        /**
         * Builds two maps keyed by the bean id as a string: one holds timeRange and the other
         * holds the custom day count. Both cover every row shown, not just the one that changed.
         * If two rows share an id, the later row wins.
         */
        private fun notifyDataUpdate(){
            val timeRange = HashMap<String, Int?>()
            val dataDayMap = HashMap<String, Int?>()
            data.forEach {
                timeRange[it.id.toString()] = it.timeRange
                dataDayMap[it.id.toString()] = it.dataPermissionDayMap
            }
            EventBus.getDefault().post(EventHashMap(timeRange, dataDayMap))
        }
    }

}
