package com.talderia.simple_order.order

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.GridSpacingItemDecoration
import com.talderia.core.adapter.MediaData
import com.talderia.core.adapter.OrderMediaAdapter
import com.talderia.core.constants.Constants
import com.talderia.core.data.CustBean
import com.talderia.core.data.ProductBean
import com.talderia.core.data.RefreshInformationDataEvent
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.h5.H5Fragment
import com.talderia.core.utils.MyLinearLayoutManager
import com.talderia.simple_order.R
import com.talderia.simple_order.sales.OrderHxListAdapter
import com.talderia.simple_order.view.SimpleOrderActionMenuPopWin
import org.greenrobot.eventbus.EventBus

// This file shows part 2 of 11 of the SimpleOrderDetailActivity class. This part covers
// back-navigation handling, the action and copy menus, and the setup of the product and
// picture lists. It uses these members declared in other parts:
//   fun setJumpToBottom(isJumpToBottom: Boolean)
//   fun setPicDown(bool: Boolean)
//   fun requestData(isRefresh: Boolean?)
//   fun clickCashier()
//   fun clickEdit()
//   fun clickCancel()
//   fun showItemRemarkPop(view: View, remark: String?)
//   fun startOrderPage(copyPersonType: Int)
//   fun getHxDataList(): List<HxOrderBean>
//   fun onPicItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
class SimpleOrderDetailActivity<T> : BaseActivity(), View.OnClickListener {
    private var comeFrom = 0
    private var fromH5 = false
    private var fromH5OrderDetail = false
    private var hasSalesCopyPermission = false
    private var hasPurchaseCopyPermission = false
    private var isLazyRefresh = false
    var orderDetail: SimpleOrderBean? = null
    var personType = 1
    val menuList = ArrayList<CustBean>()

    var actionMenuPopWin: SimpleOrderActionMenuPopWin? = null
    private var copyMenuPopWin: SimpleOrderActionMenuPopWin? = null

    private fun shouldNotifyH5OnBack(): Boolean =
        fromH5 || Constants.HX_DETAIL_FROM_H5

    private fun notifyH5HxSuccessAndFinish() {
        // The global flag is cleared before finishing so a later back press does not report the
        // write-off again.
        Constants.HX_DETAIL_FROM_H5 = false
        Constants.NEED_REFRESH_H5PAGE = true
        H5Fragment.notifyHxSuccessFromWeb()
        finish()
    }

    private fun notifyH5RefreshAndFinish() {
        Constants.NEED_REFRESH_H5PAGE = true
        finish()
    }

    /** 来自 H5 订单详情时通知 H5 刷新 */
    private fun notifyH5RefreshIfNeeded() {
        if (fromH5OrderDetail) {
            Constants.NEED_REFRESH_H5PAGE = true
            EventBus.getDefault().post(RefreshInformationDataEvent())
        }
    }

    /**
     * The H5 order-detail case is checked first, so it only asks H5 to refresh and never reports a
     * write-off success, even when fromH5 is also set.
     */
    override fun onBackPressed() {
        if (fromH5OrderDetail) {
            notifyH5RefreshAndFinish()
            return
        }
        // Either the local flag or the global Constants.HX_DETAIL_FROM_H5 flag makes a system back
        // count as a successful write-off.
        if (shouldNotifyH5OnBack()) {
            // 从 H5 进入：系统返回亦视为核销成功
            notifyH5HxSuccessAndFinish()
            return
        }
        super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // When isLazyRefresh is set, every return to this screen reloads the order.
        if (isLazyRefresh) requestData(true)
    }

    private fun initActionMenuPopWin() {
        if (actionMenuPopWin != null) return
        // The boolean returned to the menu decides whether it closes: true closes it, and the copy
        // entry passes on whatever clickCopyFromMoreMenu decides.
        actionMenuPopWin = SimpleOrderActionMenuPopWin(mContext) { item, itemView ->
            when (item.id) {
                "1" -> clickCancel()
                "2" -> return@SimpleOrderActionMenuPopWin clickCopyFromMoreMenu(itemView)
                "3" -> clickEdit()
                "4" -> clickCashier()
            }
            true
        }
    }

    private fun initCopyMenuPopWin() {
        if (copyMenuPopWin != null) return
        copyMenuPopWin = SimpleOrderActionMenuPopWin(mContext) { item, _ ->
            when (item.id) {
                "sales" -> startOrderPage(1)
                "purchase" -> startOrderPage(2)
            }
            // The copy menu can be opened from the more menu, which was left open, so picking a
            // copy target closes that parent menu as well.
            actionMenuPopWin?.dismiss()
            true
        }
    }

    /** 核销订单（订单类型/采购类型为 3） */
    private fun isHxOrder(): Boolean {
        // Purchase-side orders use purchaseType and all others use orderType. A null orderDetail
        // counts as not a write-off order.
        if (personType == 2) return orderDetail?.purchaseType == 3
        return orderDetail?.orderType == 3
    }

    private fun buildCopyMenuList(): List<CustBean> {
        // Write-off orders never offer copy, whatever the copy permissions.
        if (isHxOrder()) return emptyList()
        val menus = ArrayList<CustBean>()
        if (hasSalesCopyPermission) {
            menus.add(CustBean("sales", "销售单"))
        }
        if (hasPurchaseCopyPermission) {
            menus.add(CustBean("purchase", "采购单"))
        }
        return menus
    }

