/*
 * Lists products that are short on stock in a bottom dialog, where the user can change quantities
 * or delete rows before continuing. The dialog class builds the layout and hosts a RecyclerView
 * whose adapter binds each ProductBean and writes edited quantities straight back into those
 * objects. Deleted rows are tracked by uniqueId. Save hands that id list to
 * BtnListener.onBtnOkClick, while cancel and close call onBtnCancelClick. Each row uses one of two
 * binding paths, chosen by FloatingConversionUtils.isEnabled(). In both paths the +/- buttons
 * clamp quantities against stock unless the oversell setting is on.
 */
package com.talderia.simple_order.order

import android.content.Context
import android.text.Editable
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.talderia.core.data.ProductBean
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.HtmlUtils
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.MpsUtils.Companion.changeValue
import com.talderia.core.utils.MpsUtils.Companion.hasConfigCheck
import com.talderia.core.utils.ViewUtil
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numSubStr
import com.talderia.simple_order.R
import kotlinx.android.extensions.CacheImplementation
import kotlinx.android.extensions.ContainerOptions
import kotlinx.android.extensions.LayoutContainer

/**
 * Acts as the AlertDialog.Builder and also owns the built dialog. show() creates the AlertDialog
 * once and keeps it in alertDialog, so dismiss() and cancel() only do anything after show() has
 * run.
 */
