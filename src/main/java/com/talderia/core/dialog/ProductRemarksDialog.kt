/*
 * Shows a bottom-anchored dialog for entering an order remark, with the user's past remarks
 * offered as tappable chips and an optional system-generated remark. On construction it fills in
 * the layout, wires the click handlers and requests the remark history; when the request returns,
 * the chip list and its adapter are built. Taps either fill the text field, switch the chips into
 * delete mode, or delete history entries through the server, and the local list is pruned only
 * after the server succeeds. Confirming hands the trimmed text and any remaining generated remark
 * to the registered listener, and dismisses unless the caller opted to dismiss itself.
 */
package com.talderia.core.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.TouchDelegate
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.utils.utils.Validator
import com.talderia.core.R
import com.talderia.core.base.MPMPSRest
import com.talderia.core.constants.Constants
import com.talderia.core.data.OrderRemarkBean
import com.talderia.core.service.CoreApi
import com.talderia.core.utils.FlowLayoutManager
import com.talderia.core.utils.MpsUtils
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

/**
 * The builder is used only to hold the context and the inflated view; show() builds and keeps a
 * separate AlertDialog from the same view, so settings must go through this class and not through
 * the returned builder chain.
 */
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class ProductRemarksDialog(
    context: Context,
    var storeId: String? = "",
    var text: String? = "",
    var type: Int = 0,
    var personType: Int = 1,
    var generationRemark: String? = null
) : AlertDialog.Builder(context), View.OnClickListener, LayoutContainer {

    /**
     * Inflated once and shared by both the builder and the real dialog; every findViewById below
     * reads from this one tree.
     */
    private val mView: View = View.inflate(context, R.layout.dialog_product_remarks, null)
    private var activity: Activity? = null
    override val containerView: View?
        get() = mView

    var btnOkListener: BtnRemarksListener? = null
    /**
     * When true, onClick leaves the dialog open after confirm and close taps, so the caller must
     * dismiss it.
     */
    private var dealDismissByUser = false

    // 备注适配器
    var adapterRemarks: RemarksChipAdapter? = null
    /**
     * Assigned only when the history request returns a non-empty list, so deleteAll checks
     * isInitialized before touching it.
     */
    lateinit var remarksList: MutableList<OrderRemarkBean>
    private var isDeleteMode = false

    /**
     * Order matters: the view is attached and prefilled first, click handlers are bound, then the
     * history request starts, and the field is capped at 50 characters.
     */
    init {
        this.storeId = storeId
        setView(mView)

        if (!text.isNullOrEmpty()) {
            mView.findViewById<EditText>(R.id.et_remarks).setText(text)
        }

        // 初始化生成备注UI
        bindGenerationRemarkUI()
        // 绑定点击事件
        mView.findViewById<LinearLayout>(R.id.ll_generation_remark_delete).setOnClickListener(this)
        mView.findViewById<TextView>(R.id.btn_left).setOnClickListener(this)
        mView.findViewById<ImageView>(R.id.iv_close).setOnClickListener(this)
        mView.findViewById<TextView>(R.id.btn_ok).setOnClickListener(this)
        mView.findViewById<LinearLayout>(R.id.tv_self_delete).setOnClickListener(this)
        mView.findViewById<TextView>(R.id.tv_delete_done).setOnClickListener(this)

        initLastData()

        val editText = mView.findViewById<EditText>(R.id.et_remarks)
        MpsUtils.setEditTextMaxInput(editText, 50)
        setCancelable(false)
    }

    /**
     * 查询历史备注
     */
    private fun initLastData() {
        val params = hashMapOf<String, Any>()
        // Sends 5 when personType is 2 and 2 otherwise; deleteRemarks uses the same mapping, so
        // both calls target the same history.
        params["type"] = if(personType == 2) 5 else 2
        MPMPSRest.getInstance().create(CoreApi::class.java)
            .getRemark(params)
            .compose(
                RxSchedulers.compose()
            ).subscribe({ res ->
                if (res.isNullOrEmpty()) return@subscribe
                // A null or empty result leaves the history section hidden, and request errors are
                // ignored.
                remarksList = res
                initRecycler(remarksList)
            }, {})
    }

    private fun deleteRemarks(ids: List<String?>) {
        val params = hashMapOf<String, Any>()
        params["type"] = if(personType == 2) 5 else 2
        // Ids go to the server as numbers; null or non-numeric ids are dropped, so ["12", null,
        // "x"] becomes [12].
        params["simpleRemarkHisIdList"] = ids.mapNotNull { it?.toLongOrNull() }

        MPMPSRest.getInstance().create(CoreApi::class.java)
            .deleteRemarks(params)
            .compose(RxSchedulers.compose())
            .subscribe({
                // The local list is pruned only after the server succeeds, matching on the string
                // id, and then the whole adapter is redrawn.
                ids.forEach { deletedId ->
                    remarksList.removeIf { it.id == deletedId }
                }
                adapterRemarks?.notifyDataSetChanged()
            }, {
                ToastUtils.showToast("删除失败")
            })
    }


    /**
     * 初始化备注信息
     */
    private fun initRecycler(remarksList: List<OrderRemarkBean>) {
        mView.findViewById<LinearLayout>(R.id.ll_historical_section).visibility = View.VISIBLE
        mView.findViewById<RecyclerView>(R.id.rv_list).visibility = View.VISIBLE
        // The adapter starts in whatever delete mode is current, so a later toggle stays
        // consistent.
        adapterRemarks = RemarksChipAdapter(remarksList, isDeleteMode)
        // 设置删除点击监听
        adapterRemarks?.setOnDeleteClickListener(object :
            RemarksChipAdapter.OnDeleteClickListener {
            override fun onDeleteClick(
                position: Int,
                item: OrderRemarkBean
            ) {
                deleteRemarks(mutableListOf(item.id))
            }
        })
        // 点击备注填充选择内容
        adapterRemarks?.setOnItemClickListener { adapter, view, position ->
            val item = adapterRemarks!!.data[position] as OrderRemarkBean
            if (isDeleteMode) return@setOnItemClickListener
            mView.findViewById<EditText>(R.id.et_remarks).apply {
                setText(item.name)
                setSelection(text.length)
            }
        }
        mView.findViewById<RecyclerView>(R.id.rv_list).layoutManager = FlowLayoutManager()
        mView.findViewById<RecyclerView>(R.id.rv_list).adapter = adapterRemarks
        // 添加RecyclerView的间距
        mView.findViewById<RecyclerView>(R.id.rv_list)
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Eight density-independent pixels converted to pixels; at density 3.0 each
                    // chip gets 24 px on its right and bottom.
                    val space = (8 * view.resources.displayMetrics.density).toInt()
                    outRect.right = space
                    outRect.bottom = space
                }
            })

    }

    /**
     * Flips the flag, passes it to the adapter so the chips show their delete icons, and swaps the
     * header between the delete and done states.
     */
    private fun toggleDeleteMode() {
        isDeleteMode = !isDeleteMode
        adapterRemarks?.setDeleteMode(isDeleteMode)

        if (isDeleteMode) {
            mView.findViewById<TextView>(R.id.tv_delete_done).visibility = View.VISIBLE
            mView.findViewById<ImageView>(R.id.tv_delete_icon).visibility = View.GONE
            mView.findViewById<TextView>(R.id.tv_delete_text).text = "完成"
            mView.findViewById<TextView>(R.id.tv_delete_text)
                .setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2))
        } else {
            mView.findViewById<TextView>(R.id.tv_delete_done).visibility = View.GONE
            mView.findViewById<ImageView>(R.id.tv_delete_icon).visibility = View.VISIBLE
            mView.findViewById<TextView>(R.id.tv_delete_text).text = "删除"
            mView.findViewById<TextView>(R.id.tv_delete_text)
                .setTextColor(UIUtils.getColor(GlobalApplication.getContext(), R.color.color_999999))
        }
    }

    private fun deleteAll() {
        // Guards both the case where no history ever arrived and the case where every entry was
        // already deleted.
        if (!::remarksList.isInitialized || remarksList.isEmpty()) {
            ToastUtils.showToast("没有历史记录可删除")
            return
        }
        PSMsgDialog(context).setMsg("是否删除全部历史记录？")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    // Checked again at confirm time because single deletes may have emptied the
                    // list while the prompt was open.
                    if (remarksList.isEmpty()) {
                        ToastUtils.showToast("没有历史记录可删除")
                        return
                    }
                    // Every remaining id is sent in one request.
                    val ids = remarksList.map { it.id }.toMutableList()
                    deleteRemarks(ids)
                }
            }).show()
    }


    interface BtnRemarksListener {
        fun onBtnOkClick(result: RemarkResult)
    }

    /**
     * Fluent setters return this so they can be chained before show().
     */
    fun setBtnOkListener_2(btnOkListener: BtnRemarksListener): ProductRemarksDialog {
        this.btnOkListener = btnOkListener
        return this
    }

    /**
     * Can be called after construction; the section is rebound immediately.
     */
    fun setGenerationRemark_2(remark: String?): ProductRemarksDialog {
        this.generationRemark = remark
        bindGenerationRemarkUI()
        return this
    }

    /**
     * 绑定当前dialog所在商品的生成备注，没有则隐藏该区域
     */
    private fun bindGenerationRemarkUI() {
        // The section appears only when the global display flag equals 1 and a non-empty remark
        // exists.
        val isEnabled =
            Constants.COMBINE_CONTENT_DISPLAY == 1 && !generationRemark.isNullOrEmpty()
        mView.findViewById<FrameLayout>(R.id.fl_generation_remark).visibility =
            if (isEnabled) View.VISIBLE else View.GONE

        // 仅当有内容时才更新文案
        if (isEnabled) {
            mView.findViewById<TextView>(R.id.tv_generation_remark).text =
                "系统备注：${generationRemark ?: ""}"
        }
    }

    /**
     * 用户手动删除生成备注
     */
    private fun deleteGenerationRemark() {
        PSMsgDialog(context)
            .setMsg("确认是否删除")
            .setLeft("取消")
            .setRight("确认")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    // Setting an empty string hides the section and makes the confirm result carry
                    // null for the generated remark.
                    generationRemark = ""
                    bindGenerationRemarkUI()
                }
            })
            .show()
    }

    /**
     * Acts only on the dialog built by show(); before the first show this does nothing.
     */
    fun dismiss() {
        if (alertDialog?.isShowing == true) {
            alertDialog?.dismiss()
        }
    }

    fun cancel() {
        if (alertDialog?.isShowing == true) {
            alertDialog?.dismiss()
        }
    }

    /**
     * Created lazily by the first show(); later calls return the same instance without showing it
     * again.
     */
    private var alertDialog: AlertDialog? = null

    override fun show(): AlertDialog {
        if (alertDialog == null) {
            // The real dialog needs an Activity; a theme wrapper is unwrapped one level, and any
            // other context throws.
            activity = when (val ctx = context) {
                is Activity -> ctx
                is ContextThemeWrapper -> ctx.baseContext as Activity
                else -> throw IllegalStateException("Context must be an Activity")
            }

            alertDialog = AlertDialog.Builder(activity!!)
                .setView(mView)
                .setCancelable(false)
                .create()

            alertDialog?.show()

            // The dialog sits at the bottom at full width on a transparent background, and the
            // keyboard does not resize it.
            alertDialog?.window?.apply {
                attributes = attributes.apply {
                    gravity = Gravity.BOTTOM
                    softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING // 弹出虚拟键盘时不调整窗口
                }
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) // 允许超出屏幕范围布局
                addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN) // 在整个屏幕内布局
            }
        }
        return alertDialog!!
    }


    /**
     * Every tap first hides the keyboard, including taps that keep the dialog open.
     */
    override fun onClick(v: View) {
        // 隐藏键盘
        val imm =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.hideSoftInputFromWindow(mView.findViewById<EditText>(R.id.et_remarks).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

        when (v.id) {
            R.id.btn_ok -> {
                // Trimmed before checking; an emoji shows a toast and returns early, so the dialog
                // stays open.
                val text = mView.findViewById<EditText>(R.id.et_remarks).text.toString().trim()

                if (Validator.containsEmoji(text)) {
                    ToastUtils.showToast("不能输入表情符号")
                    return
                }
                // An empty generated remark is reported as null.
                btnOkListener?.onBtnOkClick(RemarkResult(text, generationRemark.takeIf { !it.isNullOrEmpty() }))
            }
            // 删除生成备注
            R.id.ll_generation_remark_delete -> {
                // These three branches return early, so managing the generated remark or history
                // never closes the dialog; confirm, left and close taps fall through to the
                // dismiss below.
                deleteGenerationRemark()
                return
            }
            // 切换删除模式
            R.id.tv_self_delete -> {
                toggleDeleteMode()
                return
            }
            // 删除全部历史记录
            R.id.tv_delete_done -> {
                deleteAll()
                return
            }
        }

        if (!dealDismissByUser) {
            dismiss()
        }
    }

    /**
     * 由用户自己处理dismiss
     */
    fun dealDismissOwn(): ProductRemarksDialog {
        // Has to be called before the first click to take effect.
        dealDismissByUser = true
        return this
    }

    /**
     * 流式布局适配器
     */
    class RemarksChipAdapter(data: List<OrderRemarkBean>, deleteMode: Boolean) :
        BaseQuickAdapter<OrderRemarkBean, BaseViewHolder>(R.layout.item_remarks_chip, data) {

        /**
         * Read on every bind; changing it through setDeleteMode redraws all chips.
         */
        private var isDeleteMode = deleteMode
        private var onDeleteClickListener: OnDeleteClickListener? = null

        interface OnDeleteClickListener {
            fun onDeleteClick(position: Int, item: OrderRemarkBean)
        }

        fun setDeleteMode(deleteMode: Boolean) {
            this.isDeleteMode = deleteMode
            notifyDataSetChanged()
        }

        fun setOnDeleteClickListener(listener: OnDeleteClickListener) {
            this.onDeleteClickListener = listener
        }

        /**
         * Binds one chip: its label always, and its delete icon and click handler only in delete
         * mode.
         */
        override fun convert(helper: BaseViewHolder, item: OrderRemarkBean) {
            val tvText = helper.getView<TextView>(R.id.tv_remark_text)
            val ivDelete = helper.getView<ImageView>(R.id.iv_delete_chip)

            tvText.text = item.name

            if (isDeleteMode) {
                ivDelete.visibility = View.VISIBLE
                ivDelete.setOnClickListener {
                    // The position is read when the tap happens, not at bind time, so it reflects
                    // any shifts in the list.
                    onDeleteClickListener?.onDeleteClick(helper.adapterPosition, item)
                }

                // 扩大点击区域
                val parent = ivDelete?.parent as View
                // Posted so it runs after layout, when the icon's hit rectangle holds real
                // coordinates; the rectangle is then grown by 20 px on each side, so a 40×40 icon
                // becomes 80×80 to touch.
                parent.post {
                    val rect = Rect()
                    ivDelete?.getHitRect(rect)
                    rect.top -= 20
                    rect.bottom += 20
                    rect.left -= 20
                    rect.right += 20
                    parent.touchDelegate = TouchDelegate(rect, ivDelete)
                }
            } else {
                ivDelete.visibility = View.GONE
                ivDelete.setOnClickListener(null)
            }
        }
    }

    /**
     * Confirm payload: the trimmed typed text, and the generated remark or null when it was
     * deleted or never set.
     */
    data class RemarkResult(
        val remark: String,
        val generationRemark: String?
    )
}
