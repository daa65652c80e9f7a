/*
 * Shows a page of label print templates as two-column grids: one list sits in a header view and
 * the main list sits below it, and both are filled from one server response. Each onResume calls
 * requestData. Its result goes through dealData, which sends each template group to the header
 * adapter or the main adapter by its type. Both grids share one ItemDecoration and one child-click
 * listener. Each action (use, stop, copy, delete) confirms with a dialog, calls the API and then
 * reloads the whole page. The modify action and the header add button open a QR dialog whose
 * callback launches a WeChat mini program.
 */
package com.talderia.simple_order.print

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.data.TagCustomChild
import com.talderia.core.data.TagCustomParent
import com.talderia.core.data.TagCustomResultData
import com.talderia.core.data.WxSmallData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.SimpleOrderApi
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.uber.autodispose.AutoDispose
import java.util.HashMap

/**
 * 标签自定义模板页
 */
class BluetoothTagCustomFragment : BaseFragment() {
    /**
     * Adapter for the main grid; the header view is added to it, so adapter position 0 of that
     * list is the header.
     */
    private val adapter: CustomTagAdapter = CustomTagAdapter(false)
    /**
     * Adapter for the grid inside the header view, created in getHeadView.
     */
    private val adapterTop: CustomTagAdapter = CustomTagAdapter(true)
    private var orderApi: SimpleOrderApi = MyRetrofit.create
    /**
     * Stays -1 when the "billType" argument is missing; it is sent both to the template query and
     * to the copy request.
     */
    var billType = -1
    /**
     * Last loaded response; the header add button reads its WeChat fields and does nothing while
     * this is null.
     */
    var pageData: TagCustomResultData? = null

    private var rv_head: RecyclerView? = null
    private var tv_add: TextView? = null

    override fun initData() {
        super.initData()
        billType = arguments?.getInt("billType", -1) ?: -1
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_bluetooth_tag_custom
    }

    /**
     * Left empty because loading happens in onResume.
     */
    override fun onStartLoad() {
    }

    /**
     * Reloads on every resume, so the lists are fresh after the user returns from a dialog or from
     * WeChat.
     */
    override fun onResume() {
        super.onResume()
        requestData()
    }

    private fun requestData() {
        showLoadingDialog()
        // Disposal is tied to scopeProvider through AutoDispose, and the call is also registered
        // with rxManager.
        rxManager.subscribe(orderApi.getCustomPrintTemplate(billType)
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                dealData(it)
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun dealData(it: TagCustomResultData?) {
        pageData = it
        // Only the header list is cleared here, so a response without a type 0 group leaves it
        // empty.
        adapterTop.setNewData(null)
        it?.templateList?.forEach {
            // Type 0 groups fill the header grid and type 1 groups fill the main grid; other types
            // are ignored, and when a type appears twice the later group wins.
            when (it.type) {
                0 -> refreshTop(it)
                1 -> refreshAdapter(it)
            }
        }
    }

    private fun refreshAdapter(parent: TagCustomParent) {
        adapter.setNewData(parent.list)
    }

    private fun refreshTop(parent: TagCustomParent) {
        adapterTop.setNewData(parent.list)
    }

    private fun requestModifyQrcodeUrl(bean: TagCustomChild) {
        showLoadingDialog()
        // Loads the WeChat QR data for this template, then shows it through showQrCodeDialog.
        rxManager.subscribe(orderApi.getModifyQrcode(bean.id)
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                showQrCodeDialog(it)
            }, {
                ToastUtils.showToast(it.message)
                hideLoadingDialog()
            })
        )
    }

    private fun showQrCodeDialog(bean: WxSmallData) {
        // The lambda runs when the dialog asks to continue, and it launches the mini program
        // described by the same bean.
        WxQrcodeDialog(mContext).showDialog(bean.wechatQrcode) { jumpToWxLaunchMini(bean) }
    }

