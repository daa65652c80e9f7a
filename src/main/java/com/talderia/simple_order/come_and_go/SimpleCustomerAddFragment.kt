/*
 * Provides a form for creating or editing a customer. It is a RecyclerView holding one header row
 * (name, phone, enabled flag, opening debt and receivable), one or more address rows and a
 * trailing add-address button row. initData reads the "type" and "data" arguments, initView builds
 * the rows and wires adapter events that add, delete or mark default addresses, and the title's
 * save button runs submitData, which validates, may ask for confirmation, then calls saveClient or
 * modifyClient. A global layout listener and an insets listener pad the list by the keyboard
 * height and scroll the focused field into view; onDestroyView removes both.
 */
package com.talderia.simple_order.come_and_go

import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.utils.utils.Validator
import com.talderia.core.data.AddressListBean
import com.talderia.core.data.CustBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.core.view.item_decoration.DividerItemDecorationData
import com.talderia.core.view.item_decoration.LinearDividerItemDecoration
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.RefreshCustomerDataEvent
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus

/**
 * Scrolls [recyclerView] so that the bottom of [editText] plus a 24dp margin stays above
 * the visible window area (e.g. above the keyboard).
 */
internal fun scrollEditTextAboveKeyboard(recyclerView: RecyclerView, editText: EditText) {
    // visibleBottom is the lower of the window's visible frame bottom, which rises when the
    // keyboard resizes the window, and the list's content bottom above its padding. A field ending
    // at 1180px, with visibleBottom 1200 and a 24dp margin of 72px, gives an overlap of 52, so the
    // list scrolls 52px; zero or a negative overlap leaves it alone.
    val displayRect = Rect()
    recyclerView.getWindowVisibleDisplayFrame(displayRect)
    val rvLocation = IntArray(2)
    recyclerView.getLocationInWindow(rvLocation)
    val contentBottomInWindow = rvLocation[1] + recyclerView.height - recyclerView.paddingBottom
    val visibleBottom = minOf(displayRect.bottom, contentBottomInWindow)
    val etLocation = IntArray(2)
    editText.getLocationInWindow(etLocation)
    val cursorBottomInWindow = etLocation[1] + editText.height
    val marginPx = UIUtils.dip2px(editText.context, 24f)
    val overlap = cursorBottomInWindow + marginPx - visibleBottom
    if (overlap > 0) {
        recyclerView.scrollBy(0, overlap)
    }
}

class SimpleCustomerAddFragment : BaseFragment() {

    /**
     * Shared with the adapter through setNewData and mutated in place. Its order of header first,
     * add-button last and addresses between is what the size - 2 and size - 1 arithmetic below
     * relies on.
     */
    internal var adapterDataList = ArrayList<AdapterData>()
    internal var adapter: Adapter? = null

    /**
     * Read from arguments: 1 titles the screen as editing; on save, 0 and 3 create a new customer
     * and every other value modifies customerData.
     */
    private var type = 0
    private var customerData: CustBean? = null

    private var contentRecyclerView: RecyclerView? = null

    /**
     * Last bottom padding applied to the list, so updateRecyclerKeyboardPadding skips setPadding
     * when the value is unchanged. It is reset in onDestroyView so a recreated view starts from
     * zero.
     */
    private var lastKeyboardPadding = 0

    // Keeps the focused field visible above the soft keyboard whenever the layout changes
    private val keyboardLayoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            // Runs on every layout pass of the view tree. It refreshes the keyboard padding, then
            // scrolls the focused view above the keyboard only when that view is an EditText.
            val recyclerView = contentRecyclerView ?: return@OnGlobalLayoutListener
            updateRecyclerKeyboardPadding(recyclerView)