    private fun canShowCopy(): Boolean = buildCopyMenuList().isNotEmpty()

    /**
     * 更多菜单里的「拷贝」入口：返回 true 表示父菜单关闭；返回 false 表示保持打开（例如多入口时需要再选一次）。
     */
    private fun clickCopyFromMoreMenu(anchor: View): Boolean {
        val menus = buildCopyMenuList()
        // With no copy targets, true is returned so the parent menu still closes.
        if (menus.isEmpty()) return true
        if (menus.size == 1) {
            when (menus[0].id) {
                "sales" -> startOrderPage(1)
                "purchase" -> startOrderPage(2)
            }
            return true
        }
        initCopyMenuPopWin()
        copyMenuPopWin?.showRightOfAnchor(anchor, menus)
        return false
    }

    /** 「拷贝」按钮：单入口直达，多入口在其上方展示销售/采购 */
    private fun clickCopy(anchor: View?) {
        val menus = buildCopyMenuList()
        if (menus.isEmpty()) return
        if (menus.size == 1) {
            when (menus[0].id) {
                "sales" -> startOrderPage(1)
                "purchase" -> startOrderPage(2)
            }
            return
        }
        initCopyMenuPopWin()
        // With a null anchor, the tv_copy button is used as the anchor.
        val anchorView: View = anchor ?: findViewById<TextView>(R.id.tv_copy)
        copyMenuPopWin?.showAboveAnchor(anchorView, menus)
    }

    private fun showActionMenuPopWin() {
        val anchor = findViewById<TextView>(R.id.tv_more) ?: return
        // This does nothing until initActionMenuPopWin has created the pop-up.
        actionMenuPopWin?.showAboveAnchor(anchor, menuList)
    }

    private lateinit var mProductListAdapter: SimpleSaleOrderDetailAdapter
    private lateinit var mOrderHxListAdapter: OrderHxListAdapter

    private fun initProductRecycler() {
        findViewById<RecyclerView>(R.id.rv_list).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rv_list).layoutManager = MyLinearLayoutManager(mContext)
        // comeFrom 2 shows the write-off list, read-only with no checkboxes, instead of the
        // product list.
        if (comeFrom == 2) {
            mOrderHxListAdapter.setNewData(getHxDataList())
            mOrderHxListAdapter.setShowCheckBox(false)
            findViewById<RecyclerView>(R.id.rv_list).adapter = mOrderHxListAdapter
        } else {
            mProductListAdapter.setNewData(orderDetail?.orderDetailList)
            findViewById<RecyclerView>(R.id.rv_list).adapter = mProductListAdapter
            mProductListAdapter.setOnItemChildClickListener { _, view, position ->
                val item = mProductListAdapter.data[position] as ProductBean
                if (view.id == R.id.tv_code && OrderProductMergeUtil.hasProductRemark(item)) {
                    showItemRemarkPop(view, OrderProductMergeUtil.getProductRemarkForDisplay(item))
                }
            }
        }
        findViewById<RecyclerView>(R.id.rv_list).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(1) is false once the list reaches the bottom, so the picture
                // and jump-to-bottom states are reset there.
                if (!recyclerView.canScrollVertically(1)) {
                    setPicDown(false)
                    setJumpToBottom(false)
                }
            }
        })
    }

    private var imgAddAdapter: OrderMediaAdapter? = null
    private var rcl_pics: RecyclerView? = null

    private fun initPicAdapter() {
        val picCount = orderDetail?.orderImageLinkDTOList?.size ?: 0
        val spanSize: Int
        // The column count is clamped to 1..6: 3 pictures give 3 columns, 8 give 6, and 0 gives 1,
        // because GridLayoutManager needs a span of at least 1.
        if (picCount > 6) spanSize = 6 else if (picCount <= 0) spanSize = 1 else spanSize = picCount
        val mLayoutManager = GridLayoutManager(mContext, spanSize)

        rcl_pics?.layoutManager = mLayoutManager
        imgAddAdapter = OrderMediaAdapter(spanSize, 2)
        rcl_pics?.adapter = imgAddAdapter
        // The old spacing decoration is removed first so repeated calls keep a single 6 dp spacing
        // and do not stack gaps.
        if (rcl_pics?.itemDecorationCount != 0) {
            rcl_pics?.removeItemDecorationAt(0)
        }
        rcl_pics?.addItemDecoration(
            GridSpacingItemDecoration(
                spanSize,
                UIUtils.dip2px(GlobalApplication.getContext(), 6), false
            )
        )
        imgAddAdapter?.setOnItemClickListener { adapter, view, position ->
            onPicItemClick(adapter, view, position)
        }

        imgAddAdapter?.run {
            val list = mutableListOf<MediaData>()
            if (!orderDetail?.orderImageLinkDTOList.isNullOrEmpty()) {
                list.addAll(orderDetail!!.orderImageLinkDTOList!!.map {
                    // showType 2 marks the item as a video, and a null url becomes an empty
                    // string.
                    MediaData(
                        null,
                        it.showType == 2,
                        false,
                        it.url ?: "",
                        it.videoCoverUrl
                    )
                })
            }
            setNewData(list)
        }
    }

}
