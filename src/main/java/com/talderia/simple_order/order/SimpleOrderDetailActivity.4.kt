package com.talderia.simple_order.order

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.adapter.OrderMediaAdapter
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.ProductPicBean
import com.talderia.core.data.SimpleOrderBean
import com.talderia.core.dialog.PicDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.view.SimpleOrderPricePopWin
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.EventBus

class SimpleOrderDetailActivity<T> : BaseActivity(), View.OnClickListener {

    private var orderId: String? = null
    var orderDetail: SimpleOrderBean? = null
    private var imgAddAdapter: OrderMediaAdapter? = null
    private var isLazyRefresh = false
    private var comeFrom = 0
    private var pricePopWin: SimpleOrderPricePopWin? = null
    var personType: Int = 1//1 销售端、2 采购端

    private var size50 = UIUtils.dip2px(GlobalApplication.getContext(), 50)

    // Item click of the picture adapter: plays a video, or opens the picture viewer at the clicked item
    private fun onPicItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val mediaData = imgAddAdapter!!.data[position]
        if (mediaData.isVideo) {
            JumpUtil.jumpVideoPlayActivity(mediaData.path)
        } else {
            val picList = imgAddAdapter?.data?.map {
                // Videos keep their thumbnail as the cover.
                ProductPicBean(null, null, null, it.path).also { info -> if (it.isVideo) info.videoCoverUrl = it.videoThumbPath }
            } as ArrayList<ProductPicBean>
            PicDialog(mContext, bean = picList, initPos = position + 1).show()
        }
    }

    private fun showItemRemarkPop(view: View, remark: String?) {
        // Nothing shows while a remark popup is already open, so popups never stack; an empty
        // remark shows nothing.
        if (orderDetail == null || pricePopWin?.isShowing == true || remark.isNullOrEmpty()) return
        pricePopWin = SimpleOrderPricePopWin(mContext) { pricePopWin?.dismiss() }.apply {
            setRemarkData(remark, true)
        }
        // Deferred until the view is laid out, so its width and height are measured rather than
        // zero.
        view.post {
            val offXPx = view.width * 3 / 5
            // The negative y lifts the popup: with a 40px view and 50dp at density 2 (100px), y is
            // -140px, so the popup starts 100px above the view's top; x starts at 3/5 of the
            // width.
            val offYPx = view.height + size50
            pricePopWin?.showAsDropDown(view, offXPx, -offYPx)
        }
    }

    fun requestData(isRefresh: Boolean? = false) {
        val observable = if (personType == 2) {
            MyRetrofit.create.orderDetailDataForPurchase(orderId)
        } else {
            MyRetrofit.create.orderDetailDataForSales(orderId)
        }
        isLazyRefresh = false
        showLoadingDialog()
        rxManager.subscribe(observable.compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            hideLoadingDialog()
            orderDetail = it
            refreshUi()
            // Null counts as false; only explicit refreshes post the event.
            if (isRefresh == true) {
                EventBus.getDefault().post(DelayRefreshEvent(false))
                notifyH5RefreshIfNeeded()
            }
        }, {
            hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }))
    }

    fun setIvJumpVisibility(isShow: Boolean) {
        val size = if (comeFrom == 2) {
            getHxDataList()?.size ?: 0
        } else {
            orderDetail?.orderDetailList?.size ?: 0
        }
        // The jump icon needs at least 10 rows; comeFrom 2 counts getHxDataList instead of the
        // order detail list.
        val show = if (isShow && size >= 10) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.iv_jump).visibility = show
    }


    private fun refreshUi() {
        // Any personType other than 1 or 2 leaves the UI untouched.
        when (personType) {
            1 -> {
                refreshUiForSales()
            }
            2 -> {
                refreshUiForPurchase()
            }
        }
    }

}