            val focusView = recyclerView.findFocus()
            val editText = focusView as? EditText ?: return@OnGlobalLayoutListener
            scrollEditTextAboveKeyboard(recyclerView, editText)
        }

    override fun getLayoutId(): Int {
        return R.layout.fragment_simple_customer_add
    }

    override fun initData() {
        super.initData()
        type = arguments?.getInt("type", 0) ?: 0
        val dataJson = arguments?.getString("data").orEmpty()
        // An absent or empty "data" argument leaves customerData null, the new-customer case.
        customerData = if (dataJson.isEmpty()) null else JSONUtil.parseModel(dataJson, CustBean::class.java)
    }

    override fun initTitle() {
        super.initTitle()
        requireView().findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
    }

    override fun initView(view: View) {
        super.initView(view)
        if (type == 1) {
            requireView().findViewById<TextView>(R.id.tv_title).text = "编辑客户"
        } else {
            requireView().findViewById<TextView>(R.id.tv_title).text = "新增客户"
        }
        initAdapter()
        // ADJUST_RESIZE makes the window shrink when the keyboard opens, which the visible-frame
        // measurements here detect; STATE_HIDDEN keeps the keyboard closed on entry.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        )
        initTitleSaveAction { submitData(true) }
    }

    private fun initAdapter() {
        adapterDataList.clear()
        var untillc = customerData
        var qcqfje = ""
        var qcysje = ""
        // A positive opening balance is a receivable, a negative one is a debt
        if (untillc != null&& !untillc.initBalance.isNullOrEmpty()){
            // Splits the signed opening balance into the two header fields. "150" gives receivable
            // changeValue("150") and debt "0", "-80" gives debt changeValue("80") and receivable
            // "0", and zero or a non-numeric value gives "0" for both. A null or blank initBalance
            // leaves both as empty strings.
            val qichu = untillc.initBalance!!.trim()
            if (qichu.isNotEmpty()) {
                val v = qichu.toDoubleOrNull() ?: 0.0
                if (v > 0.0) {
                    qcysje =MpsUtils.changeValue(qichu)
                    qcqfje = "0"
                }else if (v < 0.0) {
                    qcqfje =MpsUtils.changeValue(qichu.removePrefix("-").trim())
                    qcysje = "0"
                } else {
                    qcqfje = "0"
                    qcysje = "0"
                }
            }
        }

        // The same values fill both the current and the initial fields, so submitData can tell
        // whether the user edited the opening amounts.
        val headerData = HeaderAdapterData(
            customerData?.name,
            customerData?.phone,
            debtAmount = qcqfje,
            balanceAmount = qcysje,
            initialAmountEditDisabled = customerData?.initialAmountEditDisabled,
            initialDebtAmount = qcqfje,
            initialBalanceAmount = qcysje
        )
        // Editing keeps the stored enabled flag; other types start enabled as "1".
        headerData.isEnabled = if (type == 1) customerData?.isEnable else "1"
        adapterDataList.add(headerData)

        val addressList = customerData?.simpleAddressAOS
        // The form always has at least one address row, an empty non-default one when the customer
        // has none.
        if (addressList.isNullOrEmpty()) {
            adapterDataList.add(AddressAdapterData(address = "", isDefault = false))
        } else {
            adapterDataList.addAll(addressList.map { AddressAdapterData(id = it.id, address = it.address, isDefault = it.isDefault) })
        }
        adapterDataList.add(AddAddressButtonAdapterData())

        adapter = Adapter()
        // first cannot fail here because the block above always adds an address row; the id is
        // recomputed after each insertion below.
        adapter!!.firstAddressUniqueId = (
            (adapterDataList.first { it is AddressAdapterData } as AddressAdapterData).uniqueId
        )
        adapter!!.setOnItemEventListener { item, position, eventType ->
            when (eventType) {
                1 -> {
                    // Event 1 adds an address, with the count excluding the header and button
                    // rows. Header, three addresses and the button make size 5, so the count is 3
                    // and the new row goes in at index 4, just before the button.
                    val addressCount = adapterDataList.size - 2
                    if (addressCount >= 99) {
                        ToastUtils.showToast("最多添加99条地址")
                        return@setOnItemEventListener
                    }
                    val newAddress = AddressAdapterData()
                    newAddress.address = ""
                    newAddress.isDefault = false
                    val insertPosition = adapterDataList.size - 1
                    adapterDataList.add(insertPosition, newAddress)
                    adapter?.firstAddressUniqueId = (
                        (adapterDataList.first { it is AddressAdapterData } as AddressAdapterData).uniqueId
                    )
                    // The new row's id is handed to the adapter before the insert is notified;
                    // focusAddressAt then scrolls to it and focuses its field.
                    adapter?.pendingFocusAddressUniqueId = newAddress.uniqueId
                    adapter!!.notifyItemInserted(insertPosition)
                    focusAddressAt(insertPosition)
                }

                2 -> {
                    // Event 2 deletes after confirmation and is refused when only one address row
                    // remains; AddressDeleteConfirmListener performs the removal.
                    val addressCount = adapterDataList.size - 2
                    if (addressCount <= 1) {
                        ToastUtils.showToast("至少保留一条地址")
                        return@setOnItemEventListener
                    }
                    PSMsgDialog(requireActivity()).setMsg("是否要删除？").setLeft("取消").setRight("确定").setBtnOkListener_2(
                        AddressDeleteConfirmListener(item, this, position, adapter!!)
                    ).show()
                }

                3 -> {
                    // Event 3 makes the tapped address the only default. Every flag is cleared
                    // first, and the full refresh redraws the old default row as well as the new
                    // one.
                    adapterDataList.forEach {
                        if (it is AddressAdapterData) {
                            it.isDefault = false
                        }
                    }
                    if (item is AddressAdapterData) {
                        item.isDefault = true
                    }
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
        adapter!!.setType(type)
        adapter!!.setNewData(adapterDataList)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_content)
        val layoutManager = LinearLayoutManager(requireActivity())
        val decorationData = DividerItemDecorationData()
        val commonParam = DividerItemDecorationData.Param()
        commonParam.dividerThickness = UIUtils.dip2px(requireActivity(), 1.0f)
        commonParam.dividerColor = Color.parseColor("#F7F7F7")
        decorationData.commonParam = commonParam
        RecyclerViewUtil.initRecyclerView(recyclerView, adapter!!, layoutManager, LinearDividerItemDecoration(decorationData))

        contentRecyclerView = requireView().findViewById<RecyclerView>(R.id.rv_content)
        // Keeps items from drawing into the keyboard padding added at the bottom.
        requireView().findViewById<RecyclerView>(R.id.rv_content).clipToPadding = true
        // Passes the IME inset bottom to updateRecyclerKeyboardPadding. Insets are returned
        // unconsumed, and requestApplyInsets below forces a first dispatch.
        ViewCompat.setOnApplyWindowInsetsListener(requireView().findViewById<RecyclerView>(R.id.rv_content)) { view, insets ->
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            if (view is RecyclerView) {
                updateRecyclerKeyboardPadding(view, imeBottom)
            }
            insets
        }
        requireView().findViewById<RecyclerView>(R.id.rv_content).viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)
        ViewCompat.requestApplyInsets(requireView().findViewById<RecyclerView>(R.id.rv_content))
    }

    override fun onDestroyView() {
        // Both listeners reference this fragment, which can outlive its view, so they are removed
        // and the list reference is dropped here.
        contentRecyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardLayoutListener)
        contentRecyclerView?.let {
            ViewCompat.setOnApplyWindowInsetsListener(it, null)
        }
        contentRecyclerView = null
        lastKeyboardPadding = 0
        super.onDestroyView()
    }

    private fun focusAddressAt(position: Int) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_content) ?: return
        updateRecyclerKeyboardPadding(recyclerView)
        // Places the target row a third of the way down the usable list height, but at least 80dp
        // from the top; a 1500px list with 600px of padding gives 300px.
        val targetOffset =
            ((recyclerView.height - recyclerView.paddingBottom).coerceAtLeast(0) / 3).coerceAtLeast(UIUtils.dip2px(requireContext(), 80f))
        (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, targetOffset)

        // A just-inserted or just-scrolled position has a view holder only after the next layout
        // pass. This therefore runs from a post and returns quietly when the holder or its
        // et_address field is missing.
        fun requestFocusWhenReady() {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(position) ?: return
            val editText = viewHolder.itemView.findViewById<EditText>(R.id.et_address) ?: return
            MpsUtils.requestFocus(editText)
            scrollEditTextAboveKeyboard(recyclerView, editText)
        }

        recyclerView.post {
            // Skips the work if the fragment was removed before the posted action ran.
            if (!isAdded) return@post
            requestFocusWhenReady()
        }
        // Retry once the keyboard has had time to open and resize the list
        recyclerView.postDelayed({
            if (!isAdded || contentRecyclerView == null) return@postDelayed
            // Recomputes padding and offset because the keyboard opening has shrunk the usable
            // height since the first attempt.
            updateRecyclerKeyboardPadding(recyclerView)
            val delayedTargetOffset =
                ((recyclerView.height - recyclerView.paddingBottom).coerceAtLeast(0) / 3).coerceAtLeast(UIUtils.dip2px(requireContext(), 80f))
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, delayedTargetOffset)
            requestFocusWhenReady()
        }, 300)
    }

    // Pads the bottom of the list by the keyboard height so the last items can scroll above it
    private fun updateRecyclerKeyboardPadding(recyclerView: RecyclerView, imeBottom: Int = 0) {
        val visibleRect = Rect()
        recyclerView.getWindowVisibleDisplayFrame(visibleRect)
        val location = IntArray(2)
        recyclerView.getLocationInWindow(location)
        val recyclerBottom = location[1] + recyclerView.height
        // A gap over 200px between the list bottom and the visible frame bottom counts as a
        // keyboard; smaller gaps give no padding. A list ending at 2000px with the frame at 1200px
        // gives 800, and with imeBottom 0 and 16dp as 48px the padding becomes 848px.
        val rawKeyboardHeight = recyclerBottom - visibleRect.bottom
        val extraSpacing = UIUtils.dip2px(recyclerView.context, 16f)
        val keyboardPadding = if (rawKeyboardHeight > 200) {
            maxOf(rawKeyboardHeight, imeBottom) + extraSpacing
        } else {
            0
        }
        if (lastKeyboardPadding == keyboardPadding) return
        lastKeyboardPadding = keyboardPadding
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            keyboardPadding
        )
    }

    private fun submitData(isCheck: Boolean) {
        // Each check toasts and stops on failure, in order: empty name, an empty address marked
        // default, then emoji in any kept address. Empty non-default address rows are dropped
        // silently.
        val header = adapterDataList.filterIsInstance<HeaderAdapterData>().firstOrNull()
        val name = header?.name?.trim()
        if (name.isNullOrEmpty()) {
            ToastUtils.showToast("请输入客户名称")
            return
        }

        val addressDataList = ArrayList<AddressAdapterData>()
        adapterDataList.forEach {
            if (it is AddressAdapterData) {
                val address = it.address
                if (!address.isNullOrEmpty()) {
                    addressDataList.add(it)
                } else if (it.isDefault == true) {
                    ToastUtils.showToast("默认地址不能为空")
                    return
                }
            }
        }

        addressDataList.forEach {
            if (Validator.containsEmoji(it.address)) {
                ToastUtils.showToast("禁止输入表情符号")
                return
            }
        }
        // Shown when a debt or receivable field is empty while its initial value is not. isCheck
        // is true on the first press; confirming either dialog calls submitData(false), which
        // repeats the checks but skips both dialogs and saves.
        if ((header?.debtAmount?.trim().isNullOrEmpty() && !header?.initialDebtAmount?.trim().isNullOrEmpty()) || (header?.balanceAmount?.trim().isNullOrEmpty() && !header?.initialBalanceAmount?.trim().isNullOrEmpty())) {
            if (isCheck != false) {
                PSMsgDialog(mContext).setTitle_2("温馨提示").setMsg("录入期初金额后，将生成客户期初应收，仅在对账单、核销中展示").setBtnOkListener_2(
                    object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            submitData(false)
                        }

                    }
                ).show()
                return
            }
        }
        val currentDebt = header?.debtAmount?.trim().orEmpty()
        val initialDebt = header?.initialDebtAmount?.trim().orEmpty()
        val currentBalance = header?.balanceAmount?.trim().orEmpty()
        val initialBalance = header?.initialBalanceAmount?.trim().orEmpty()
        // Compares trimmed current and initial amounts, so an initial debt of "80" edited to "100"
        // counts as a change and asks for confirmation.
        val hasChanged = currentDebt != initialDebt || currentBalance != initialBalance

        if (hasChanged && isCheck) {
            PSMsgDialog(mContext).setTitle_2("温馨提示").setMsg("检测到期初金额变更，保存后将更新原有的期初金额，请谨慎操作").setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    submitData(false)
                }

            }).show()
            return
        }
        showLoadingDialog()
        val custName = header?.name ?: ""
        val custPhone = header?.phone ?: ""
        val enabled = header?.isEnabled ?: "0"
        val initBalance = buildInitBalance(header?.initialDebtAmount, header?.initialBalanceAmount)

        // A new customer is sent as a fresh CustBean whose addresses carry no id; an edit updates
        // customerData in place and keeps each address id.
        if (type == 0 || type == 3) {
            val data = CustBean()

            data.name = custName

            data.phone = custPhone

            data.initBalance = initBalance
            data.simpleAddressAOS = addressDataList.map { AddressListBean(address = it.address, isDefault = it.isDefault) }
            data.isEnable = enabled
            data.tenantId = MUserManager.getTenantId()
            val observable = MyRetrofit.create.saveClient(data).compose(RxSchedulers.compose())
            // AutoDispose ties the request to this fragment's scope. On success the refresh event
            // carries the result and the type before the screen closes; on failure the error
            // message is toasted and the form stays open.
            rxManager.subscribe(observable.`as`(AutoDispose.autoDisposable(this.scopeProvider)).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("操作成功")
                EventBus.getDefault().post(RefreshCustomerDataEvent(it, type))
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            }))
        } else {
            customerData?.name = custName
            customerData?.phone = custPhone
            customerData?.initBalance = initBalance
            customerData?.simpleAddressAOS = addressDataList.map { AddressListBean(address = it.address, id = it.id, isDefault = it.isDefault) }
            customerData?.isEnable = enabled
            customerData?.tenantId = MUserManager.getTenantId()
            val observable = MyRetrofit.create.modifyClient(customerData!!).compose(RxSchedulers.compose())
            rxManager.subscribe(observable.`as`(AutoDispose.autoDisposable(this.scopeProvider)).subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("操作成功")
                EventBus.getDefault().post(RefreshCustomerDataEvent(customerData!!, type))
                finish()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            }))
        }
    }

    // Opening balance is stored as receivable minus debt; empty when neither is given
    private fun buildInitBalance(debtAmount: String?, balanceAmount: String?): String {
        // Both empty gives "", and a receivable alone is returned as typed, without changeValue. A
        // debt alone is negated (30 gives changeValue(-30.0)), and both give receivable minus debt
        // (100 and 30 give changeValue(70.0)).
        val debt = debtAmount?.trim().orEmpty()
        val balance = balanceAmount?.trim().orEmpty()

        if (debt.isEmpty() && balance.isEmpty()) {
            return ""
        }
        if (debt.isEmpty()) {
            return balance
        }
        if (balance.isEmpty()) {
            return MpsUtils.changeValue(-MpsUtils.toDouble(debt))
        }
        return MpsUtils.changeValue(MpsUtils.toDouble(balance) - MpsUtils.toDouble(debt))
    }

    private fun initTitleSaveAction(onSave: () -> Unit) {
        // Turns the shared title's right-hand text view into a 保存 button that calls onSave.
        requireView().findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_right).text = "保存"
        requireView().findViewById<TextView>(R.id.tv_right).setTextColor(
            UIUtils.getColor(GlobalApplication.getContext(), R.color.color_7468F2)
        )
        requireView().findViewById<TextView>(R.id.tv_right).setOnClickListener { onSave.invoke() }
    }
}