@ContainerOptions(cache = CacheImplementation.SPARSE_ARRAY)
class ProductStockCheckDialog(
    context: Context,
    var productItems: List<ProductBean>,
    var personType: Int
) : AlertDialog.Builder(context), View.OnClickListener, LayoutContainer {
    /**
     * Inflated at construction with no parent. The init block passes it to setView, and every
     * later lookup calls findViewById on it.
     */
    override val containerView: View = View.inflate(
        context,
        R.layout.dialog_product_stock_check_new,
        null
    )

    lateinit var productPrintListAdapter: ProductPrintListAdapter
    /**
     * Holds the uniqueId of every row the user deletes, in deletion order. It is assigned at the
     * end of init, which is still before any click can reach the delete handler.
     */
    lateinit var uniqueIds: ArrayList<String>
    private var alertDialog: AlertDialog? = null

    /**
     * Optional. When it is null, Save does nothing and the dialog stays open, while cancel and
     * close still dismiss it.
     */
    var btnOkListener: BtnListener? = null
    private var dealDismissByUser: Boolean = false

    init {
        setView(containerView)
        // The adapter shares the ProductBean instances in productItems, so quantity edits are
        // written into the caller's objects.
        productPrintListAdapter = ProductPrintListAdapter(productItems, personType)
        // The title mixes an HTML red-formatted segment with plain text, so it goes through
        // Html.fromHtml. setTitle can later replace it with plain text.
        containerView!!.findViewById<TextView>(R.id.tv_title)
            .text = Html.fromHtml("${HtmlUtils.formatRed("库存不足")}，若需继续开单请调整数量、删除或在系统设置中开启负库存开单")
        // Cancel and the close icon both fall into the non-save branch of onClick.
        containerView!!.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        containerView!!.findViewById<TextView>(R.id.tv_save).setOnClickListener(this)
        containerView!!.findViewById<AppCompatImageView>(R.id.tv_close).setOnClickListener(this)

        initRecycler()
        uniqueIds = arrayListOf()
    }

    private fun initRecycler() {
        containerView!!.findViewById<RecyclerView>(R.id.rv_list)
            .layoutManager = LinearLayoutManager(GlobalApplication.getContext())
        // A divider is added only when there is more than one row.
        if (productItems.size > 1) {
            val divider =
                DividerItemDecoration(GlobalApplication.getContext(), DividerItemDecoration.VERTICAL)
            containerView!!.findViewById<RecyclerView>(R.id.rv_list)
                .addItemDecoration(divider)
        }
        containerView!!.findViewById<RecyclerView>(R.id.rv_list)
            .adapter = productPrintListAdapter

        // iv_delete is the only view registered for child clicks in both binding paths.
        productPrintListAdapter.setOnItemChildClickListener { adapter, view, position ->
            val productItem = adapter.data[position] as ProductBean
            if (view.id == R.id.iv_delete) {
                // Removing the row from the adapter drops it from the shown data. Its uniqueId is
                // recorded so the caller can drop the same product on save, and that id must not
                // be null or the !! throws.
                productPrintListAdapter.remove(position)
                uniqueIds.add(productItem.uniqueId!!)
            }
            productPrintListAdapter.notifyItemRangeChanged(position, 1, productItem)
        }

    }

    /**
     * Returns this so it can be chained with show().
     */
    fun setBtnOkListener(btnOkListener: BtnListener): ProductStockCheckDialog {
        this.btnOkListener = btnOkListener
        return this
    }

    /**
     * A null title leaves the current text unchanged.
     */
    fun setTitle(title: String?) {
        title?.let {
            containerView!!.findViewById<TextView>(R.id.tv_title).text = it
        }
    }

    /**
     * Does nothing until show() has created the dialog, or when the dialog is already hidden.
     */
    fun dismiss() {
        alertDialog?.takeIf { it.isShowing }?.dismiss()
    }

    fun cancel() {
        alertDialog?.takeIf { it.isShowing }?.cancel()
    }

    /**
     * Creates the dialog on the first call and reuses it afterwards, so the builder's view is
     * attached only once. The window animation, background and size are set again on every call,
     * after the dialog is shown.
     */
    override fun show(): AlertDialog {
        if (alertDialog == null) {
            alertDialog = create()
        }
        if (!alertDialog!!.isShowing) {
            alertDialog!!.show()
        }
        //设置弹出动画
        alertDialog?.window?.setWindowAnimations(R.style.Animation_Bottom_Dialog)
        //设置透明背景
        alertDialog?.window?.setBackgroundDrawable(null)

        val attr = alertDialog?.window?.attributes

        // Anchors the window at the bottom and sizes it to the full display width and height. The
        // container view gets the same pixel height so the layout fills the window.
        attr?.gravity = Gravity.BOTTOM
        alertDialog?.window?.windowManager?.defaultDisplay?.run {
            attr?.width = width
            attr?.height = 1 * height
            //设置对话框的高度
            ViewUtil.setViewHeightPx(
                containerView,
                (1 * height)
            )
            // The edited attributes are assigned back to the window so the new gravity and size
            // take effect.
            alertDialog?.window?.attributes = attr
        }

        return alertDialog!!
    }

    /**
     * Hides the soft keyboard first, using the dialog's focused view, so an open EditText does not
     * leave the keyboard up after the dialog closes.
     */
    override fun onClick(v: View) {
        val inputMethodManager = context
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(
            alertDialog?.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
        )

        when (v.id) {
            // Save closes the dialog only when a listener is set. It passes the uniqueIds of
            // deleted rows, which is an empty list if nothing was deleted.
            R.id.tv_save -> {
                btnOkListener?.let {
                    it.onBtnOkClick(uniqueIds)
                    dismiss()
                }
            }
            else -> {
                // Every other registered click (cancel and close) notifies the listener if one is
                // set, and always dismisses.
                btnOkListener?.onBtnCancelClick()
                dismiss()
            }
        }
    }

    fun dealDismissOwn(): ProductStockCheckDialog {
        dealDismissByUser = true
        return this
    }

    /**
     * Callback for the dialog result. onBtnOkClick receives the uniqueIds of the deleted rows.
     */
    interface BtnListener {
        fun onBtnCancelClick()
        fun onBtnOkClick(uniqueIds: List<String>)
    }

    /**
     * Binds one row per ProductBean from item_product_stock_check. personType chooses which price
     * is shown and how stock limits apply: 1 caps quantities at the max number, and 2 caps only
     * negative quantities, by their size.
     */
    class ProductPrintListAdapter(
        productItems: List<ProductBean>,
        var personType: Int
    ) : BaseQuickAdapter<ProductBean, BaseViewHolder>(R.layout.item_product_stock_check, productItems) {

        var type = 0
        val overSell = hasConfigCheck("simple_allot_oversell") // 为 true 时不做库存校验

        override fun convert(helper: BaseViewHolder, item: ProductBean) {
            // 商品规格名称，未开启多规格或无规格时不显示
            bindSpecName(helper, item)
            // 浮动单位开启时走单独的绑定逻辑
            if (FloatingConversionUtils.isEnabled()) {
                bindFloatingItem(helper, item)
                return
            }
            // This path uses only the ll_num input. The unit labels and the second input row
            // belong to the floating layout and are hidden here.
            helper.getView<View>(R.id.tv_assist_unit).visibility = View.GONE
            helper.getView<View>(R.id.tv_base_unit).visibility = View.GONE
            helper.getView<View>(R.id.ll_base_num).visibility = View.GONE

            // 单价
            when (personType) {
                // personType 1 shows unitPrice and 2 shows costPriceLocal, and any other value
                // leaves tv_price untouched. The "/unit" suffix is left out when unitName is
                // empty.
                1 -> {
                    helper.setText(
                        R.id.tv_price,
                        "¥ ${changeValue(item.unitPrice)}${
                            if (item.unitName.isNullOrEmpty()) "" else "/${item.unitName}"
                        }"
                    )
                }
                2 -> {
                    helper.setText(
                        R.id.tv_price,
                        "¥ ${changeValue(item.costPriceLocal)}${
                            if (item.unitName.isNullOrEmpty()) "" else "/${item.unitName}"
                        }"
                    )
                }
            }

            helper.setText(R.id.tv_order_no, item.goodsName)
            //库存数量
            helper.setText(R.id.tv_stock, item.stockStr.toString())

            val input = helper.getView<EditText>(R.id.et_num)
            helper.addOnClickListener(R.id.iv_delete)

            // The +/- buttons step item.num by one and pass the result to the stock check, which
            // writes both the input and the field.
            helper.getView<Button>(R.id.btn_sub)
                .setOnClickListener {
                    val anString = numSubStr(item.num, "1")
                    checkStockAndCalculateAfterNum(anString!!, 2, input, item)
                }

            helper.getView<Button>(R.id.btn_add)
                .setOnClickListener {
                    val anString = numAddStr(item.num, "1")
                    checkStockAndCalculateAfterNum(anString!!, 1, input, item)
                }

            // A recycled holder still carries the watcher bound to its previous item. That watcher
            // must be removed before setText, or the new text would be written into the old item's
            // num. The layout listener stored under tag_second is removed along with it.
            if (input.getTag(R.id.tag_first) is SimpleTextWatcher) {
                input.removeTextChangedListener(input.getTag(R.id.tag_first) as SimpleTextWatcher)
                input.viewTreeObserver?.removeOnGlobalLayoutListener(
                    input.getTag(R.id.tag_second) as ViewTreeObserver.OnGlobalLayoutListener?
                )
            }

            // A null or empty num shows an empty field rather than a formatted value.
            input.setText(if (item.num.isNullOrEmpty()) "" else changeValue(item.num))
            val textWatcher = object : SimpleTextWatcher() {
                // Typed text is passed to AppUtils.checkInputValue with arguments 7 and 4, then
                // stored as-is. Unlike the +/- buttons, typing does not clamp the value against
                // stock.
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    AppUtils.checkInputValue(s, 7, 4)
                    item.num = s.toString().trim()
                }
            }
            input.addTextChangedListener(textWatcher)
            // Stored under tag_first so the next bind of this holder can find it and remove it.
            input.setTag(R.id.tag_first, textWatcher)
        }

        /**
         * Takes the spec name from the item itself, or else from the SKU whose id equals skuId, or
         * else from the first SKU. The text is always set, but the view is shown only when the
         * multi_spec_flag setting is on and the name is not blank.
         */
        private fun bindSpecName(helper: BaseViewHolder, item: ProductBean) {
            val specNameView = helper.getView<TextView>(R.id.tv_spec_name)
            val specName = item.specName?.takeIf { it.isNotBlank() }
                ?: item.simpleGoodsSkuVOList?.firstOrNull { it.id == item.skuId }?.specName
                ?: item.simpleGoodsSkuVOList?.firstOrNull()?.specName
            val multiSpec = hasConfigCheck("multi_spec_flag")
            val hasSpec = multiSpec && !specName.isNullOrBlank()
            specNameView.text = specName ?: ""
            specNameView.visibility = if (hasSpec) View.VISIBLE else View.GONE
        }

        /**
         * 浮动单位展示与输入。
         * 同时有基本单位和辅单位时展示：辅单位输入 + 基本单位输入；否则只展示一个输入框。
         * 输入后更新 ProductBean 的浮动数量字段。
         */
        private fun bindFloatingItem(helper: BaseViewHolder, item: ProductBean) {
            FloatingConversionUtils.configure(item, personType)
            val assist = FloatingConversionUtils.baseUnit(item)
            val base = FloatingConversionUtils.assistUnit(item)
            val priceUnit = FloatingConversionUtils.priceUnit(item)
            // hasBase is true only when both units exist. In that case the row shows two inputs:
            // ll_num labelled with base's unit name and ll_base_num labelled with assist's.
            // Otherwise it shows a single input in ll_num.
            val hasBase = assist != null && base != null
            val assistNumContainer = helper.getView<View>(R.id.ll_num)
            val baseNumContainer = helper.getView<View>(R.id.ll_base_num)
            // Both containers hold an et_num with the same id, so each input is looked up inside
            // its own container rather than through the holder.
            val assistInput = assistNumContainer.findViewById<EditText>(R.id.et_num)
            val baseInput = baseNumContainer.findViewById<EditText>(R.id.et_num)
            val assistUnitText = helper.getView<TextView>(R.id.tv_assist_unit)
            val baseUnitText = helper.getView<TextView>(R.id.tv_base_unit)

            helper.addOnClickListener(R.id.iv_delete)
            helper.setText(R.id.tv_order_no, item.goodsName)

            // 单价：personType 为 2 时展示成本价，否则展示单价
            val price = if (personType == 2) item.costPriceLocal else item.unitPrice
            helper.setText(
                R.id.tv_price,
                "¥ ${changeValue(price)}${if (priceUnit?.unitName.isNullOrEmpty()) "" else "/${priceUnit?.unitName}"}"
            )

            // 库存：各单位有库存时展示 N件(M kg) 形式，否则展示实际库存数量+基本单位
            helper.setText(R.id.tv_stock, floatingStockText(item, assist?.unitName))

            baseNumContainer.visibility = if (hasBase) View.VISIBLE else View.GONE
            baseUnitText.visibility = if (hasBase) View.VISIBLE else View.GONE
            // With a single input, the label uses assist's name and falls back to item.unitName.
            assistUnitText.text = if (hasBase) base?.unitName else assist?.unitName ?: item.unitName
            baseUnitText.text = assist?.unitName

            // 先摘除旧 watcher，避免数据回填/setText 触发回调造成递归
            removeWatcher(assistInput)
            removeWatcher(baseInput)
            // With both units, ll_num shows floatingAssistNum. With one unit it shows
            // floatingBaseNum, falling back to num when that is null.
            assistInput.setText(changeValue(if (hasBase) item.floatingAssistNum else (item.floatingBaseNum ?: item.num)))
            baseInput.setText(changeValue(item.floatingBaseNum))

            val assistWatcher = object : SimpleTextWatcher() {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    AppUtils.checkInputValue(s, 7, 4)
                    // In two-unit mode, an edit to the first input updates the assist quantity. It
                    // then copies the recomputed floatingBaseNum into the second input without
                    // firing that input's watcher, so the base update does not feed back into this
                    // one.
                    if (hasBase) {
                        FloatingConversionUtils.updateAssistQuantity(item, s.toString().trim(), personType)
                        setTextWithoutCallback(baseInput, changeValue(item.floatingBaseNum))
                    } else {
                        FloatingConversionUtils.updateBaseQuantity(item, s.toString().trim(), personType)
                    }
                }
            }
            assistInput.addTextChangedListener(assistWatcher)
            assistInput.setTag(R.id.tag_first, assistWatcher)

            // The second input gets a watcher only in two-unit mode. removeWatcher above has
            // already cleared any old one.
            if (hasBase) {
                val baseWatcher = object : SimpleTextWatcher() {
                    override fun afterTextChanged(s: Editable) {
                        super.afterTextChanged(s)
                        AppUtils.checkInputValue(s, 7, 4)
                        FloatingConversionUtils.updateBaseQuantity(item, s.toString().trim(), personType)
                    }
                }
                baseInput.addTextChangedListener(baseWatcher)
                baseInput.setTag(R.id.tag_first, baseWatcher)
            }

            // 点击 +/-：有辅单位时按辅单位数量 ±1，否则按基本数量 ±1；数量同样限制不超过最大库存
            assistNumContainer.findViewById<Button>(R.id.btn_sub).setOnClickListener {
                // The first input's buttons step the same quantity that input shows, and use the
                // ratio of the unit it is labelled with.
                val anString = numSubStr(if (hasBase) item.floatingAssistNum else item.floatingBaseNum, "1")
                val ratio = if (hasBase) base?.ratio else assist?.ratio
                // updateFloatingByButton only sets the input text. The watcher installed above is
                // what stores the new value into the item.
                updateFloatingByButton(anString!!, assistInput, item, ratio)
            }
            assistNumContainer.findViewById<Button>(R.id.btn_add).setOnClickListener {
                val anString = numAddStr(if (hasBase) item.floatingAssistNum else item.floatingBaseNum, "1")
                val ratio = if (hasBase) base?.ratio else assist?.ratio
                updateFloatingByButton(anString!!, assistInput, item, ratio)
            }
            // 基准单位输入框的 +/-：按基准数量 ±1
            baseNumContainer.findViewById<Button>(R.id.btn_sub).setOnClickListener {
                val anString = numSubStr(item.floatingBaseNum, "1")
                // The second input's buttons step floatingBaseNum using assist's ratio, which
                // matches that input's label.
                updateFloatingByButton(anString!!, baseInput, item, assist?.ratio)
            }
            baseNumContainer.findViewById<Button>(R.id.btn_add).setOnClickListener {
                val anString = numAddStr(item.floatingBaseNum, "1")
                updateFloatingByButton(anString!!, baseInput, item, assist?.ratio)
            }
        }

        /**
         * Also clears the tag, so a later bind finds no watcher on an input that should have none.
         */
        private fun removeWatcher(input: EditText) {
            (input.getTag(R.id.tag_first) as? SimpleTextWatcher)?.let {
                input.removeTextChangedListener(it)
            }
            input.setTag(R.id.tag_first, null)
        }

        /** 临时摘除 watcher 再 setText，防止回填数据触发回调造成递归。 */
        fun setTextWithoutCallback(input: EditText, value: String?) {
            // If no watcher is tagged, the text is simply set.
            val watcher = input.getTag(R.id.tag_first) as? SimpleTextWatcher
            watcher?.let { input.removeTextChangedListener(it) }
            input.setText(value)
            watcher?.let { input.addTextChangedListener(it) }
        }

        /** 按各单位库存拼接库存文本，并附上基本单位的实际库存 */
        private fun floatingStockText(item: ProductBean, baseUnitName: String?): String {
            // Unit stock is read from the first SKU only.
            val units = item.simpleGoodsSkuVOList?.firstOrNull()?.simpleGoodsUnitVOList ?: emptyList()
            val currentBaseUnitName = baseUnitName ?: item.baseUnitName ?: item.unitName
            // When no unit has a stock that is both non-empty and non-zero, only realStockNum plus
            // the base unit name is shown.
            if (units.none { !it.stockNum.isNullOrEmpty() && MpsUtils.toDouble(it.stockNum) != 0.0 }) {
                return "${changeValue(item.realStockNum)}${currentBaseUnitName.orEmpty()}"
            }
            val result = buildString {
                // Walks the units in reverse list order and skips zero or empty stock. For
                // example, units [kg with 5, 件 with 3] give 3件5kg, followed by the real stock in
                // parentheses, before changeValue formatting.
                units.asReversed().forEach {
                    if (!it.stockNum.isNullOrEmpty() && MpsUtils.toDouble(it.stockNum) != 0.0) {
                        append(changeValue(it.stockNum))
                        append(it.unitName.orEmpty())
                    }
                }
            }
            if (result.isEmpty()) {
                return "0"
            }
            return "$result(${changeValue(item.realStockNum)}${currentBaseUnitName.orEmpty()})"
        }

        /** 浮动单位 +/- 按钮的取值与库存校验，按传入单位的 ratio 计算最大数量。 */
        private fun updateFloatingByButton(anString: String, input: EditText, item: ProductBean, ratio: String?) {
            var result = anString
            // The max is computed on a copy that carries the chosen unit's ratio (1 when null), so
            // the item's own ratio stays unchanged.
            val targetItem = item.copy(ratio = ratio ?: "1")
            val maxNum = targetItem.getMaxNum()
            // personType 1 caps any value above maxNum. personType 2 caps only negative values
            // whose size exceeds maxNum: with max 5, -7 becomes -5, and a max of "0" gives "0"
            // rather than "-0". Other personType values are not clamped.
            if (!overSell) {
                if (personType == 1 && MpsUtils.toDouble(result) > MpsUtils.toDouble(maxNum)) {
                    ToastUtils.showToast("库存不足")
                    result = maxNum
                } else if (personType == 2 && MpsUtils.toDouble(result) < 0 && MpsUtils.toDoubleAbsolute(result) > MpsUtils.toDouble(maxNum)) {
                    ToastUtils.showToast("库存不足")
                    result = if (maxNum == "0") "0" else "-$maxNum"
                }
            }
            // Setting the text fires the input's watcher, which writes the value into the item.
            // The cursor is then moved to the end.
            input.setText(changeValue(result))
            input.setSelection(input.text?.length ?: 0)
        }

        /**
         * 检查库存是否足够
         */
        fun checkStockAndCalculateAfterNum(
            anString: String, isAddOrSub: Int,
            et_num: EditText, item: ProductBean
        ) {
            // Clamps the same way as updateFloatingByButton, but against item.getMaxNum(), and any
            // personType other than 1 uses the negative-only rule. Example with personType 1: num
            // 4, max 4, add gives 5, so a toast is shown and 4 is kept.
            var result = anString
            if (!overSell) {
                if (personType == 1) {
                    if (MpsUtils.toDouble(anString) > MpsUtils.toDouble(item.getMaxNum())) {
                        ToastUtils.showToast("库存不足")
                        result = item.getMaxNum()
                    }
                } else {
                    if (MpsUtils.toDouble(anString) < 0 && MpsUtils.toDoubleAbsolute(anString) > MpsUtils.toDouble(item.getMaxNum())) {
                        ToastUtils.showToast("库存不足")
                        result = if (item.getMaxNum() == "0") "0" else "-${item.getMaxNum()}"
                    }
                }
            }
            // setText fires the row's watcher, which stores the formatted text into item.num. The
            // assignment below then replaces it with the unformatted result.
            et_num.setText(changeValue(result))
            et_num.setSelection(et_num.text?.length ?: 0)
            item.num = result
        }
    }
}
