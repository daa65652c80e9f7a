/*
 * Runs the payment step of a simple sales or purchase order. It takes a SimpleOrderBean from
 * Constants.intentData, shows the store's payment types in SimpleOrderPayAdapter, and recomputes
 * receivable, paid and outstanding amounts whenever an amount changes. The adapter reports edits
 * over EventBus, and every edit lands in the shared orderDetail, which setUnPayTextFinal and
 * orderSave read. Confirming first uploads any local pictures and videos on a worker thread. It
 * then validates payments against the supplier or customer and posts a SimpleOrderRequestBean to
 * the sales or purchase add or modify endpoint. Certain server error codes open a dialog that can
 * resubmit the order or leave the screen.
 */
package com.talderia.simple_order.order

import android.Manifest
import android.content.Intent
import android.graphics.Typeface
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.downupload.OssUploadManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.http.exception.DealException
import com.peltafen.common.permission.Permission
import com.peltafen.common.utils.KVUtils
import com.peltafen.res.TimeUtil
import com.peltafen.utils.utils.AppUtils
import com.peltafen.utils.utils.FileUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.impl.SimpleTextWatcher
import com.peltafen.view.view.ActionSheetDialog
import com.peltafen.view.view.datePicker.CustomDatePicker
import com.peltafen.view.view.recycler.GridSpacingItemDecoration
import com.talderia.core.adapter.MediaData
import com.talderia.core.adapter.OrderMediaAdapter
import com.talderia.core.base.HttpPSResponse
import com.talderia.core.constants.Constants
import com.talderia.core.constants.EnumConstants
import com.talderia.core.data.EventPayCenterCleanOther
import com.talderia.core.data.EventPayCenterTypeChange
import com.talderia.core.data.OrderChargeItem
import com.talderia.core.data.OrderChargeItemList
import com.talderia.core.data.OrderChoseEvent
import com.talderia.core.data.OrderImageLinkDTO
import com.talderia.core.data.OrderRemarkBean
import com.talderia.core.data.OrderResponse
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ProductPicBean
import com.talderia.core.data.RefreshGDCount
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.data.SimpleOrderRequestBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.PicDialog
import com.talderia.core.oss.OssUploadUtil
import com.talderia.core.utils.DeepCopyUtils
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MediaUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SimpleArith
import com.talderia.core.utils.ThreadExecutorUtil
import com.talderia.core.utils.ThreadUtil
import com.talderia.core.utils.ValueUtils
import com.talderia.core.utils.filterValidOrderProducts
import com.talderia.core.utils.isEditHasValue
import com.talderia.core.utils.numAddStr
import com.talderia.core.utils.numSubStr
import com.talderia.core.utils.productBeanToOrderProductForSubmit
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.EditSimpleOrderFinishEvent
import com.talderia.simple_order.view.SimpleOrderListPopWin
import com.uber.autodispose.AutoDispose

import io.reactivex.Flowable
import io.reactivex.functions.Consumer

import java.io.File
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.android.synthetic.main.activity_simple_order_pay_center.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 支付中心
 *
 * T is the item type of the remark popup list. Items are cast to OrderRemarkBean when clicked.
 */
class SimpleOrderPayCenterActivity<T> : BaseActivity() {

    /**
     * Identifies the camera capture in onActivityResult.
     */
    private val REQUEST_CAPTURE = 104

    /**
     * A value of 2 selects purchase wording, supplier checks and the purchase endpoints, and 1
     * selects the sales ones. orderSave only builds and sends a request for these two values.
     */
    private var personType = 1


    /**
     * Fraction of the screen height given to ll_content in setWindow.
     */
    private val heightPre = 0.85f
    var popWin: SimpleOrderListPopWin<T>? = null

    /**
     * Must match the span count of 2 in initRecycler, because updatePayListHeight uses it to count
     * rows.
     */
    private val payTypeColumnCount = 2
    private val payTypeItemHeightDp = 55f

    var customDatePicker: CustomDatePicker? = null

    var mAdapter = SimpleOrderPayAdapter()
    var imgAddAdapter: OrderMediaAdapter? = null

    /**
     * Limit for pictures and videos together. It caps the media adapter and the number gotoPhoto
     * lets the user pick.
     */
    val maxPictureNum = 9
    /**
     * Set by createCameraTempFile before the camera starts. onActivityResult reads its path back
     * as the new photo.
     */
    var tempFile: File? = null

    /**
     * Receivable plus other amount minus small change, recomputed by dealData and
     * setUnPayTextFinal.
     */
    var totalPrice = 0.00
    /**
     * totalPrice minus the paid amount. A positive value is shown as arrears and zero or less as a
     * balance; orderSave checks it for walk-in and supplier-less orders.
     */
    var unPayPrice = 0.00
    var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
    /**
     * Filled by the first successful remark fetch in showRemarkDialog and reused after that.
     */
    var remarkDataList: ArrayList<OrderRemarkBean>? = null
    var size220 = UIUtils.dip2px(GlobalApplication.getContext(), 220)

