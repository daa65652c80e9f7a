/*
 * Shows a paged, searchable staff list split into all, authorized and unauthorized tabs, with a
 * used/total account counter in the title bar. Tab changes, search text, pull-to-refresh,
 * load-more and onResume all lead to searchData, which builds the query from curTabPosition and
 * pageNo and cancels any running search before starting the next one. pageNo is shared state: it
 * is reset to 1 for a first page and advanced after each successful response. Adding staff first
 * asks the server for permission and turns specific error codes into dialogs, some of which
 * relaunch this activity with a tabPosition extra. Refresh events only set a flag, and the reload
 * happens in onResume.
 */
package com.talderia.simple_order.my

import android.content.Intent
import android.os.Parcelable
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.blankj.utilcode.util.KeyboardUtils
import com.google.android.material.tabs.TabLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.http.exception.DealException
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.data.DelayRefreshBean
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.data.ResultData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JumpWechatRecharge
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.SearchUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.StaffBean
import com.uber.autodispose.AutoDispose

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_simple_staff_manage.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SimpleStaffManageActivity : BaseActivity() {


    /**
     * Tab indexes follow the order in which initTab adds the tabs; NONE (-1) means no tab should
     * be selected.
     */
    companion object {

        const val TAB_POSITION_NONE = -1
        const val TAB_POSITION_ALL = 0
        const val TAB_POSITION_AUTHORIZED = 1
        const val TAB_POSITION_UNAUTHORIZED = 2   //和tl_tabs下的tab位置保持对应

    }

    /**
     * Read by searchData to choose the isAuthLogin filter; starts at 0, the all tab.
     */
    var curTabPosition = 0
    /**
     * Kept outside rxManager so a newer search or onDestroy can cancel it, which stops a stale
     * response from overwriting newer results.
     */
    private var searchDataDisposable: Disposable? = null

    /**
     * Next page to request; first-page loads reset it to 1 and each successful response adds 1.
     */
    var pageNo = 1
    var mAdapter = SimpleStaffManageAdapter()

    override fun getLayoutId() = R.layout.activity_simple_staff_manage

    /**
     * Selecting a tab here fires onTabSelected, which reloads the list. A null intent or a missing
     * extra falls back to NONE and leaves the current tab as it is.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val tabPosition = intent?.getIntExtra("tabPosition", TAB_POSITION_NONE) ?: TAB_POSITION_NONE
        if (tabPosition != TAB_POSITION_NONE) {
            tl_tabs.getTabAt(tabPosition)?.select()
        }
    }

    override fun initTitle() {
        super.initTitle()
        tv_title.text = "员工管理"
        tv_right2.text = "授权账户数 "
        tv_right2.visibility = View.VISIBLE
        tv_right2.setTextSize(12f)
        tv_right2.setPadding(0,0,0,0)
        // tv_right is filled later with the used/total text from requsetAccountNum.
        tv_right.visibility = View.VISIBLE
        tv_right.setTextColor(
            UIUtils.getColor(
                GlobalApplication.getContext(),
                com.talderia.core.R.color.color_7468F2
            )
        )
        et_search.hint = "请输入员工名称或手机号查询"

    }


    override fun initView() {
        super.initView()
        // With no tabPosition extra, the all tab is used.
        val tabPosition = intent?.getIntExtra("tabPosition", TAB_POSITION_ALL)
            ?: TAB_POSITION_ALL
        SearchUtil().addTextChange(
            this,
            et_search,
            action_clean,
            object : SearchUtil.SearchBack {
                // Only reacts while the field has focus, so code that changes the text, such as
                // clearing it on pull-to-refresh, does not start a second search.
                override fun onSearchBack(editData: String) {
                    if (!et_search.hasFocus()) {
                        return
                    }
                    searchData(true, editData)
                }
            })
        // The listener is registered before initTab, so when the first tab is added, TabLayout
        // selects it automatically and that already triggers the initial search.
        initListener()

        initTab()
        initRecycler()
        // Posted so it runs after the tabs exist. Selecting tab 0 again counts as a reselect and
        // does not search twice. A non-null NONE extra makes getTabAt(-1) return null, so nothing
        // changes.
        tl_tabs.post {
            tl_tabs.getTabAt(tabPosition)?.select()
        }
        requsetAccountNum()
    }

    private fun initListener() {
        tl_tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Every tab switch restarts at page 1 with the current search text.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    curTabPosition = it.position
                    searchData(true, et_search.text.toString())
                }

            }

        })
        btn_add.setOnClickListener {
            addEmployeeCheck()
        }
    }

    // 添加员工前先请求服务端校验
    private fun addEmployeeCheck() {
        showLoadingDialog()
        // Any successful emission means the server allows a new account, so the add screen opens
        // with type 0.
        rxManager.subscribe(MyRetrofit.create.addEmployeeCheck()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(Consumer {
                hideLoadingDialog()
                //检查通过，可以添加账号
                startActivity(
                    Intent().putExtra("type", 0).setClass(this, SimpleStaffAddActivity::class.java)
                )

            }, Consumer {
                hideLoadingDialog()
                if (it is DealException) {
                    // The error code is compared as a string. Each known code opens a dialog, and
                    // any other code, or a non-DealException error, shows its message as a toast.
                    when (it.code.toString()) {


                        "A0118" -> {

                            // For A0118, only a super employee gets the dialog with a renewal
                            // option; everyone else sees the error message.
                            if (MUserManager.isSuperEmployee()) {
                                //提示用户可以选择进行续费
                                PSMsgDialog(this)
                                    .setTitleGone(false)
                                    .setMsg("存在过期付费账号，请先前往续费")
                                    .setLeft("取消").setRight("前往续费")
                                    .setBtnOkListener_2(object : BtnMsgOkListener {
                                        override fun onBtnCancelClick() {
                                            super.onBtnCancelClick()
                                        }

                                        override fun onBtnOkClick() {
                                            // Starts the recharge flow through JumpWechatRecharge,
                                            // using this activity as context.
                                            JumpWechatRecharge().getWeChartRecharge(this@SimpleStaffManageActivity)
                                        }

                                    })
                                    .show()
                            }else{
                                ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                            }
                        }

                        "A0119" -> {
                            //提示用户重启付费账号
                            PSMsgDialog(this)
                                .setTitleGone(false)
                                .setMsg("存在未过期的付费账号，是否重新启用")
                                .setLeft("否，创建新员工").setRight("是，去启用")
                                .setBtnOkListener_2(object : BtnMsgOkListener {
                                    // The left button still opens the add screen, with
                                    // needObtainUnexpiredPaidAccountData set to true.
                                    override fun onBtnCancelClick() {
                                        super.onBtnCancelClick()
                                        //创建新员工
                                        startActivity(
                                            Intent().putExtra("type", 0)
                                                .putExtra("needObtainUnexpiredPaidAccountData", true)
                                                .setClass(this@SimpleStaffManageActivity, SimpleStaffAddActivity::class.java)
                                        )
                                    }

                                    override fun onBtnOkClick() {
                                        // Relaunches this activity on the unauthorized tab, where
                                        // the list is requested with isAuthLogin false.
                                        jumpToSimpleStaffManageActivity(TAB_POSITION_UNAUTHORIZED)
                                    }

                                })
                                .show()
                        }
                        "A01121" -> {
                            //提示用户重启免费账号
                            PSMsgDialog(this)
                                .setTitleGone(false)
                                .setMsg("存在禁用的免费子账号，是否重新启用")
                                .setLeft("否，联系业务员购席位").setRight("是，去启用")
                                .setBtnOkListener_2(object : BtnMsgOkListener {
                                    override fun onBtnCancelClick() {
                                        super.onBtnCancelClick()
                                    }

                                    override fun onBtnOkClick() {
                                        // Same as the other enable choices: relaunch on the
                                        // unauthorized tab.
                                        jumpToSimpleStaffManageActivity(TAB_POSITION_UNAUTHORIZED)
                                    }

                                })
                                .show()
                        }
                        "A01122" -> {
                            //提示用户重启子账号
                            PSMsgDialog(this)
                                .setTitleGone(false)
                                .setMsg("存在未过期的子账号，是否重新启用")
                                .setLeft("否，联系业务员购席位").setRight("是，去启用")
                                .setBtnOkListener_2(object : BtnMsgOkListener {
                                    override fun onBtnCancelClick() {
                                        super.onBtnCancelClick()
                                    }

                                    override fun onBtnOkClick() {
                                        jumpToSimpleStaffManageActivity(TAB_POSITION_UNAUTHORIZED)
                                    }

                                })
                                .show()
                        }


                        else -> {
                            ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                        }
                    }
                } else {

                    ToastUtils.showToast(GlobalApplication.getContext(), it.message)
                }


            })
        )
    }

    /**
     * 跳转到简洁模式员工管理界面，并选中指定的tab
     */
    fun jumpToSimpleStaffManageActivity(tabPosition: Int = TAB_POSITION_NONE) {
        // The tabPosition extra is read by initView or onNewIntent. With the default NONE, no tab
        // is selected explicitly.
        Intent(this, SimpleStaffManageActivity::class.java).apply {
            putExtra("tabPosition", tabPosition)
            startActivity(this)
        }
    }

    /**
     * The order must match the TAB_POSITION constants, because tab indexes are used as filter
     * keys.
     */
    private fun initTab() {
        tl_tabs.addTab(tl_tabs.newTab().setText("全部"))
        tl_tabs.addTab(tl_tabs.newTab().setText("已授权"))
        tl_tabs.addTab(tl_tabs.newTab().setText("未授权"))
    }

    private fun initRecycler() {
        val decoration =
            DefaultSpaceItemDecoration(
                UIUtils.getDimens(
                    GlobalApplication.getContext(),
                    R.dimen.dp_10
                )
            )

        rv_list.addItemDecoration(decoration)
        rv_list.layoutManager = LinearLayoutManager(mContext)
        (rv_list.itemAnimator as SimpleItemAnimator).changeDuration = 0 // 取消闪烁

        // 空布局
        mAdapter.setEmptyView(R.layout.mps_page_empty, rv_list)

        // 分页
        mAdapter.setOnLoadMoreListener(
            {
                //加载数据
                searchData(false, et_search.text.toString())
            },
            rv_list
        )
        // Opens the add screen in type 1 with the tapped StaffBean passed as a Parcelable extra.
        mAdapter.setOnItemClickListener { _, _, position ->
            val item = mAdapter.data[position]
            startActivity(
                Intent().putExtra("type", 1).putExtra("StaffBean", item as Parcelable)
                    .setClass(this, SimpleStaffAddActivity::class.java)
            )
        }
        rv_list.adapter = mAdapter

        // Focus moves away from the search field first, so the setText below fails the focus check
        // in the search callback. Load-more is then disabled so it cannot fire during the reload
        // of page 1, which runs with no search word.
        srl_list.setOnRefreshListener {
            ll_parent.requestFocus()
            //取消搜索动作
            et_search.setText("")
            //隐藏软键盘
            KeyboardUtils.hideSoftInput(this)
            //取消加载更多
            mAdapter.setEnableLoadMore(false)
            //重新加载第一页
            searchData(true)
            //获取账户数量
            requsetAccountNum()
        }
    }

    /**
     * Written by refreshPage and read by onResume, so events that arrive while another screen is
     * on top lead to one reload when the user comes back.
     */
    private val delayRefreshBean = DelayRefreshBean()


    /**
     * Gives callers the same bean that onResume checks.
     */
    fun getDelayRefreshBean() = delayRefreshBean

    override fun onResume() {
        super.onResume()
        // The flag is cleared first, so one event leads to only one reload. A full refresh also
        // scrolls to the top. Both branches reload page 1 with the current search text and fetch
        // the account count again.
        if (delayRefreshBean.isNeedRefresh) {
            delayRefreshBean.isNeedRefresh = false
            //刷新列表
            if (delayRefreshBean.isFullRefresh) {
                rv_list.scrollToPosition(0)
                searchData(true, et_search.text.toString())
                requsetAccountNum()
            } else {
                searchData(true, et_search.text.toString())
                requsetAccountNum()
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshPage(event: DelayRefreshEvent) {
        delayRefreshBean.isNeedRefresh = true
        delayRefreshBean.isFullRefresh = event.isFull
    }

    //检索查询
    fun searchData(isFirst: Boolean, data: String? = null) {
        // isFirst true starts again at page 1; false continues from the stored pageNo for
        // load-more.
        if (isFirst) pageNo = 1

        val params = HashMap<String, Any>()


        // The all tab, and any other value, adds no isAuthLogin key, so the request carries no
        // authorization filter.
        when (curTabPosition) {
            TAB_POSITION_AUTHORIZED -> {
                params["isAuthLogin"] = true
            }

            TAB_POSITION_UNAUTHORIZED -> {
                params["isAuthLogin"] = false
            }
            TAB_POSITION_ALL -> {
                // 获取全部时，不需要传值 或者传null
            }
        }
        // Null or empty search text is sent as an empty string.
        params["searchWord"] = if (data.isNullOrEmpty()) "" else data
        params["pageNo"] = pageNo
        // 20 is also the threshold below which load-more is switched off.
        params["pageSize"] = 20

        showLoadingDialog()
        //先取消原有的查询
        searchDataDisposable?.dispose()
        // Replacing the handle after dispose means only the newest query's callbacks can still
        // update the list.
        searchDataDisposable = MyRetrofit.create
            .getStaffDatas(params)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(Consumer<ResultData<StaffBean>> {
                hideLoadingDialog()
                // Stops early if the layout views are not available when the response arrives.
                if (srl_list == null){
                    return@Consumer
                }
                srl_list.isRefreshing = false

                // For a null result, a first page clears the list and a later page stops
                // load-more. In both cases pageNo does not advance.
                if (it == null) {
                    //请求成功，但是没有数据
                    if (isFirst) {
                        //清空原有数据
                        mAdapter.setNewData(null)
                    } else {
                        mAdapter.setEnableLoadMore(false)
                    }
                    return@Consumer
                }
                if (isFirst) {
                    mAdapter.setNewData(it.list)
                } else {
                    mAdapter.addData(it.list!!)
                }
                // Example: 20 items keep load-more on and pageNo moves from 1 to 2. 7 items mark
                // the last page, so load-more is disabled. pageNo still advances in both cases.
                if (it.list?.size!! < 20) {
                    //服务器暂无更多加载
                    mAdapter.setEnableLoadMore(false)
                } else {
                    mAdapter.loadMoreComplete()
                }
                pageNo += 1
            }, Consumer<Throwable> {
                // On failure pageNo stays the same, so the next load-more asks for the same page
                // again.
                hideLoadingDialog()
                srl_list.isRefreshing = false
                ToastUtils.showToast(it.message)
            })
    }


    /**
     * 获取账户数量，显示为 used/total
     */
    private fun requsetAccountNum() {
        // The list only shows a value when the response has both keys. For example, used 3 and
        // total 5 give 3/5. A failed request only shows a toast and keeps the old text.
        rxManager.subscribe(MyRetrofit.create.getAccountNum()
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe(Consumer {
                val total = it["total"]
                val used = it["used"]
                if (total != null && used != null) {
                    tv_right.text = "${used}/${total}"
                }

            }, Consumer {
                ToastUtils.showToast(it.message)
            }))
    }


    override fun onDestroy() {
        // This handle is not held by rxManager, so it is disposed here by hand before the base
        // class tears down.
        searchDataDisposable?.dispose()
        searchDataDisposable = null

        super.onDestroy()
    }
}
