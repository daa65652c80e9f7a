/*
 * Lists Bluetooth devices and reports every tap, refresh and cancel to one BtnListener; it neither
 * scans nor connects. The caller fills the rows with addData and cleanData, shows the spinner with
 * startSearch and endSearch, and marks rows with the startItem and endItem methods. Those methods
 * set searchPos and errorPos, which convert reads to draw each row.
 */
package com.talderia.core.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.talderia.core.R

/**
 * 蓝牙打印机列表: the devices a scan finds. A row tap asks to connect; the row then shows
 * 连接中 (startItemSearch) or, when it failed, 连接失败 (startItemError), and a tap on a failed row
 * asks for the system's Bluetooth settings.
 */
@SuppressLint("MissingPermission")
class BluetoothChoseDialog(context: Context, data: List<BluetoothDevice>?) : Dialog(context) {

    interface BtnListener {
        fun onBtnOkClick(pos: Int, data: BluetoothDevice)

        fun onRefreshClick()

        fun onBtnDismissClick()

        fun onErrorClick()
    }

    private var btnListener: BtnListener? = null
    /**
     * Layout positions of the row being connected and of the failed row. -1 matches no row, so it
     * means none.
     */
    private var searchPos = -1
    private var errorPos = -1
    private val adapter = object : BaseQuickAdapter<BluetoothDevice, BaseViewHolder>(R.layout.coredialogs_item_drawer, null) {
        override fun convert(helper: BaseViewHolder, item: BluetoothDevice) {
            val pos = helper.layoutPosition
            helper.setText(R.id.tv_content, item.name ?: item.address)
            helper.setGone(R.id.tv_more, pos == searchPos || pos == errorPos)
            // If one row is both searchPos and errorPos, as after startItemSearch(2) then
            // startItemError(2), the failure text wins, and the tap handler then reports
            // onErrorClick for that row.
            helper.setText(R.id.tv_more, if (pos == errorPos) "连接失败，去设置" else "连接中…")
            helper.setGone(R.id.tv_select, false)
        }
    }

    val data: List<BluetoothDevice>
        get() = adapter.data

    init {
        setContentView(R.layout.coredialogs_bluetooth)
        val rvList = findViewById<RecyclerView>(R.id.rv_list)!!
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.adapter = adapter
        adapter.setNewData(data?.toMutableList())
        // A tap sets no mark by itself, so a second quick tap on the same row reports onBtnOkClick
        // again.
        adapter.setOnItemClickListener { _, _, position ->
            if (position == errorPos) btnListener?.onErrorClick()
            else btnListener?.onBtnOkClick(position, adapter.data[position])
        }
        findViewById<View>(R.id.tv_refresh)!!.setOnClickListener { btnListener?.onRefreshClick() }
        // tv_cancel only reports onBtnDismissClick; closing the dialog is left to the listener.
        findViewById<View>(R.id.tv_cancel)!!.setOnClickListener { btnListener?.onBtnDismissClick() }
    }

    fun setBtnOkListener_2(btnListener: BtnListener): BluetoothChoseDialog {
        this.btnListener = btnListener
        return this
    }

    fun addData(device: BluetoothDevice) = adapter.addData(device)

    /**
     * Clears both marks along with the rows, so a new list does not inherit a mark by position.
     */
    fun cleanData() {
        searchPos = -1
        errorPos = -1
        adapter.setNewData(null)
    }

    fun startSearch() {
        findViewById<View>(R.id.progress)!!.visibility = View.VISIBLE
    }

    fun endSearch() {
        findViewById<View>(R.id.progress)!!.visibility = View.GONE
    }

    /**
     * Clearing errorPos drops an old failure mark when a new attempt starts. All rows rebind
     * because the old and the new marked rows both change.
     */
    fun startItemSearch(pos: Int) {
        searchPos = pos
        errorPos = -1
        adapter.notifyDataSetChanged()
    }

    fun endItemSearch() {
        searchPos = -1
        adapter.notifyDataSetChanged()
    }

    fun startItemError(pos: Int) {
        errorPos = pos
        adapter.notifyDataSetChanged()
    }

    fun endItemError() {
        errorPos = -1
        adapter.notifyDataSetChanged()
    }
}