    /**
     * The order handed over by the previous screen. Field edits, adapter rows and uploads all
     * write into it, and orderSave builds the request from it.
     */
    private var orderDetail: SimpleOrderBean? = null
    /**
     * Sent with the save request and cleared after a successful save.
     */
    private var scanRecordId: String? = null
    /**
     * Sent as isOutbound, 1 or 0, on the sales path only.
     */
    private var isNeedWarehouseOut = false

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_order_pay_center
    }

    override fun initData() {
        super.initData()
        personType = intent.getIntExtra("personType", 1)
        scanRecordId = intent.getStringExtra("scanRecordId")
    }

    override fun initView() {
        super.initView()
        // Constants.intentData is a one-shot handoff. The caller must set it right before starting
        // this screen. It is read and cleared here so a later start cannot reuse it, and when it
        // is absent the screen closes.
        if (Constants.intentData == null) {
            finish()
            return
        }

        setWindow()

        orderDetail = Constants.intentData as SimpleOrderBean
        Constants.intentData = null

        setOtherPriceRemark(orderDetail?.otherAmountRemark)
        // The text is set before initClickListener attaches its watcher, so this initial fill does
        // not trigger a recalculation; setUnPayText is called explicitly further down.
        et_other_price?.setText(
            if (!isEditHasValue(orderDetail?.otherAmount)) "" else
                MpsUtils.changeValue(orderDetail?.otherAmount)
        )


        if (personType == 2) {
            tv_title.text = "付款"
            btn_ok.text = "确认付款"
        } else {
            tv_title.text = "收款"
            btn_ok.text = "确认收款"
        }


        // initRecycler starts the pay-type request. dealData then adjusts the charge list and
        // totals synchronously, before the first setUnPayText.
        initRecycler()

        initPicAdapter()

        dealData()

        initClickListener()

        setUnPayText()

        initSearchListener()

        et_remarks.setText(orderDetail?.remark ?: "")

        refreshGenerationRemarkUI()


        if (!orderDetail?.gmtCreate.isNullOrEmpty()) {
            mt_time.text = formatBusinessTimeForDisplay(orderDetail?.gmtCreate)
            mt_time.hideArrow()
        }


        // A missing or empty quantity counts as zero
        val hasPositiveGoods = orderDetail?.orderDetailList?.firstOrNull {
            // num must be numeric text, otherwise BigDecimal throws NumberFormatException. Because
            // the test is >= 0, a zero quantity counts as positive.
            val num = it.num?.ifEmpty { "0" } ?: "0"
            BigDecimal(num).compareTo(BigDecimal.ZERO) >= 0
        } != null
        val hasNegativeGoods = orderDetail?.orderDetailList?.firstOrNull {
            val num = it.num?.ifEmpty { "0" } ?: "0"
            BigDecimal(num).compareTo(BigDecimal.ZERO) < 0
        } != null
        // Examples: quantities 2 and -1 turn the switch off; only -1 turns it on and locks it
        // through the click listener below; only 2 or 0 keeps the default of false.
        if (hasPositiveGoods && hasNegativeGoods) {
            isNeedWarehouseOut = false
            iv_need_warehouse_out.setImageResource(R.mipmap.icon_switch_unchecked)
        } else if (hasNegativeGoods) {
            isNeedWarehouseOut = true
            iv_need_warehouse_out.setImageResource(R.mipmap.icon_switch_checked)
        }

        // The row is shown only for sales with the distribution-mode config. Hiding it does not
        // reset isNeedWarehouseOut, so a sales order with only negative quantities still sends
        // isOutbound 1.
        if (personType == 1 && MpsUtils.hasConfigCheck("simple_distribution_mode")) {
            ll_need_warehouse_out.visibility = View.VISIBLE
            v_need_warehouse_out.visibility = View.VISIBLE
        }else{
            ll_need_warehouse_out.visibility = View.GONE
            v_need_warehouse_out.visibility = View.GONE
        }

        iv_need_warehouse_out.setOnClickListener {
            // The switch stays fixed when the order only contains negative quantities
            if(!hasPositiveGoods && hasNegativeGoods){
                return@setOnClickListener
            }
            isNeedWarehouseOut = !isNeedWarehouseOut
            iv_need_warehouse_out.setImageResource(if (isNeedWarehouseOut) R.mipmap.icon_switch_checked else R.mipmap.icon_switch_unchecked)
        }
    }

    private fun initRecycler() {
        rv_list.layoutManager = GridLayoutManager(mContext, 2)
        rv_list.adapter = mAdapter

        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.tv_payN -> {
                    val item = mAdapter.getItem(position) ?: return@setOnItemChildClickListener

                    val editPay = adapter.getViewByPosition(
                        rv_list,
                        position,
                        R.id.et_pay
                    ) as EditText
                    // The field is made focusable and auto-filled before focus is requested. The
                    // cursor then goes to the end of whatever amount was filled in.
                    editPay.isFocusableInTouchMode = true
                    mAdapter.handlePayTypeSelect(item, editPay)

                    editPay.requestFocus()
                    editPay.setSelection(editPay.text.length)
                }
            }
        }

        getStorePayType()
    }

    private fun initPicAdapter() {
        val gridLayoutManager = GridLayoutManager(mContext, 5)
        rcl_pics.layoutManager = gridLayoutManager
        imgAddAdapter = OrderMediaAdapter(type = 1).apply {
            maxSize = maxPictureNum
        }
        rcl_pics.adapter = imgAddAdapter
        rcl_pics.addItemDecoration(
            GridSpacingItemDecoration(
                5,
                UIUtils.dip2px(GlobalApplication.getContext(), 2),
                false
            )
        )
        imgAddAdapter?.setOnItemClickListener { adapter, view, position ->
            val size = imgAddAdapter?.data?.size
            // A position equal to the media count is the trailing add tile, so the picker opens
            // with the current count as the number of slots already used.
            if (size != null && position == size) {
                showPicSelectorDialog(size)
            } else {

                val item = imgAddAdapter!!.data[position]
                if (item.isVideo) {
                    JumpUtil.jumpVideoPlayActivity(item.path)
                } else {
                    // The preview gets every media item, not just the tapped one. Videos carry
                    // their cover image as videoCoverUrl.
                    val productPicBean = imgAddAdapter?.data?.map {
                        ProductPicBean(picUrl = it.path).apply {
                            if (it.isVideo) {
                                videoCoverUrl = it.videoThumbPath
                            }
                        }
                    } as ArrayList<ProductPicBean>

                    PicDialog(
                        mContext, picUrls = productPicBean,
                        position = position + 1,
                    ).show()
                }
            }
        }

        imgAddAdapter?.setOnItemChildClickListener { adapter, view, position ->
            val id = view.id
            when (id) {
                R.id.im_delet -> {
                    adapter.remove(position)
                    // The "n/9" caption is refreshed after each removal.
                    setPicCountText()
                }
            }
        }

        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                // View type 1 is the add button, which cannot be dragged
                val dragFlags =
                    if (viewHolder.itemViewType == 1) ItemTouchHelper.ACTION_STATE_IDLE
                    else ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                return ItemTouchHelper.Callback.makeMovementFlags(
                    dragFlags,
                    0
                )
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPosition = viewHolder.adapterPosition
                val toPosition = target.adapterPosition

                // Targets at the media count or beyond are the add tile; moves onto it are
                // ignored, yet true is still returned. Example: dragging from 1 to 3 swaps (1,2)
                // and then (2,3), so the item ends at 3 and the two in between shift up.
                if (toPosition < imgAddAdapter?.data!!.size) {
                    if (fromPosition < toPosition) {
                        for (i in fromPosition until toPosition) {
                            Collections.swap(imgAddAdapter?.data!!, i, i + 1)
                        }
                    } else {
                        for (i in fromPosition downTo toPosition + 1) {
                            Collections.swap(imgAddAdapter?.data!!, i, i - 1)
                        }
                    }
                    imgAddAdapter?.notifyItemMoved(fromPosition, toPosition)
                }
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        })
        itemTouchHelper.attachToRecyclerView(rcl_pics)



        imgAddAdapter?.let {

            val arrayList = arrayListOf<MediaData>()
            // Existing order media are loaded as remote entries. showType 2 marks a video, and
            // isLocalPath false makes uploadMedia reuse their URLs instead of uploading again.
            orderDetail?.orderImageLinkDTOList?.let {
                if (it.isNotEmpty()) {
                    for (item in it) {
                        arrayList.add(
                            MediaData(
                                isVideo = item.showType != null && item.showType == 2,
                                isLocalPath = false,
                                path = item.url ?: "",
                                videoThumbPath = item.videoCoverUrl
                            )
                        )
                    }
                }
            }
            it.setNewData(arrayList)
        }

        setPicCountText()
    }


    private fun showPicSelectorDialog(lastPosition: Int) {
        ActionSheetDialog(this).builder()
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .addSheetItem(
                "拍照",
                ActionSheetDialog.SheetItemColor.Red
            ) { takePic() }
            .addSheetItem(
                "从手机相册选择",
                ActionSheetDialog.SheetItemColor.Red
            ) {
                gotoPhoto(lastPosition)
            }.show()
    }

    @Permission(
        permissions = [
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ],
        rejects = [
            "app需请求相机权限提供拍照服务",
            "app需请求读写权限提供选择图片服务",
            "app需请求读写权限提供选择图片服务",
        ]
    )
    fun takePic() {
        // The temp file must exist before gotoCarema, which dereferences it with !!.
        createCameraTempFile()
        gotoCarema(tempFile)
    }


    private fun createCameraTempFile() {
        // Each capture gets a new file named by the current millisecond, under an image folder in
        // external storage.
        val tempFileName = System.currentTimeMillis().toString() + ".jpg"
        tempFile = File(
            FileUtils.checkDirPath(
                Environment.getExternalStorageDirectory().path + "/image/"
            ), tempFileName
        )
    }


    fun gotoCarema(file: File?) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // EXTRA_OUTPUT makes the camera write the image to this file's URI. The result intent's
        // data is not used; onActivityResult takes the path from tempFile instead.
        captureIntent.putExtra(
            MediaStore.EXTRA_OUTPUT, MpsUtils.getImageUri(
                mContext!!, file!!.path
            )
        )
        startActivityForResult(
            captureIntent,
            REQUEST_CAPTURE
        )
    }

    @Permission(
        permissions = [
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        ],
        rejects = [
            "app需请求相机权限提供拍照服务",
            "app需请求读写权限提供选择图片服务",
            "app需请求读写权限提供选择图片服务",
        ]
    )
    fun gotoPhoto(lastPosition: Int) {
        // MediaUtil is created on first use and reused by later picks.
        if (mMediaUtil == null) {
            mMediaUtil = MediaUtil.init(this)
        }
        mMediaUtil!!.chooseMediaFromPhoto(
            MediaUtil.MediaParam().apply {
                this.mediaType = 1
                this.multiple = true
                // Only the remaining slots can be picked: with 4 items already present, at most 5
                // more are allowed.
                this.maxSelectQuantity = maxPictureNum - lastPosition
                this.maxVideoDuration = 30
            }, GotoPhotoResult(this), GotoPhotoError
        )
    }

    private var mMediaUtil: MediaUtil? = null


    fun setPicCountText() {
        // The count covers videos as well as pictures.
        tv_pic.text =
            "图片 (" + (imgAddAdapter?.data?.size ?: 0) + "/" + maxPictureNum + ")"
    }


    private fun getStorePayType() {
        showLoadingDialog()
        // On success the loading dialog is hidden, saved amounts are merged in when editing, and
        // the list goes to dealPayTypeData. On error only a toast is shown and the list stays
        // empty.
        val flowable: Flowable<ArrayList<OrderChargeItem>> = MyRetrofit.create.getStorePayType()
            .compose(
                RxSchedulers.compose()
            )
        rxManager.subscribe(
            flowable
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(Consumer { it ->
                    hideLoadingDialog()
                    // Only orders coming from edit are merged. For a null or false comeFromEdit
                    // the store's types are used as they arrive.
                    if (orderDetail?.comeFromEdit == true) {
                        // Keep the amounts of the edited order; pay types no longer offered by the store go first
                        val tempList = arrayListOf<OrderChargeItem>()
                        if (!orderDetail?.orderChargeDetailList.isNullOrEmpty()) {
                            orderDetail?.orderChargeDetailList?.forEach { itemEdit ->
                                var isNormal = false
                                // Saved amounts are copied onto store types by settleWayId.
                                // Example: saved cash 50 and an old type X at 20, with the store
                                // offering cash and card, gives [X 20, cash 50, card].
                                for (item in it) {
                                    if (item.settleWayId == itemEdit.settleWayId) {
                                        item.amount = itemEdit.amount
                                        isNormal = true
                                        break
                                    }
                                }
                                if (!isNormal) {
                                    tempList.add(itemEdit)
                                }
                            }
                        }

                        if (tempList.isNotEmpty()) {
                            it.addAll(0, tempList)
                        }
                    }
                    dealPayTypeData(it)
                },
                    Consumer<Throwable> { throwable: Throwable? ->
                        hideLoadingDialog()
                        ToastUtils.showToast(throwable?.message)
                    })
        )
    }


    private fun dealPayTypeData(it: List<OrderChargeItem>) {
        // The list is deep-copied through an OrderChargeItemList wrapper, so later edits do not
        // touch the response objects. If the copy or its list is null, nothing is shown.
        val copy = DeepCopyUtils.copy(OrderChargeItemList(ArrayList(it)))
        if (copy != null) {
            val list = copy.list
            if (list != null) {
                // The copy is stored on orderDetail and handed to the adapter. The adapter's
                // watchers write amounts into these items, which setUnPayTextFinal and orderSave
                // then read.
                orderDetail?.orderChargeDetailList = list
                mAdapter.setNewData(orderDetail?.orderChargeDetailList)
                updatePayListHeight(list.size)
            }
        }
    }

    private fun updatePayListHeight(itemCount: Int) {
        // This is a ceiling division. Five types give (5 + 1) / 2 = 3 rows, so a height of 165 dp;
        // zero types fall back to WRAP_CONTENT.
        val rowCount = if (itemCount <= 0) 0 else (itemCount + payTypeColumnCount - 1) / payTypeColumnCount
        rv_list.layoutParams = rv_list.layoutParams.apply {
            height = if (rowCount == 0) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                UIUtils.dip2px(mContext, payTypeItemHeightDp * rowCount)
            }
        }
    }

    private fun refreshGenerationRemarkUI() {
        val remark = orderDetail?.generationRemark
        // OrderProductMergeUtil decides both whether the bar is shown and what its label says.
        if (OrderProductMergeUtil.shouldShowOrderGenerationRemarkUI(remark)) {
            fl_generation_remark.visibility = View.VISIBLE
            tv_generation_remark.text =
                OrderProductMergeUtil.formatGenerationRemarkLabel(remark)
        } else {
            fl_generation_remark.visibility = View.GONE
        }
    }

    private fun deleteOrderGenerationRemark() {
        PSMsgDialog(this)
            .setMsg("确认是否删除")
            .setLeft("取消")
            .setRight("确认")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    // The remark is blanked rather than removed, so the save request sends an
                    // empty generationRemark.
                    orderDetail?.generationRemark = ""
                    refreshGenerationRemarkUI()
                }
            })
            .show()
    }

    private fun dealData(isClean: Boolean = false) {
        // Only a comeFromEdit of exactly false counts as a new order: the paid amount resets and
        // no earlier charges are kept. A null value takes the edit branch.
        if (orderDetail?.comeFromEdit == false) {
            orderDetail?.paidAmount = "0"

            orderDetail?.orderChargeDetailList?.clear()
        } else {
            // Example: receivable 100, other 10 and small change 0.5 give 109.5. If
            // beforeEditOrderPrice was 100, every saved amount is set to null below.
            totalPrice = MpsUtils.toDouble(
                numSubStr(
                    numAddStr(
                        orderDetail?.receivableAmount,
                        orderDetail?.otherAmount
                    ), orderDetail?.smallChangeAmount
                )
            )

            // Entered amounts no longer fit once the order total changed
            if (MpsUtils.toDouble(orderDetail?.beforeEditOrderPrice) != totalPrice || isClean) {
                orderDetail?.orderChargeDetailList?.forEach {
                    it.amount = null
                }
            }
        }

    }


    private fun setWindow() {
        // The window spans the full screen height and width with bottom gravity, and the content
        // sheet is then sized inside it.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val mScreenHeight = UIUtils.getScreenHeight(this)
        val lp = window.attributes
        lp.height = mScreenHeight
        lp.width = UIUtils.getScreenWidth(GlobalApplication.getContext())
        lp.gravity = Gravity.BOTTOM
        window.attributes = lp

        // Example: a 2000 px screen gives a 1700 px content sheet anchored at the bottom.
        val peekHeight = (mScreenHeight * heightPre).toInt()
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, peekHeight)
        params.gravity = Gravity.BOTTOM
        ll_content.layoutParams = params
        // The empty listener makes the sheet consume its own taps. Only taps outside it reach the
        // parent, which hides the keyboard.
        ll_content.setOnClickListener {
        }

        val parentLayout = this.findViewById<ViewGroup>(android.R.id.content)
        parentLayout.setOnClickListener {
            this.hindSoftInputWindow()
        }
    }

    private fun initClickListener() {
        btn_ok.setOnClickListener {
            // Confirming starts with the media upload; orderSave runs only after all uploads
            // succeed.
            uploadMedia()
        }
        iv_finish.setOnClickListener {
            finish()
        }
        et_other_price.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                AppUtils.checkInputValue(
                    s,
                    7, 4
                )
                val result = s.toString().trim()
                // When checkPriceResetZero accepts the text, the stored other amount becomes "0";
                // otherwise the trimmed text is stored. Totals are recomputed in both cases.
                if (MpsUtils.checkPriceResetZero(s.toString())) {
                    orderDetail?.otherAmount = "0"
                } else {
                    orderDetail?.otherAmount = result
                }
                setUnPayText()
            }
        })
        // The remark list follows the focus of the description field: it opens on focus and is
        // dismissed on blur.
        et_other_price_desc.setOnFocusChangeListener { view, isShow ->
            if (isShow) {
                showRemarkDialog()
            } else {
                popWin?.dismiss()
            }
        }
        mt_time.setOnClickListener {
            // Changing the time needs the create-time permission for the current type, and it is
            // only offered on new orders.
            if (personType == 1 && !MpsUtils.hasPermissionCheck("appOrder_200017")) {
                return@setOnClickListener
            }
            if (personType == 2 && !MpsUtils.hasPermissionCheck("appPurchase_600011")) {
                return@setOnClickListener
            }
            if (orderDetail?.comeFromEdit == false) {
                initDatePicker()
            }
        }
        ll_generation_remark_delete.setOnClickListener {
            deleteOrderGenerationRemark()
        }


    }


    private fun initDatePicker() {
        val cal = Calendar.getInstance()
        // The picker allows times from ten years back to three years ahead.
        cal.add(Calendar.YEAR, -10)
        val beginTimestamp = cal.time

        val endCal = Calendar.getInstance()
        endCal.add(Calendar.YEAR, 3)
        val endTimestamp = endCal.time
        customDatePicker = CustomDatePicker(
            mActivity,
            { time: String ->
                orderDetail?.gmtCreate = time + ":" + TimeUtil.getNowSecond()
                mt_time.text = time
            },
            simpleDateFormat.format(beginTimestamp),
            simpleDateFormat.format(endTimestamp)
        )
        customDatePicker?.setCanShowPreciseTime(true)
        customDatePicker?.show(getBusinessTimePickerValue())
    }

    private fun getBusinessTimePickerValue(): String {
        val formatted = formatBusinessTimeForDisplay(orderDetail?.gmtCreate)
        // With no time stored yet, the picker opens at the current minute.
        return if (formatted.isEmpty()) TimeUtil.getNowTimeYMDHM() else formatted
    }

    private fun formatBusinessTimeForDisplay(gmtCreate: String?): String {
        if (gmtCreate.isNullOrEmpty()) {
            return ""
        }
        // The stored full time is converted to minute precision. A result of 16 or more characters
        // is cut to its first 16, which is exactly the "yyyy-MM-dd HH:mm" length; if conversion
        // yields nothing, the raw value is used.
        val minuteText = TimeUtil.strToStr(
            gmtCreate,
            TimeUtil.simpleDateFormatAll,
            TimeUtil.simpleDateFormatYMDHM
        )
        return when {
            minuteText.length >= 16 -> minuteText.substring(0, 16)
            gmtCreate.length >= 16 -> gmtCreate.substring(0, 16)
            minuteText.isNotEmpty() -> minuteText
            else -> gmtCreate
        }
    }

    private fun initSearchListener() {
        // The popup is built once. Its listener casts every item to OrderRemarkBean, so the list
        // must hold only that type.
        popWin = SimpleOrderListPopWin(mContext, 1, personType, null)
        popWin?.setBtnTopListener(object : SimpleOrderListPopWin.OnItemClickListener<T> {
            override fun onItemClick(item: T) {
                setOtherPriceRemark((item as OrderRemarkBean).name)
            }

            override fun onItemLongClick(item: T) {
                // A remark without an id cannot be deleted and is skipped.
                deleteRemark((item as OrderRemarkBean).id ?: return)
            }
        })
    }

    fun setOtherPriceRemark(content: String?) {
        et_other_price_desc.setText(content)
        et_other_price_desc.setSelection(et_other_price_desc.text.length)
    }

    fun showPopWin() {
        // Posting waits for the field's layout so its height is known. The negative offset places
        // the popup above the field: a 100 px field and a 220 px list give -320.
        et_other_price_desc?.post {
            popWin?.setListData(remarkDataList as MutableList<T>, true)
            val pHeight = et_other_price_desc?.height ?: 100
            val wHeight = popWin?.getListViewHeight() ?: size220
            // Show the list above the input field
            popWin?.showAsDropDown(
                et_other_price_desc,
                0,
                -(pHeight + wHeight)
            )
        }
    }

    private fun showRemarkDialog() {
        // The server is queried only while the cache is empty. Failures are ignored, and the popup
        // opens only when a non-empty list arrives.
        if (remarkDataList.isNullOrEmpty()) {
            val map = HashMap<String, Any>()
            map["type"] = if (personType == 2) 6 else 3
            val flowable: Flowable<ArrayList<OrderRemarkBean>> = MyRetrofit.create.getRemark(map)
                .compose(
                    RxSchedulers.compose()
                )
            rxManager.subscribe(
                flowable
                    .`as`(AutoDispose.autoDisposable(scopeProvider))
                    .subscribe(Consumer { orders ->
                        remarkDataList = orders
                        if (!remarkDataList.isNullOrEmpty()) {
                            showPopWin()
                        }
                    },
                        Consumer {
                        })
            )
        } else {
            showPopWin()
        }
    }

    private fun deleteRemark(id: String) {
        val flowable: Flowable<HttpPSResponse<Boolean>> =
            MyRetrofit.create.deleteRemark(id).compose(
                RxSchedulers.compose()
            )
        rxManager.subscribe(
            flowable
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(Consumer<HttpPSResponse<Boolean>> {
                    ToastUtils.showToast("删除成功")
                    // The popup is refreshed only after a successful delete.
                    popWin?.refreshAdapterAfterDel()
                },
                    Consumer<Throwable> { th -> ToastUtils.showToast(th.message) })
        )
    }


    private fun uploadMedia() {
        showLoadingDialog()
        // The upload calls return URLs directly, so they run off the main thread here. The loading
        // dialog shown above stays up until a failure toast or the end of orderSave.
        ThreadExecutorUtil.startThread {
            var isPicUploadSuccess = true
            var isVideoUploadSuccess = true

            // The link list is rebuilt on every attempt, so retries do not duplicate entries.
            orderDetail?.orderImageLinkDTOList = arrayListOf()
            imgAddAdapter?.data?.forEach {
                // The first argument is 2 for purchase and 1 otherwise. The second is 1 for a
                // picture and 2 for a video, matching the showType test used when loading media.
                val orderImageLinkDTO = OrderImageLinkDTO(
                    if (personType == 2) 2 else 1,
                    if (!it.isVideo) 1 else 2,
                    orderDetail?.id
                )

                if (it.isLocalPath) {
                    if (it.isVideo) {
                        val videoUrl = OssUploadManager.uploadVideo(it.path)
                        val videoCoverUrl =
                            OssUploadUtil.uploadPicture(
                                it.videoThumbPath
                            )
                        // An empty URL from either upload marks the video as failed. The loop
                        // still goes on through the remaining items.
                        if (videoUrl.isEmpty() || videoCoverUrl.isEmpty()) {
                            isVideoUploadSuccess = false
                        }
                        orderImageLinkDTO.url = videoUrl
                        orderImageLinkDTO.videoCoverUrl = videoCoverUrl
                    } else {
                        val picUrl =  OssUploadUtil.uploadPicture(it.path)
                        if (picUrl.isEmpty()) {
                            isPicUploadSuccess = false
                        }
                        orderImageLinkDTO.url = picUrl
                    }
                } else {
                    if (it.isVideo) {
                        orderImageLinkDTO.url = it.path
                        orderImageLinkDTO.videoCoverUrl = it.videoThumbPath
                    } else {
                        orderImageLinkDTO.url = it.path
                    }
                }

                orderDetail?.orderImageLinkDTOList?.add(orderImageLinkDTO)
            }
            // A picture failure is reported ahead of a video failure, and either one stops the
            // save.
            if (!isPicUploadSuccess) {
                ThreadUtil.runOnUiThread {
                    ToastUtils.showToast("图片上传失败")
                    hideLoadingDialog()
                }
            } else if (!isVideoUploadSuccess) {
                ThreadUtil.runOnUiThread {
                    ToastUtils.showToast("视频上传失败")
                    hideLoadingDialog()
                }
            } else {
                ThreadUtil.runOnUiThread {
                    // orderSave touches views and dialogs, so it runs back on the UI thread.
                    orderSave()
                }
            }
        }
    }


    fun orderSave() {
        // Any amount that is present and not zero counts as a payment entered.
        var isHasInputPayType = false
        if (orderDetail != null && orderDetail?.orderChargeDetailList != null) {
            for (item in orderDetail!!.orderChargeDetailList!!) {
                if(!item.amount.isNullOrEmpty() && MpsUtils.toDouble(item.amount)!=0.0){
                    isHasInputPayType = true
                    break
                }
            }
        }



        // The counterpart is the supplier for purchases and the customer for sales.
        val supplierId = if(personType == 2) orderDetail?.supplierId else  orderDetail?.customerId

        // A purchase without a supplier is refused if it pays anything while some rows carry a
        // supplier. It is also refused if it leaves a nonzero outstanding amount while no row
        // does. A sales order without a customer must also end with zero outstanding.
        if(personType == 2 && supplierId.isNullOrEmpty() &&  getSupplierRelationCount(orderDetail?.orderDetailList).second>0){
            if(isHasInputPayType){
                // Each early return hides the loading dialog that uploadMedia showed.
                hideLoadingDialog()
                if(MpsUtils.configSensitiveIsEnable("sensitive_supplier")){
                    ToastUtils.showToast("请选择供应商进行付款结算")
                }else{
                    ToastUtils.showToast("存在无供应商商品，需要选择供应商再结算，无权限请联系管理员开通")
                }

                return
            }
        }else  if(personType == 2 && supplierId.isNullOrEmpty() &&  getSupplierRelationCount(orderDetail?.orderDetailList).second<=0){
            if(unPayPrice!=0.0){
                hideLoadingDialog()
                ToastUtils.showToast("无供应商采购，不允许产生结余或欠款")
                return
            }
        }else if(personType == 1 && supplierId.isNullOrEmpty() &&  unPayPrice!=0.0){
            hideLoadingDialog()
            ToastUtils.showToast("散客开单，不允许产生结余或欠款")
            return
        }

        // The key is filled only when empty, so a resubmit from handleOrderSaveException reuses
        // the same key.
        if (orderDetail?.uniqueKey.isNullOrEmpty()) {
            orderDetail?.uniqueKey = UUID.randomUUID().toString()
        }

        // Amounts that fail isPriceNotEmpty become "", and the filters below then drop those rows
        // from the request.
        orderDetail?.orderChargeDetailList?.forEach {
            if (!MpsUtils.isPriceNotEmpty(it.amount)) {
                it.amount = ""
            }
        }

        orderDetail?.remark = et_remarks?.text.toString().trim()

        orderDetail?.otherAmountRemark = et_other_price_desc?.text.toString().trim()


        val simpleOrderRequestBean = SimpleOrderRequestBean(
            address = orderDetail?.address,
            remark = orderDetail?.remark,
            generationRemark = orderDetail?.generationRemark,
            storeId = orderDetail?.storeId,
            employeeId = orderDetail?.employeeId,
            employeeName = orderDetail?.employeeName,
            hangupOrderId = orderDetail?.hangupOrderId,
            smallChangeAmount = orderDetail?.smallChangeAmount,
            receivableAmount = orderDetail?.receivableAmount,
            otherAmount = orderDetail?.otherAmount,
            otherAmountRemark = orderDetail?.otherAmountRemark,
            gmtCreate = orderDetail?.gmtCreate,
            uniqueKey = orderDetail?.uniqueKey,
            scanRecordId = scanRecordId,
            orderImageLinkDTOList = orderDetail?.orderImageLinkDTOList,
            id = orderDetail?.id
        )


        val filterProducts = orderDetail?.orderDetailList.filterValidOrderProducts()

        when (personType) {
            1 -> {
                simpleOrderRequestBean.apply {
                    orderStatus = orderDetail?.orderStatus
                    customerId = orderDetail?.customerId
                    customerName = orderDetail?.customerName
                    customerPhone = orderDetail?.customerPhone

                    // Sales submit without cost prices, and purchases use them. Row ids are
                    // included only when editing an existing order.
                    orderDetailList = filterProducts.productBeanToOrderProductForSubmit(
                        orderDetail?.generationRemark,
                        isUseCostPrice = false,
                        isNeedId = orderDetail?.comeFromEdit ?: false
                    )
                    orderChargeDetailList =
                        orderDetail?.orderChargeDetailList?.filterTo(ArrayList()) {
                            !it.amount.isNullOrEmpty()
                        }
                    isOutbound =  (if (isNeedWarehouseOut) 1 else 0)
                }
            }

            2 -> {
                simpleOrderRequestBean.apply {
                    purchaseStatus = orderDetail?.purchaseStatus

                    this.supplierId = orderDetail?.supplierId
                    supplier = orderDetail?.supplier
                    addPurchaseGoodsList = filterProducts.productBeanToOrderProductForSubmit(
                        orderDetail?.generationRemark,
                        isUseCostPrice = true,
                        isNeedId = orderDetail?.comeFromEdit ?: false
                    )
                    purchaseChargeDetailAoList =
                        orderDetail?.orderChargeDetailList?.filterTo(ArrayList()) {
                            !it.amount.isNullOrEmpty()
                        }
                }
            }
        }



        when (personType) {
            1 -> {
                // An order with an id goes to the modify path and carries its version; otherwise
                // it is added.
                var orderUrl = "/simple/order/add"
                if (!orderDetail?.id.isNullOrEmpty()) {
                    orderUrl = "/simple/order/modify"
                    if (!orderDetail?.id.isNullOrEmpty()) {
                        simpleOrderRequestBean.version = orderDetail?.version
                    }
                }

                showLoadingDialog()
                val flowable: Flowable<HttpPSResponse<OrderResponse>> =
                    MyRetrofit.create.orderSaveForSales(orderUrl, simpleOrderRequestBean, simpleOrderRequestBean.uniqueKey).compose(
                        RxSchedulers.compose()
                    )
                // On success the employee id and name are stored under the current user's key, the
                // list screens are notified, this screen closes and the new order's detail opens.
                rxManager.subscribe(
                    flowable
                        .`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(Consumer<HttpPSResponse<OrderResponse>> { simpleOrder ->
                            KVUtils.get()
                                .putString(
                                    MUserManager.getOnlyKey() + Constants.SALES_USER_ID_KEY,
                                    orderDetail?.employeeId
                                )
                            KVUtils.get()
                                .putString(
                                    MUserManager.getOnlyKey() + Constants.SALES_USER_NAME_KEY,
                                    orderDetail?.employeeName
                                )


                            hideLoadingDialog()
                            EventBus.getDefault().post(OrderChoseEvent(1, personType = personType))
                            if (!orderDetail?.id.isNullOrEmpty()) {
                                EventBus.getDefault().post(EditSimpleOrderFinishEvent())
                                ToastUtils.showToast("编辑成功")
                            } else {
                                ToastUtils.showToast("开单成功")
                            }

                            scanRecordId = null
                            EventBus.getDefault().post(RefreshGDCount(Constants.SALE_ORDER_COMING, personType = personType))

                            // A response without data leaves the id empty before the detail screen
                            // is opened.
                            orderDetail?.id = simpleOrder.data?.id ?: ""
                            orderDetail?.gmtCreate = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
                            finish()
                            JumpUtil.jumpToSimpleOrderDetailActivity(
                                orderId = orderDetail?.id,
                                comeFrom = 1,
                                personType =  personType
                            )
                        },
                            Consumer<Throwable> { th ->

                                handleOrderSaveException(th)

                            })
                )
            }

            2 -> {
                var orderUrl = "/simple/simplePurchaseInfo/add"
                if (!orderDetail?.id.isNullOrEmpty()) {
                    orderUrl = "/simple/simplePurchaseInfo/modify"
                    simpleOrderRequestBean.version = orderDetail?.version
                }

                showLoadingDialog()
                val flowable: Flowable<HttpPSResponse<List<OrderResponse>>> =
                    MyRetrofit.create.orderSaveForPurchase(
                        orderUrl,
                        simpleOrderRequestBean,
                        simpleOrderRequestBean.uniqueKey,
                    ).compose(
                        RxSchedulers.compose()
                    )
                rxManager.subscribe(
                    flowable
                        .`as`(AutoDispose.autoDisposable(scopeProvider))
                        .subscribe(Consumer<HttpPSResponse<List<OrderResponse>>> { simpleOrder ->

                            KVUtils.get()
                                .putString(
                                    MUserManager.getOnlyKey() + Constants.PURCHASE_USER_ID_KEY,
                                    orderDetail?.employeeId
                                )
                            KVUtils.get()
                                .putString(
                                    MUserManager.getOnlyKey() + Constants.PURCHASE_USER_NAME_KEY,
                                    orderDetail?.employeeName
                                )

                            hideLoadingDialog()

                            EventBus.getDefault().post(OrderChoseEvent(1, personType = personType))

                            if (!orderDetail?.id.isNullOrEmpty()) {
                                EventBus.getDefault().post(EditSimpleOrderFinishEvent())
                                ToastUtils.showToast("编辑成功")
                            } else {
                                ToastUtils.showToast("开单成功")
                            }
                            scanRecordId = null
                            EventBus.getDefault().post(RefreshGDCount(Constants.SALE_ORDER_COMING,  personType = personType))

                            orderDetail?.gmtCreate = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date())
                            finish()
                            // Saving may split the purchase into several orders
                            val savedOrders = simpleOrder.data
                            // Several returned orders open the purchase list, and a single one
                            // opens its detail. An empty list just closes this screen.
                            if (!savedOrders.isNullOrEmpty()) {
                                orderDetail?.id = savedOrders[0].id
                                if (savedOrders.size > 1) {
                                    startActivity(
                                        Intent(mContext, SimplePurchaseOrderListActivity::class.java)
                                    )
                                } else {
                                    JumpUtil.jumpToSimpleOrderDetailActivity(
                                        orderDetail?.id,
                                        1,
                                        personType
                                    )
                                }
                            }


                        },
                            Consumer<Throwable> { th ->
                                handleOrderSaveException(th)
                            })
                )
            }
        }
    }

    private fun handleOrderSaveException(th: Throwable) {
        val arr = arrayListOf<String>()
        arr.add("790090")
        arr.add("790092")
        arr.add("790093")
        // Every error is toasted except a DealException with one of the three listed codes; those
        // get the dialog below instead.
        if (!(th is DealException && arr.contains(th.code))) {
            ToastUtils.showToast(th.message)
        }
        hideLoadingDialog()
        // Other exceptions, or a DealException with a different or null code, stop here after the
        // toast.
        if (th is DealException) {
            th.code?.let {
                if (it == "790090" || it == "790092" || it == "790093") {
                } else {
                    return
                }
            } ?: return
            PSMsgDialog(mContext).showCloseView().setRight(EnumConstants.GdErrorRightMsg)
                .setLeft(ValueUtils.getGdOrderErrorLeftText(th.code))
                .setMsg(th.message)
                .setBtnOkListener_2(object : BtnMsgOkListener {
                    // Confirming clears hangupOrderId and runs orderSave again with the same
                    // uniqueKey and uploaded media.
                    override fun onBtnOkClick() {
                        orderDetail?.hangupOrderId = null
                        orderSave()
                    }

                    // Cancelling opens or notifies according to the error code, refreshes the
                    // pending count and closes this screen.
                    override fun onBtnCancelClick() {
                        if (th.code == "790090") {
                            JumpUtil.jumpToSimpleOrderDetailActivity(
                                orderId = th.mData,
                                personType = personType
                            )
                        } else if (th.code == "790092") {
                            EventBus.getDefault().post(OrderChoseEvent(Constants.SALE_ORDER_COMING, th.mData, personType))
                        } else {
                            EventBus.getDefault()
                                .post(
                                    OrderChoseEvent(
                                        Constants.SALE_ORDER_COMING,
                                        personType = personType
                                    )
                                )
                        }
                        EventBus.getDefault()
                            .post(RefreshGDCount(Constants.SALE_ORDER_COMING,  personType = personType))

                        finish()
                    }
                }).setCancelable(false).show()
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCustomerAddressChose(event: EventPayCenterTypeChange) {
        setUnPayText()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOrderChoseEvent(event: EventPayCenterCleanOther) {
        // The rows other than the chosen one are blanked first, so the recomputation sees only the
        // moved amount.
        mAdapter.applyCleanOtherPayment(event.orderChargeItem)
        setUnPayText()
    }





    /**
     * Returns the number of rows with any input and the number of those that carry a supplier.
     * Example: three rows, one blank and one with a supplier, give (2, 1).
     */
    private fun getSupplierRelationCount(orderDetailList: List<ProductBean>?): Pair<Int, Int> {
        val list = orderDetailList
        var inputRealProductCount = 0
        var inputProductCount = 0
        list?.forEach {
            // Rows without any input are skipped
            if (!(it.goodsName.isNullOrEmpty() && it.unitId.isNullOrEmpty() && it.num == null && it.unitPrice.isNullOrEmpty())) {
                inputRealProductCount++
                if (!it.supplierId.isNullOrEmpty()) {
                    inputProductCount++
                }
            }
        }
        return Pair(inputRealProductCount, inputProductCount)
    }


    fun setUnPayText() {
       setUnPayTextFinal()
    }

    private fun setUnPayTextFinal() {
        var inputPayCount = 0
        var oneInputPayItemPrice: String? = "0"
        // Paid is rebuilt from zero on each call, so repeated edits never add up twice.
        unPayPrice = 0.00
        orderDetail?.paidAmount = "0"
        orderDetail?.orderChargeDetailList?.forEach {
            var amountTemp = it.amount
            // Rows accepted by checkPriceResetZero count as 0. oneInputPayItemPrice keeps the raw
            // amount of the last filled row.
            if (MpsUtils.checkPriceResetZero(it.amount)) {
                amountTemp = "0"
            }
            if (MpsUtils.isPriceNotEmpty(amountTemp)) {
                inputPayCount += 1
                oneInputPayItemPrice = it.amount
            }
            orderDetail?.apply {
                paidAmount = SimpleArith.add(MpsUtils.toDouble(paidAmount), MpsUtils.toDouble(amountTemp)).toString()
            }
        }

        // A stored-value amount on the order counts as already paid.
        if (MpsUtils.isPriceNotEmpty(orderDetail?.storedValueAmount)) {
            orderDetail?.apply {
                paidAmount = SimpleArith.add(MpsUtils.toDouble(paidAmount), MpsUtils.toDouble(storedValueAmount)).toString()
            }
        }


        totalPrice = MpsUtils.toDouble(
            numSubStr(
                numAddStr(
                    orderDetail?.receivableAmount,
                    orderDetail?.otherAmount
                ), orderDetail?.smallChangeAmount
            )
        )

        // A negative total switches the label to the refund wording, and the amount is shown as
        // its absolute value.
        val allPriceTxt = if (totalPrice >= 0) {
            if (personType == 2) "应付" else "应收"
        } else {
            "应退"
        }

        setPriceText(
            tv_totalPrice,
            allPriceTxt,
            "¥ ${MpsUtils.changeValue(MpsUtils.abs(totalPrice))}",
            R.color.colorPrimaryMps
        )


        // Example: a total of 109.5 with cash 100 leaves 9.5 as arrears; cash 120 leaves -10.5,
        // shown as a balance of 10.5.
        unPayPrice = SimpleArith.sub(totalPrice, MpsUtils.toDouble(orderDetail?.paidAmount))

        // The adapter gets the outstanding amount before enterPrice is set, and both feed its
        // auto-fill.
        mAdapter.unPayPrice = unPayPrice

        setAdapterEnterPrice(inputPayCount, oneInputPayItemPrice)

        if (unPayPrice > 0) {
            setPriceText(tv_unFinishPrice, "欠款", "¥ ${MpsUtils.changeValue(unPayPrice)}", R.color.color_FE3D43)
        } else {

            setPriceText(
                tv_unFinishPrice,
                "结余",
                "¥ ${MpsUtils.changeValue(MpsUtils.abs(unPayPrice))}",
                R.color.colorPrimaryMps
            )
        }



        // The paid label follows the sign of the paid amount, independently of the total.
        val realPriceTxt = if (MpsUtils.toDouble(orderDetail?.paidAmount) >= 0) {
            if (personType == 2) "实付" else "实收"
        } else {
            "实退"
        }

        setPriceText(
            tv_realPrice,
            realPriceTxt,
            "¥ " + MpsUtils.abs(orderDetail?.paidAmount),
            R.color.colorPrimaryMps
        )
    }

    private fun setPriceText(textView: TextView, title: String, price: String, @ColorRes priceColorRes: Int) {
        val str = "$title  $price"
        // Colour and bold cover only the price. In "title  ¥ 9.5" the span starts at the ¥ and
        // runs to the end.
        val spanStart = str.indexOf(price)
        val spanEnd = str.length
        val styledString = SpannableString(str)
        styledString.setSpan(
            ForegroundColorSpan(UIUtils.getColor(GlobalApplication.getContext(), priceColorRes)),
            spanStart,
            spanEnd,
            SPAN_EXCLUSIVE_EXCLUSIVE
        )
        styledString.setSpan(
            StyleSpan(Typeface.BOLD),
            spanStart,
            spanEnd,
            SPAN_EXCLUSIVE_EXCLUSIVE
        )
        textView.text = styledString
    }

    private fun setAdapterEnterPrice(payTypeCount: Int, payItemAmount: String?) {
        // Auto-moving the full amount needs exactly one filled row equal to the total. Example: a
        // total of 100 with only cash at 100 gives 100; cash 60 plus card 40 gives 0.
        if (payTypeCount != 1) {
            mAdapter.enterPrice = 0.0
        } else {
            if (MpsUtils.toDouble(payItemAmount) == totalPrice) {
                mAdapter.enterPrice = totalPrice
            } else {
                mAdapter.enterPrice = 0.0
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the camera request is handled here; gallery picks arrive through GotoPhotoResult.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_CAPTURE -> {
                    imgAddAdapter?.data
                        ?.add(
                            MediaData(
                                isVideo = false,
                                isLocalPath = true,
                                path = tempFile?.path ?: "",
                                videoThumbPath = null
                            )
                        )
                    // The new photo is appended and the list is then sorted so images come first.
                    // sortBy is stable, so pictures keep their order among themselves.
                    imgAddAdapter?.data?.let {
                        if (it.size > 1) {
                            it.sortBy { media -> if (media.isVideo) 1 else 0 }
                        }
                    }
                    // A full refresh is used because the sort can move any item.
                    imgAddAdapter?.notifyDataSetChanged()
                    setPicCountText()
                }
            }
        }
    }

    /**
     * 选择图片，照片或视频
     */
    class GotoPhotoResult(private val activity: SimpleOrderPayCenterActivity<*>) : (List<MediaUtil.MediaResult>) -> Unit {
        class GotoPhotoComparator : Comparator<MediaData> {
            override fun compare(p0: MediaData, p1: MediaData): Int {
                // Because false sorts before true, pictures come before videos.
                return compareValues(p0.isVideo, p1.isVideo)
            }
        }

        override fun invoke(result: List<MediaUtil.MediaResult>) {
            val medias = ArrayList<MediaData>()
            result.forEach {
                val isVideo = (it.mediaType == 2)
                // A crop path, when present, replaces the original path.
                val path: String = if (it.cropPath.isEmpty()) {
                    it.path
                } else {
                    it.cropPath.toString()
                }
                val video: MediaUtil.VideoInfo? = if (it.mediaType == 2 && it.videoInfo != null) it.videoInfo!! else null
                medias.add(MediaData(isVideo = isVideo, isLocalPath = true, path = path, videoThumbPath = video?.thumbPath))
            }

            // New media are appended after the existing items. The total stays within the limit
            // because gotoPhoto capped the selection.
            activity.imgAddAdapter!!.data.addAll(medias)
            //images first, videos last
            val mediaList = activity.imgAddAdapter!!.data
            if (mediaList.size > 1) {
                mediaList.sortWith(GotoPhotoComparator())
            }

            activity.imgAddAdapter?.notifyDataSetChanged()
            activity.setPicCountText()
        }
    }

    /**
     * Picker errors are only shown as a toast; nothing is added.
     */
    object GotoPhotoError : (String) -> Unit {
        override fun invoke(msg: String) {
            ToastUtils.showToast(msg)
        }
    }

    /**
     * from activity result from selected pic
     *
     */
    class ActivityResultComparator : Comparator<MediaData> {
        override fun compare(p0: MediaData, p1: MediaData): Int {
            return compareValues(p0.isVideo, p1.isVideo)
        }
    }

}
