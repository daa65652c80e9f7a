/*
 * Shows the cloud print templates as a pull-to-refresh list where the user can edit, preview, set
 * copies, set a default or delete them. On every resume or pull, the activity requests the enabled
 * custom templates, attaches customAdapter to rv_list and hands it the result. Each row action
 * then calls a Retrofit endpoint and updates the list by patching one row, removing it or
 * refetching everything. The two nested adapters bind the same row layout and register child-click
 * ids, which the activity's item-child listeners switch on by view id and billType. Every request
 * shows a loading dialog first and hides it in both its success and error callbacks.
 */
package com.talderia.simple_order.print

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.data.YunCustomPrintTemplateData
import com.talderia.core.data.YunPrintTemplateData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.PSNumEditDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose.autoDisposable
import java.util.HashMap

/**
 * Implements OnRefreshListener so that the swipe gesture on srl_list ends up in onRefresh.
 */
class YunTemplateListActivity  : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Assigned in initRecyclerView; being lateinit, reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: PrintListAdapter
    /**
     * Assigned in initRecyclerView; every use goes through a safe call, so while it is null those
     * calls do nothing.
     */
    internal var customAdapter: PrintCustomListAdapter? = null
    private var printType = 2
    override fun getLayoutId(): Int {
        return R.layout.activity_simple_srl_list
    }

    /**
     * initRecyclerView creates customAdapter, which getPrintData attaches on each successful load;
     * if it has not run by then, the attach sets a null adapter.
     */
    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "云盒打印模板配置"

        initRecyclerView()
        findViewById<SwipeRefreshLayout>(R.id.srl_list).setOnRefreshListener(this)
        setListener()
    }

    /**
     * Reloads on every resume, so returning from an edit screen shows the server's current data.
     */
    override fun onResume() {
        super.onResume()
        getPrintData()
    }

    /**
     * Runs the same load as onResume; getPrintData calls endRefresh in both callbacks, which
     * clears the spinner.
     */
    override fun onRefresh() {
         getPrintData()
    }

    /**
     * startRefresh and endRefresh extend the base hooks to drive the srl_list spinner; the safe
     * call tolerates a layout without that view.
     */
    override fun startRefresh() {
        super.startRefresh()
        findViewById<SwipeRefreshLayout>(R.id.srl_list)?.isRefreshing = true
    }

    override fun endRefresh() {
        super.endRefresh()
        findViewById<SwipeRefreshLayout>(R.id.srl_list)?.isRefreshing = false
    }

    /**
     * Requests the custom template list filtered by enable=true. On success it sets rv_list's
     * adapter to customAdapter again before setNewData, so the list shows the custom adapter after
     * every load. On error it only toasts the message and leaves the current rows in place.
     * AutoDispose binds the subscription to scopeProvider, so it is disposed when that scope ends.
     */
    fun getPrintData() {
        showLoadingDialog()
        val params: MutableMap<String, Any> = HashMap()
        params["enable"] = true
        rxManager.subscribe(
            MyRetrofit.create.getYunCustomTemplateList(params).compose(RxSchedulers.compose()).`as`(autoDisposable(scopeProvider)).subscribe({

                hideLoadingDialog()
                endRefresh()
                findViewById<RecyclerView>(R.id.rv_list).adapter = customAdapter
                customAdapter?.setNewData(it)

            }, {
                hideLoadingDialog()
                endRefresh()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun initRecyclerView() {
        // One spacing decoration of dp_10, added once here, since each addItemDecoration call
        // would stack another gap.
        val spaceItemDecoration = DefaultSpaceItemDecoration(UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.dp_10))
        findViewById<RecyclerView>(R.id.rv_list).addItemDecoration(spaceItemDecoration)
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(mContext)
        adapter = PrintListAdapter()
        // The empty view mps_page_empty shows whenever this adapter's data list is empty.
        adapter.setEmptyView(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list))
        // Only child ids registered with addOnClickListener in PrintListAdapter.convert reach this
        // listener; the lambda's adapter parameter shadows the field.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as YunPrintTemplateData
            when (view.id) {
                R.id.tv_edit -> {
                    // Types 1 and 3 open YunTemplateEditActivity with the whole item as a
                    // Parcelable extra. Types 2, 9 and 11 open BluetoothTagEditActivity with
                    // isBlue=false and the type, which is sent as 0 when null. Any other type does
                    // nothing.
                    when (item.billType) { //小票
                        1,3->{
                            val intent = Intent(mContext, YunTemplateEditActivity::class.java)
                            intent.putExtra("YunPrintTemplateData", item as Parcelable)
                            startActivity(intent)
                        }
                        2,9,11->{
                            val intent = Intent(mContext, BluetoothTagEditActivity::class.java)
                            intent.putExtra("isBlue", false)
                            intent.putExtra("billType", item.billType ?: 0)
                            startActivity(intent)
                        }
                    }
                }
                R.id.tv_show -> {
                    // A null jobFile is passed as an empty string.
                    JumpUtil.jumpH5MakeTitleActivity(item.jobFile ?: "")
                }
                R.id.tv_print_num -> {
                    // The position is passed along so the dialog can patch the same row after
                    // saving.
                    showSetCopiesDialog(item, position)
                }
            }
        }


        customAdapter = PrintCustomListAdapter()
        customAdapter?.setEmptyView(R.layout.mps_page_empty, findViewById<RecyclerView>(R.id.rv_list))
        // Dispatches clicks from PrintCustomListAdapter rows, whose convert registers tv_edit,
        // tv_delete and tv_print_num.
        customAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.getItem(position) as YunCustomPrintTemplateData
            when (view.id) {
                R.id.tv_edit -> {

                        // Types 2, 9 and 11 open the tag editor. Every other type treats the edit
                        // button as set-default; convert labels it that way and hides it once the
                        // row is already the default.
                        when (item.billType) { //小票的
                            2,9,11->{//蓝牙配置
                                val intent = Intent(mContext, BluetoothTagEditActivity::class.java)
                                intent.putExtra("isBlue", false)
                                intent.putExtra("billType", item.billType ?: 0)
                                startActivity(intent)
                            }
                            else->{//设为默认
                                // A null or blank id skips the request entirely and shows no
                                // message.
                                if (item.id?.isNotBlank() == true) {
                                    val params: MutableMap<String, Any?> = HashMap()
                                    params["id"] = item.id
                                    params["isDefault"] = true
                                    showLoadingDialog()
                                    rxManager.subscribe(
                                        MyRetrofit.create.yunCustomSetDefault(params)
                                            .compose(RxSchedulers.compose())
                                            .`as`(autoDisposable(scopeProvider)).subscribe({
                                            // Only data == true counts as success. onRefresh then
                                            // refetches the whole list instead of patching one
                                            // row, so every row's isDefault is read back from the
                                            // server. Any other response just closes the loading
                                            // dialog.
                                            if (it.data == true) {
                                                ToastUtils.showToast("设置成功")
                                                onRefresh()
                                            }
                                            hideLoadingDialog()
                                        }, {
                                            hideLoadingDialog()
                                            ToastUtils.showToast(it.message)
                                        })
                                    )
                                }
                            }
                        }
                }
                R.id.tv_print_num -> {
                    showCustomSetCopiesDialog(item, position)
                }
                R.id.tv_delete->{
                    // Rows without a usable id get no delete dialog.
                    if (item.id?.isNotBlank() == true) {
                        showDeleteDialog(item.id, position)
                    }
                }

            }
        }
    }
    /**
     * The delete request goes out only when OK is pressed in the confirmation. When it returns
     * data == true, the row at position is removed locally and notifyItemRemoved animates it away,
     * with no refetch. Callers pass only non-blank ids.
     */
    private fun showDeleteDialog(itemId: String?, position: Int){
        PSMsgDialog(this)
            .setMsg("是否确认删除？")
            .setCanceledOnTouchOutside(true)
            .setBtnOkListener(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    showLoadingDialog()
                    rxManager.subscribe(
                        MyRetrofit.create.deleteYunCustomTemplate(itemId ?: "")
                            .compose(RxSchedulers.compose())
                            .`as`(autoDisposable(scopeProvider)).subscribe({
                                if (it.data == true) {
                                    ToastUtils.showToast("删除成功")
                                    customAdapter?.data?.removeAt(position)
                                    customAdapter?.notifyItemRemoved(position)
                                }
                                hideLoadingDialog()
                            }, {
                                hideLoadingDialog()
                                ToastUtils.showToast(it.message)
                            })
                    )
                }
            })
            .show()
    }
    /**
     * Prefills the dialog with the current copies, or 0 when null, and sends yunCustomSetCount
     * only when the parsed value differs. Example: with copies null the dialog shows 0. Entering 3
     * sends {id, copies=3}; on data == true, 3 is written into the row at pos and the row is
     * rebound. Entering 0 sends nothing.
     */
    private fun showCustomSetCopiesDialog(item: YunCustomPrintTemplateData, pos: Int) {
        var sCount = item.copies ?: 0
        PSNumEditDialog(this)
            .setTitle("设置打印份数")
            .setEditTextValue("$sCount")
            .setOnOkListener {
                val newCount = MpsUtils.toInt(it)
                if (sCount != newCount) {
                    showLoadingDialog()
                    val params: MutableMap<String, Any?> = HashMap()
                    params["id"] = item.id
                    params["copies"] = newCount
                    rxManager.subscribe(
                        MyRetrofit.create.yunCustomSetCount(params)
                            .compose(RxSchedulers.compose())
                            .`as`(autoDisposable(scopeProvider))
                            .subscribe({
                                if (it.data == true) {
                                    ToastUtils.showToast("设置成功")
                                    // getOrNull skips the write if pos is no longer inside the
                                    // current data list, for example after a reload shortened it.
                                    customAdapter?.data?.getOrNull(pos)?.copies = newCount
                                    customAdapter?.notifyItemChanged(pos)
                                }
                                hideLoadingDialog()
                            },
                                {
                                    hideLoadingDialog()
                                    ToastUtils.showToast(it.message)
                                })
                    )
                }
            }
            .show()
    }
    /**
     * Follows the same flow as showCustomSetCopiesDialog, with three differences. It calls
     * yunCountAndAutoEdit and sends a null id as an empty string. It also updates the row on any
     * success callback without checking the response body.
     */
    private fun showSetCopiesDialog(item: YunPrintTemplateData, pos: Int) {
        var sCount = item.copies ?: 0
        PSNumEditDialog(this)
            .setTitle("设置打印份数")
            .setEditTextValue("$sCount")
            .setOnOkListener {
                val newCount = MpsUtils.toInt(it)
                if (sCount != newCount) {
                    showLoadingDialog()
                    val params: MutableMap<String, Any> = HashMap()
                    params["id"] = item.id ?: ""
                    params["copies"] = newCount
                    rxManager.subscribe(
                        MyRetrofit.create.yunCountAndAutoEdit(params)
                            .compose(RxSchedulers.compose())
                            .`as`(autoDisposable(scopeProvider))
                            .subscribe({
                            ToastUtils.showToast("设置成功")
                            adapter.data.getOrNull(pos)?.copies = newCount
                            adapter.notifyItemChanged(pos)
                            hideLoadingDialog()
                        },
                            {
                                hideLoadingDialog()
                                ToastUtils.showToast(it.message)
                            })
                    )
                }
            }
            .show()
    }

    fun setListener() {

    }

    /**
     * Binds YunPrintTemplateData rows into item_yun_template and starts with no data.
     */
    class PrintListAdapter : BaseQuickAdapter<YunPrintTemplateData, BaseViewHolder>(
        R.layout.item_yun_template, null
    ) {

        /**
         * Applies one visibility value to each view passed in.
         */
        private fun setViewVisible(visibility: Int, vararg args: View) {
            for (arg in args) arg.visibility = visibility
        }

        /**
         * Row views are recycled, so every bind first resets the visibilities: tv_show to visible,
         * and the count, count label and delete to gone. The billType branch then decides edit,
         * show and print count. Example: type 2 ends with only edit visible among the buttons,
         * type 5 with only show, and type 1 with edit, show and the copies line.
         */
        override fun convert(helper: BaseViewHolder, item: YunPrintTemplateData) {
            val tv_countN = helper.getView<TextView>(R.id.tv_countN)
            val tv_count = helper.getView<TextView>(R.id.tv_count)
            val tvEdit = helper.getView<TextView>(R.id.tv_edit)
            val tvShow = helper.getView<TextView>(R.id.tv_show)
            val tvDelete = helper.getView<ImageView>(R.id.tv_delete)
            val tv_print_num = helper.getView<TextView>(R.id.tv_print_num)

            helper.setText(R.id.tv_type, item.templateName)
            helper.setText(R.id.tv_marker, item.billTypeStr)
            helper.setText(R.id.tv_content, item.contentStr)
            setViewVisible(View.VISIBLE, tvShow)
            setViewVisible(View.GONE, tv_count, tv_countN,tvDelete)

            when(item.billType){
                1,3->{
                    tv_print_num.text = "打印份数：${item.copies}"
                    setViewVisible(View.VISIBLE, tvEdit,tv_print_num)
                }
                2,9,11->{
                    setViewVisible(View.VISIBLE, tvEdit)
                    setViewVisible(View.GONE, tvShow,tv_print_num)
                }
                else->{
                    setViewVisible(View.GONE, tvEdit,tv_print_num)
                }
            }


            // Picks the marker background and text color by billType; types 37, 38 and 39 share
            // one style.
            when (item.billType) {
                1 -> { //销售小票
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_yellow_marker)
                    helper.setTextColor(
                        R.id.tv_marker, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FF9B00)
                    )
                }
                2 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_e0f0f8_marker)
                    helper.setTextColor(
                        R.id.tv_marker, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_11AFFF)
                    )
                }
                3 -> { //采购小票
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_eae8f6_marker)
                    helper.setTextColor(
                        R.id.tv_marker, UIUtils.getColor(GlobalApplication.getContext(), R.color.colorPrimaryMps)
                    )
                }
                4, 5 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_f3e0f8_marker)
                    helper.setTextColor(
                        R.id.tv_marker, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_D211FF)
                    )
                }
                6 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_f8e5e0_marker)
                    helper.setTextColor(
                        R.id.tv_marker, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FF4A11)
                    )
                }
                7 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_e7f5e4_marker)
                    helper.setTextColor(
                        R.id.tv_marker, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_55E837)
                    )
                }
                8 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_e5f5f2_marker)
                    helper.setTextColor(
                        R.id.tv_marker, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_48E7C5)
                    )
                }
                37, 38, 39 -> { //配货小票
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_e5f1ff_marker)
                    helper.setTextColor(
                        R.id.tv_marker, UIUtils.getColor(GlobalApplication.getContext(), R.color.color_0079FF)
                    )
                }
            }
            // Registering these ids routes their clicks to the activity's item-child listener;
            // tv_delete is not registered here.
            helper.addOnClickListener(R.id.tv_edit)
            helper.addOnClickListener(R.id.tv_show)
            helper.addOnClickListener(R.id.tv_print_num)
        }
    }

    /**
     * Binds YunCustomPrintTemplateData into the same row layout, reusing its count and content
     * slots for different fields depending on billType.
     */
    class PrintCustomListAdapter : BaseQuickAdapter<YunCustomPrintTemplateData, BaseViewHolder>(
        R.layout.item_yun_template, null
    ) {

        private fun setViewVisible(visibility: Int, vararg args: View) {
            for (arg in args) arg.visibility = visibility
        }

        override fun convert(helper: BaseViewHolder, item: YunCustomPrintTemplateData) {
            val tv_countN = helper.getView<TextView>(R.id.tv_countN)
            val tv_count = helper.getView<TextView>(R.id.tv_count)
            val tvEdit = helper.getView<TextView>(R.id.tv_edit)
            val tvMarker = helper.getView<TextView>(R.id.tv_marker)
            val tvShow = helper.getView<TextView>(R.id.tv_show)
            val tvDelete = helper.getView<ImageView>(R.id.tv_delete)
            val tv_print_num = helper.getView<TextView>(R.id.tv_print_num)
            // This is the same set of types that the activity sends to BluetoothTagEditActivity
            // instead of set-default.
            val hasPageSize = item.billType == 2 || item.billType == 9 || item.billType == 11
            // Types 1, 3 and 37 to 39 get fixed labels, and every other type uses billTypeStr. A
            // null or blank result hides the marker through the next two lines.
            val marker = when (item.billType) { //小票的
                1->"销售小票"
                3->  "采购小票"
                37, 38, 39 -> "配货小票"
                else -> {//其他
                    item.billTypeStr ?: ""
                }
            }
            tvMarker.text = marker
            tvMarker.visibility = if (marker.isBlank()) View.GONE else View.VISIBLE

            // Falls back to name when templateName is null or blank; when both are null the title
            // is empty.
            val tempName = if(item.templateName.isNullOrBlank()) item.name else item.templateName
            helper.setText(R.id.tv_type, tempName ?: "")
            // This is set for every row, but only the non-page-size branch shows it. A null copies
            // renders as the text null through the string template.
            tv_print_num.text = "打印份数：${item.copies}"
            // Page-size rows show size and content, keep edit visible, and hide show, print count
            // and delete. Other rows show print type, default flag, delete and print count. Each
            // branch sets every slot it uses because the views are recycled.
            if (hasPageSize) {
                helper.setText(R.id.tv_contentN,"打印内容：")
                tvEdit.text = "编辑"
                tv_count.text = item.pageSize ?: ""
                tv_countN.text = "打印尺寸："
                helper.setText(R.id.tv_content, item.contentStr ?: "")
                setViewVisible(View.VISIBLE, tvEdit,tv_countN,tv_count)
                setViewVisible(View.GONE, tvShow, tv_print_num,tvDelete)
                tvEdit.visibility = View.VISIBLE
            } else {
                helper.setText(R.id.tv_contentN,"是否默认：")
                tvEdit.text = "设为默认"
                tv_count.text = item.printTypeStr ?: ""
                tv_countN.text = "打印方式："
                helper.setText(R.id.tv_content, if(item.isDefault == true)"是" else "否")
                setViewVisible(View.VISIBLE,tvDelete, tv_countN, tv_count,tv_print_num)
                setViewVisible(View.GONE, tvShow)
                // A null isDefault counts as not default, so the set-default button stays visible.
                tvEdit.visibility = if(item.isDefault == true) View.GONE else View.VISIBLE
            }


            // Unlike PrintListAdapter, an else branch gives every other type a fallback marker
            // style, so a rebound view always gets a style from this row.
            when (item.billType) {
                1 -> { //销售小票
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_yellow_marker)
                    helper.setTextColor(
                        R.id.tv_marker,
                        UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FF9B00)
                    )
                }
                2 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_e0f0f8_marker)
                    helper.setTextColor(
                        R.id.tv_marker,
                        UIUtils.getColor(GlobalApplication.getContext(), R.color.color_11AFFF)
                    )
                }
                3 -> { //采购小票
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_eae8f6_marker)
                    helper.setTextColor(
                        R.id.tv_marker,
                        UIUtils.getColor(GlobalApplication.getContext(), R.color.colorPrimaryMps)
                    )
                }
                4, 5 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_f3e0f8_marker)
                    helper.setTextColor(
                        R.id.tv_marker,
                        UIUtils.getColor(GlobalApplication.getContext(), R.color.color_D211FF)
                    )
                }
                6 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_f8e5e0_marker)
                    helper.setTextColor(
                        R.id.tv_marker,
                        UIUtils.getColor(GlobalApplication.getContext(), R.color.color_FF4A11)
                    )
                }
                7 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_e7f5e4_marker)
                    helper.setTextColor(
                        R.id.tv_marker,
                        UIUtils.getColor(GlobalApplication.getContext(), R.color.color_55E837)
                    )
                }
                8 -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_e5f5f2_marker)
                    helper.setTextColor(
                        R.id.tv_marker,
                        UIUtils.getColor(GlobalApplication.getContext(), R.color.color_48E7C5)
                    )
                }
                else -> {
                    helper.setBackgroundRes(R.id.tv_marker, R.drawable.shape_10radius_blue_e0_marker)
                    helper.setTextColor(
                            R.id.tv_marker,
                            UIUtils.getColor(GlobalApplication.getContext(), R.color.color_5196FF)
                    )
                }

            }
            // tv_delete is registered here but tv_show is not, so clicks on the preview view never
            // reach the activity from custom rows.
            helper.addOnClickListener(R.id.tv_edit)
            helper.addOnClickListener(R.id.tv_delete)
            helper.addOnClickListener(R.id.tv_print_num)
        }
    }

}
