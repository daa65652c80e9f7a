/*
 * Shows the stored user operation log. Pressing tv_name reads the JSON list saved under
 * "operationList", parses it with Gson into OperationBean entries and prints them in tv_content,
 * while tv_clean deletes that key.
 */
package com.talderia.simple_order.more

import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.base.quickclick.OperationBean
import com.peltafen.common.utils.KVUtils
import com.talderia.simple_order.R

class OperationLogActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_operation_log
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "用户操作日志"

    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_clean).setOnClickListener {
            // Removing the key does not clear tv_content; the shown text changes only on the next
            // tv_name press.
            KVUtils.get().remove("operationList")
        }
        findViewById<TextView>(R.id.tv_name).setOnClickListener {
            val series = KVUtils.get().getString("operationList", "")
            var returnLog = ""
            val json: ArrayList<OperationBean>? =
                Gson().fromJson(series, object : TypeToken<ArrayList<OperationBean>?>() {}.type)
            if (json != null) {
                for (item in json) {
                    // activityName is followed by timeStart with no separator, then one line per
                    // operation, timeEnd and a blank line, so an entry with two operations yields
                    // five lines.
                    returnLog = returnLog.plus(item.activityName).plus(item.timeStart).plus("\n")
                    for (opertionInfo in item.operationList ) {
                        returnLog = returnLog.plus(opertionInfo).plus("\n")
                    }
                    returnLog = returnLog.plus(item.timeEnd).plus("\n")
                    returnLog = returnLog.plus("\n")
            }
            }
            findViewById<TextView>(R.id.tv_content).setText(returnLog)
        }
    }

}
