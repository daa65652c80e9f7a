/*
 * Shows a full-screen CommonDialog that lists unexpired paid accounts for a single choice. When
 * the ensure button is pressed, it reports the chosen entity and its index through
 * onSelectedListener. The selection lives in each entity's isSelected flag, which select rewrites
 * and the adapter reads on every refresh. The constructor runs initView, initData and initListener
 * in that order, because each step uses the views or adapter the previous one created.
 */
package com.talderia.simple_order.my.dialog

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.core.view.item_decoration.DividerItemDecorationData
import com.talderia.core.view.item_decoration.LinearDividerItemDecoration
import com.talderia.simple_order.R
import com.talderia.simple_order.my.entity.UnexpiredPaidAccountEntity

/**
 * 未过期的付费账号
 */
class UnexpiredPaidAccountDialog(
    val context: Activity,
    private val dataList: List<UnexpiredPaidAccountEntity>
) {

    private val view: View =
        View.inflate(context, R.layout.dialog_unexpired_paid_account, null)

    /**
     * Set by initView and initData from the constructor; null only before those run.
     */
    private var ivClose: ImageView? = null
    private var rvAccountList: RecyclerView? = null
    private var tvEnsure: TextView? = null

    private var unexpiredPaidAccountAdapter: UnexpiredPaidAccountAdapter? = null

    private var commonDialog: CommonDialog? = null

    private var onSelectedListener: ((UnexpiredPaidAccountEntity, Int) -> Unit)? = null

    init {
        initView()
        initData()
        initListener()
    }

    private fun initView() {
        with(view.findViewById<View>(R.id.ll_content)) {
            val layoutParams = layoutParams
            // The content area spans the screen width and three quarters of its height, e.g. a
            // 2000px-tall screen gives 1500px.
            layoutParams.width = UIUtils.getScreenWidth(context)
            layoutParams.height = (UIUtils.getScreenHeight(context) * 0.75F).toInt()
            this.layoutParams = layoutParams
        }
        ivClose = view.findViewById(R.id.iv_close)
        rvAccountList = view.findViewById(R.id.rv_account_list)
        tvEnsure = view.findViewById(R.id.tv_ensure)
    }

    fun initData() {
        commonDialog = CommonDialog.Builder(context)
            .setContentView(view)
            .setWindowWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setWindowHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            .setFocusable(true)
            .create()

        unexpiredPaidAccountAdapter = UnexpiredPaidAccountAdapter().apply {
            setNewData(dataList)
        }
        // 列表
        RecyclerViewUtil.initRecyclerView(
            rvAccountList!!,
            unexpiredPaidAccountAdapter!!,
            LinearLayoutManager(GlobalApplication.getContext()),
            LinearDividerItemDecoration(DividerItemDecorationData().apply {
                setCommonParam(DividerItemDecorationData.Param().apply {
                    dividerThickness = UIUtils.dip2px(context, 0.5F)
                    dividerColor = Color.parseColor("#EEEEEE")
                })
            })
        )
    }


    private fun initListener() {
        ivClose?.setOnClickListener {
            dismiss()
        }
        tvEnsure?.setOnClickListener {
            // Takes the first selected entry; if none is selected, a toast asks for a choice and
            // the dialog stays open.
            var selectedPosition = -1
            for (i in dataList.indices) {
                if (dataList[i].isSelected == true) {
                    selectedPosition = i
                    break
                }
            }
            if (selectedPosition == -1) {
                ToastUtils.showToast("请选择账号")
                return@setOnClickListener
            }

            // The dialog is hidden before the callback is invoked.
            dismiss()
            onSelectedListener?.invoke(dataList[selectedPosition], selectedPosition)
        }

        // Registered after initData because the adapter is created there; any earlier, the safe
        // call would skip registration.
        unexpiredPaidAccountAdapter?.setOnItemClickListener { adapter, view, position ->
            select(position)
        }
    }

    private fun select(position: Int) {
        val item = dataList[position]
        // Tapping the row that is already selected does nothing, which avoids a needless refresh.
        if (item.isSelected == true) {
            return
        }
        // Selection is matched by id, so exactly the entries sharing the tapped id become
        // selected; e.g. ids a, b, c and a tap on position 2 leave only c selected.
        for (i in dataList) {
            i.isSelected = i.id == item.id
        }
        unexpiredPaidAccountAdapter?.notifyDataSetChanged()
    }

    fun show() {
        // Redraws the rows from the current flags in case entities changed after construction.
        unexpiredPaidAccountAdapter?.notifyDataSetChanged()
        commonDialog?.show()
    }

    fun dismiss() {
        commonDialog?.hide()
    }

    /**
     * Calling it with no argument clears the listener.
     */
    fun setOnSelectedListener(listener: ((UnexpiredPaidAccountEntity, Int) -> Unit)? = null) {
        this.onSelectedListener = listener
    }

}