    private fun jumpToWxLaunchMini(bean: WxSmallData) {
        var api = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID");
        var req = WXLaunchMiniProgram.Req();
        req.userName = bean.userName;  // 填小程序原始id
        req.path = bean.path;  ////拉起小程序页面的可带参路径，不填默认拉起小程序首页
        // Always opens the release build of the mini program, with the user name and path taken
        // from the server data.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }

    override fun initView(view: View) {
        super.initView(view)
        initAdapter()
    }

    private fun initAdapter() {
        requireView().findViewById<RecyclerView>(R.id.recyclerview).layoutManager =
            StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        requireView().findViewById<RecyclerView>(R.id.recyclerview).adapter = adapter
        // The header must be added before data arrives so that it keeps position 0, which the
        // decoration depends on.
        adapter.addHeaderView(getHeadView())
        requireView().findViewById<RecyclerView>(R.id.recyclerview).addItemDecoration(decoration)
        adapter.setOnItemChildClickListener(myLister)
    }

    /**
     * Shared by both grids. It is initialised in the constructor, before initView runs initAdapter
     * and getHeadView.
     */
    var decoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildAdapterPosition(view) // item position

            // the header of the main list gets no spacing
            if (parent.id == requireView().findViewById<RecyclerView>(R.id.recyclerview).id && position == 0) {
                return
            }

            val layoutParams = view.layoutParams
            // The cast holds because both RecyclerViews use StaggeredGridLayoutManager.
            val params = layoutParams as StaggeredGridLayoutManager.LayoutParams

            val spanIndex = params.spanIndex // column of the item
            val dip2px = UIUtils.dip2px(GlobalApplication.getContext(), 10)
            // Example: a span 0 item gets left 10dp and right 5dp, and a span 1 item gets left 5dp
            // and right 10dp. Both outer edges are then 10dp, and the gap between columns is 5 + 5
            // = 10dp.
            if (spanIndex % 2 == 0) {
                outRect.left = dip2px
                outRect.right = UIUtils.dip2px(GlobalApplication.getContext(), 5)
            } else {
                outRect.left = UIUtils.dip2px(GlobalApplication.getContext(), 5)
                outRect.right = dip2px
            }
            // Every item except the main header also gets 10dp below it, which sets the row
            // spacing.
            outRect.bottom = dip2px // item spacing
        }
    }

    /**
     * One listener serves both adapters, so items in either grid run the same actions.
     */
    var myLister = object : CustomTagAdapter.OnItemChildClickListener {
        override fun onItemChildClickListener(
            bean: TagCustomChild,
            view: View,
            position: Int,
            isStop: Boolean
        ) {
            when (view.id) {
                R.id.iv_pic -> showTicketPreviewDialog(bean)//小票预览
                R.id.tv_copy_tag -> {
                    // The name typed in the dialog becomes templateName of the copy, and the other
                    // fields are taken from the clicked template.
                    PSEditDialog(mContext).setTitle("新建模板").setHint("请输入新模板名称").setBtnOkListener(object : PSEditDialog.BtnListener {
                        override fun onBtnOkClick(data: String, useInt: Boolean) {
                            requestCopyTemplate(bean, data)
                        }
                    }).show()
                }

                R.id.iv_delete_tag -> {
                    PSMsgDialog(mContext).setTitle("是否删除商品标签模板？").setMsgGone(true).setBtnOkListener(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            // The !! throws if the template has no id; the same holds for the use
                            // and stop actions.
                            requestDeleteTemplate(bean.id!!)
                        }
                    }).show()
                }

                R.id.tv_start_tag -> {
                    PSMsgDialog(mContext).setTitle("是否立即使用").setMsgGone(true).setBtnOkListener(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            requestUseConfig(bean.id!!)
                        }
                    }).show()
                }

                R.id.tv_modify -> requestModifyQrcodeUrl(bean)
                R.id.tv_stop_tag -> {
                    PSMsgDialog(mContext).setTitle("是否立即停用").setMsgGone(true).setBtnOkListener(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            requestStopConfig(bean.id!!)
                        }
                    }).show()
                }
            }
        }
    }

    /**
     * The success paths of stop, use, copy and delete all end in requestData, which opens its own
     * loading dialog and redraws both grids.
     */
    private fun requestStopConfig(id: String) {
        showLoadingDialog()
        rxManager.subscribe(orderApi.stopCustomConfig(id)
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                ToastUtils.showToast("修改成功")
                hideLoadingDialog()
                requestData()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun requestUseConfig(id: String) {
        showLoadingDialog()
        rxManager.subscribe(orderApi.useCustomConfig(id)
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                ToastUtils.showToast("修改成功")
                hideLoadingDialog()
                requestData()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    private fun requestCopyTemplate(bean: TagCustomChild, templateName: String) {
        showLoadingDialog()
        // billType comes from the fragment, not from the template. The source id, page size and
        // picture URL come from the clicked item.
        var map = HashMap<String, Any?>()
        map["billType"] = billType
        map["id"] = bean.id
        map["pageHeight"] = bean.pageHeight
        map["pageWidth"] = bean.pageWidth
        map["picUrl"] = bean.picUrl
        map["templateName"] = templateName

        rxManager.subscribe(orderApi.copyBarCodeTemplate(map)
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                ToastUtils.showToast("复制成功")
                hideLoadingDialog()
                requestData()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    /**
     * Runs only after the user confirms the delete dialog, and reloads the page on success.
     */
    private fun requestDeleteTemplate(id: String) {
        showLoadingDialog()
        rxManager.subscribe(orderApi.deleteBarCodeTemplate(id)
            .compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({
                hideLoadingDialog()
                ToastUtils.showToast("删除成功")
                requestData()
            }, {
                hideLoadingDialog()
                ToastUtils.showToast(it.message)
            })
        )
    }

    /**
     * Inflates the header, wires its own grid to adapterTop with the shared decoration and
     * listener, and returns it for addHeaderView.
     */
    private fun getHeadView(): View {
        val view = View.inflate(mContext, R.layout.head_tag_custom, null)
        rv_head = view.findViewById(R.id.rv_head)
        tv_add = view.findViewById(R.id.tv_add)
        rv_head?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        rv_head?.adapter = adapterTop
        rv_head?.addItemDecoration(decoration)
        adapterTop.setOnItemChildClickListener(myLister)

        tv_add?.setOnClickListener {
            // Builds a WxSmallData from the page-level fields so that the add flow reuses the same
            // QR dialog and mini program launch as the modify action.
            if (pageData != null) {
                var bean = WxSmallData()
                bean.wechatQrcode = pageData?.addWechatUrl
                bean.userName = pageData?.userName
                bean.path = pageData?.path
                showQrCodeDialog(bean)
            }
        }
        return view
    }

    /**
     * Opened when the template picture is tapped; the whole template bean is passed to the
     * preview.
     */
    private fun showTicketPreviewDialog(bean: TagCustomChild) {
        TicketPreviewDialog(mContext).showDialog(bean)
    }

    companion object {
        val TAG: String = "BluetoothTagCustomFragment"
    }
}
