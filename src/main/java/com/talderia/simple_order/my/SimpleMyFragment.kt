/*
 * Builds the simple-mode "my" page: a 4-column grid of function shortcuts filtered by permission
 * checks, an auto-rotating ad banner, the user's avatar, name and shop name, and an unread-message
 * dot. initData fills functionList, and initRecycler passes that same list to the grid adapter,
 * whose item clicks go through onclick by type value. Each onResume fires three Rx requests
 * (profile, shop, news) bound to scopeProvider through AutoDispose, and restarts banner rotation
 * when ads are already loaded. Banner rotation is one Runnable posted on a main-looper Handler;
 * startAdAutoScroll and stopAdAutoScroll share it, and onPause, onDestroyView and onDestroy stop
 * it.
 */
package com.talderia.simple_order.my

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.LogUtil
import com.peltafen.utils.utils.MKImage
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.GridSpacingItemDecoration
import com.talderia.core.data.ShopBean
import com.talderia.core.flutter.FlutterUtil
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.JumpWechatMiniProgram
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.data.AdBannerBean
import com.talderia.simple_order.data.StaffBean
import com.talderia.simple_order.expenses.ExpensesListActivity
import com.talderia.simple_order.setting.BasicSettingsActivity
import com.talderia.simple_order.systemparams.SystemParameterActivity
import com.uber.autodispose.AutoDispose
import com.alibaba.android.arouter.facade.annotation.Route

/**
 * 极简模式 - 我的Fragment
 */
@Route(path = "/simple/SimpleMyFragment")
class SimpleMyFragment : BaseFragment() {

    /**
     * Grid adapter for the function shortcuts; its data is functionList, and a tap hands the
     * item's type to onclick.
     */
    var mFunctionAdapter = SimpleSettingFunctionAdapter()

    /**
     * Insertion order is grid order: with only the goods and staff permissions, the grid shows
     * goods, staff, system parameters, basic settings and download center, five cells over two
     * rows of four.
     */
    private val functionList = ArrayList<SimpleSettingFunctionBean>()

    /**
     * Set from the profile response's superEmployee, falling back to false when that value is
     * null.
     */
    private var superEmployee: Boolean = false

    /**
     * Evaluated once when the fragment is constructed, so a permission change later does not alter
     * the grid until a new instance is made.
     */
    var hasProductManager = MpsUtils.hasPermissionCheck("appGoods_100001")

    var hasStaffManager = MpsUtils.hasPermissionCheck("appDispose_500001")

    /**
     * Holds the first shop of the shop-list response; it stays null until a non-empty list
     * arrives.
     */
    var shopBean: ShopBean? = null

    // 广告相关
    private val adList = mutableListOf<AdBannerBean>()
    /**
     * Created in initAdBanner with the click routing for each ad.
     */
    private var adBannerAdapter: AdBannerPagerAdapter? = null
    /**
     * Set in initAdBanner and cleared in onDestroy, so the safe calls on it do nothing afterwards.
     */
    private var adHandler: Handler? = null
    private var adRunnable: Runnable? = null
    /**
     * Written both by the pager listener and by the rotation runnable, so rotation continues from
     * whatever page is on screen.
     */
    private var currentAdPosition = 0

    override fun getLayoutId(): Int = R.layout.fragment_simple_my

    /**
     * Shows the renewal tip row only for super employees, then fills functionList from permission
     * checks.
     */
    override fun initData() {
        super.initData()
        
        if (MUserManager.isSuperEmployee()) {
            requireView().findViewById<LinearLayout>(R.id.ll_tips).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.line_tips).visibility = View.VISIBLE
        }
        
        // 初始化功能列表
        if (hasProductManager) {
            functionList.add(SimpleSettingFunctionBean("商品管理", R.mipmap.icon_mine_goods_manage, SimpleSettingFunction.GOODS_MANAGE.value))
        }
        if (hasStaffManager) {
            functionList.add(SimpleSettingFunctionBean("员工管理", R.mipmap.icon_mine_staff_management, SimpleSettingFunction.STAFF_MANAGE.value))
        }
        functionList.add(SimpleSettingFunctionBean("系统参数", R.mipmap.icon_mine_system_parameter, SimpleSettingFunction.SYS_PARAMETER.value))
        functionList.add(SimpleSettingFunctionBean("基础设置", R.mipmap.icon_mine_role_permission, SimpleSettingFunction.SYS_PERMISSION.value))
        // Printing config and shop income/expenses each need their own permission code; system
        // parameters, basic settings and download center are added for every user.
        if (MpsUtils.hasPermissionCheck("appDispose_500003")) {
            functionList.add(SimpleSettingFunctionBean("打印配置", R.mipmap.icon_mine_printing_configuration, SimpleSettingFunction.SYS_PRINT.value))
        }
        if (MpsUtils.hasPermissionCheck("appRevenueExpenditure_100001")) {
            functionList.add(SimpleSettingFunctionBean("店铺收支", R.mipmap.icon_mine_expenses, SimpleSettingFunction.EXPENSES_LIST.value))
        }
        functionList.add(SimpleSettingFunctionBean("下载中心", R.mipmap.icon_mine_downloadcenter, SimpleSettingFunction.DOWNLOAD_CENTER.value))
    }

    override fun initView(view: View) {
        super.initView(view)
        
        initListener()
        initRecycler()
        initAdBanner()
    }

    private fun initRecycler() {
        requireView().findViewById<RecyclerView>(R.id.rv_function).layoutManager = GridLayoutManager(mContext, 4)
        requireView().findViewById<RecyclerView>(R.id.rv_function).addItemDecoration(GridSpacingItemDecoration(4, UIUtils.dip2px(GlobalApplication.getContext(), 10), true))
        requireView().findViewById<RecyclerView>(R.id.rv_function).adapter = mFunctionAdapter
        // The tapped position indexes the adapter data, and the item's type selects the screen in
        // onclick.
        mFunctionAdapter.setOnItemClickListener { adapter, _, position ->
            val bean = adapter.getItem(position) as SimpleSettingFunctionBean
            onclick(bean.type)
        }
        mFunctionAdapter.setNewData(functionList)
    }

    /**
     * 初始化广告轮播
     */
    private fun initAdBanner() {
        // Bound to the main looper so the rotation runnable may change the pager's page.
        adHandler = Handler(Looper.getMainLooper())
        
        // 创建广告适配器
        adBannerAdapter = AdBannerPagerAdapter { adBean ->
            when (adBean.jumpType) {
                1 -> {
                    // 跳转小程序
                    if (!adBean.appId.isNullOrEmpty() && !adBean.jumpLink.isNullOrEmpty()) {
                        JumpWechatMiniProgram().getWeChatProgram(mContext, adBean.appId, adBean.jumpLink)
                    } else {
                        ToastUtils.showToast("小程序异常")
                    }
                }
                else -> {
                    // 默认使用 H5 跳转
                    if (!adBean.jumpLink.isNullOrEmpty()) {
                        JumpUtil.jumpH5MakeTitleActivity(adBean.jumpLink!!)
                    } else {
                        ToastUtils.showToast("链接异常")
                    }
                }
            }
        }
        
        requireView().findViewById<ViewPager>(R.id.vp_ad_banner).adapter = adBannerAdapter
        
        // 设置页面变化监听
        requireView().findViewById<ViewPager>(R.id.vp_ad_banner).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Keeping the index in step with manual swipes makes the next automatic step go to the
            // page after the one shown.
            override fun onPageSelected(position: Int) {
                currentAdPosition = position
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        
        // 加载广告数据
        loadAdData()
    }

    /**
     * 加载广告数据
     */
    private fun loadAdData() {
        // The advert request is sent with an empty parameter map.
        val params = HashMap<String, Any>()
        rxManager.subscribe(
            MyRetrofit.create.getAdvertList(params)
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ bannerList ->
                    if (bannerList.isNotEmpty()) {
                        adList.clear()
                        adList.addAll(bannerList)
                        // The adapter is given adList itself.
                        adBannerAdapter?.updateData(adList)
                        
                        // 显示广告卡片
                        requireView().findViewById<CardView>(R.id.cv_ad_banner).visibility = View.VISIBLE
                        
                        // 启动自动轮播
                        startAdAutoScroll()
                    } else {
                        // 隐藏广告卡片
                        requireView().findViewById<CardView>(R.id.cv_ad_banner).visibility = View.GONE
                    }
                }, { error ->
                    ToastUtils.showToast(error.message)
                })
        )
    }

    /**
     * 启动广告自动轮播
     */
    private fun startAdAutoScroll() {
        // Removing the pending runnable first keeps a second call, such as onResume followed by
        // the ad response, from running two rotation loops on the same handler.
        stopAdAutoScroll()
        // Zero or one ad leaves the banner static.
        if (adList.size <= 1) {
            LogUtil.d("AdBanner: 广告数量不足，不启动轮播")
            return
        }
        
        LogUtil.d("AdBanner: 开始自动轮播，广告数量: ${adList.size}")
        
        adRunnable = object : Runnable {
            override fun run() {
                // 检查 View 是否还有效
                if (!isAdded || view == null || view?.findViewById<ViewPager>(R.id.vp_ad_banner) == null) {
                    LogUtil.d("AdBanner: View 已销毁，停止轮播")
                    return
                }
                
                // Wraps to the start: with three ads the pages go 0, 1, 2, 0.
                currentAdPosition = (currentAdPosition + 1) % adList.size
                requireView().findViewById<ViewPager>(R.id.vp_ad_banner)?.currentItem = currentAdPosition
                // Re-posting itself keeps the loop alive every 5000 ms until stopAdAutoScroll
                // removes it or the guard above returns.
                adHandler?.postDelayed(this, 5000) // 每5秒切换一次
            }
        }
        // The first step comes 5000 ms after start, not at once.
        adHandler?.postDelayed(adRunnable!!, 5000)
    }

    /**
     * 停止广告自动轮播
     */
    private fun stopAdAutoScroll() {
        // Only cancels the pending post; startAdAutoScroll builds a fresh runnable when rotation
        // resumes.
        adRunnable?.let {
            adHandler?.removeCallbacks(it)
        }
    }

    /**
     * Maps a function type value to its screen; a null or unmatched type does nothing.
     */
    fun onclick(type: Int?) {
        if (type == null) return
        
        when (type) {
            SimpleSettingFunction.GOODS_MANAGE.value -> {
                // 商品管理
                startActivity(Intent().setClass(mContext, SimpleGoodsManageActivity::class.java))
            }
            SimpleSettingFunction.STAFF_MANAGE.value -> {
                // 员工管理
                val intent = Intent(mContext, SimpleStaffManageActivity::class.java)
                // The staff screen is opened with tabPosition set to 1.
                intent.putExtra("tabPosition", 1)
                startActivity(intent)
            }
            SimpleSettingFunction.SYS_PRINT.value -> {
                // 打印设置
                JumpUtil.jumpPrintManager(null, true)
            }
            SimpleSettingFunction.SYS_PARAMETER.value -> {
                // 系统参数
                startActivity(Intent().setClass(mContext, SystemParameterActivity::class.java))
            }
            SimpleSettingFunction.SYS_PERMISSION.value -> {
                startActivity(Intent().setClass(mContext, BasicSettingsActivity::class.java))
            }
            SimpleSettingFunction.EXPENSES_LIST.value -> {
                // 店铺收支
                startActivity(Intent().setClass(mContext, ExpensesListActivity::class.java))
            }
            SimpleSettingFunction.DOWNLOAD_CENTER.value -> {
                // 下载中心
                startActivity(Intent(mContext, DownloadCenterActivity::class.java))
            }
        }
    }

    /**
     * Binds the header and menu rows: message center, profile, renewal tip, about page and help
     * tutorial.
     */
    private fun initListener() {
        requireView().findViewById<FrameLayout>(R.id.fl_message).setOnClickListener {
            // 消息中心
            JumpUtil.jumpNewsCenter()
        }
        requireView().findViewById<ConstraintLayout>(R.id.constraint_me).setOnClickListener {
            // 个人信息
            startActivity(Intent(mContext, SimpleMeInfoActivity::class.java))
        }
        requireView().findViewById<LinearLayout>(R.id.ll_tips).setOnClickListener {
            // 续费
            FlutterUtil.goRenew(mContext)
        }
        requireView().findViewById<LinearLayout>(R.id.ll_about_us).setOnClickListener {
            // 关于我们
            JumpUtil.jumpMoreSecondActivity()
        }
        // Help opens a fixed tutorial page in the titled H5 screen.
        requireView().findViewById<LinearLayout>(R.id.ll_help).setOnClickListener {
            // 使用教程
            val url = "https://www.yuque.com/example-team/help-guide"
            JumpUtil.jumpH5MakeTitleActivity(url)
        }
    }

    /**
     * Refreshes the profile each time the page resumes; failures are ignored without a toast.
     */
    private fun requestData() {
        rxManager.subscribe(
            MyRetrofit.create.getMeInfo()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ resultData ->
                    superEmployee = resultData.superEmployee ?: false
                    refreshUI(resultData)
                }) { }
        )
    }

    /**
     * A null response changes nothing; otherwise the avatar, name and stored user details are
     * updated.
     */
    private fun refreshUI(resultData: StaffBean?) {
        if (resultData != null) {
            if (resultData.roles.isNullOrEmpty()) {
                // 暂无岗位
            } else {
                var index = 0
                resultData.roles!!.forEach {
                    if (index == resultData.roles!!.size - 1) {
                        it.roleName
                    } else {
                        it.roleName
                    }
                    ++index
                }
            }
            // 头像
            if (resultData.headImg.isNullOrEmpty()) {
                // An empty or null headImg falls back to the default head image; otherwise the
                // image is loaded as a circle.
                requireView().findViewById<ImageView>(R.id.iv_head).setImageResource(R.mipmap.icon_default_head)
            } else {
                MKImage.loadCircleImg(mContext, resultData.headImg, requireView().findViewById<ImageView>(R.id.iv_head))
            }
            // 姓名
            val nameMaxWidth = resources.displayMetrics.widthPixels - dpToPx(190) - dpToPx(76) - dpToPx(10)
            // Name width is the screen width minus 190, 76 and 10 dp; on a 1080 px screen at
            // density 3 that is 1080 - 570 - 228 - 30 = 252 px.
            requireView().findViewById<TextView>(R.id.tv_name).maxWidth = nameMaxWidth
            requireView().findViewById<TextView>(R.id.tv_name).text = resultData.realName
            // 存储用户信息
            MUserManager.saveUserName(resultData.realName)
            MUserManager.saveHeadPic(resultData.headImg)
            // The phone value is saved twice, as the phone number and as the login name.
            MUserManager.savePhoneNumber(resultData.phone)
            MUserManager.saveLoginName(resultData.phone)
        }
    }

    /**
     * Shows the refresh indicator and ends it on both success and error; an empty or null list
     * leaves shopBean and the shown shop name unchanged.
     */
    private fun requestShopData() {
        startRefresh()
        val map = HashMap<String, Any>()
        map["employeeId"] = MUserManager.getUserID()
        MyRetrofit.create.getShopList(map)
            .compose(RxSchedulers.compose())
            .`as`(AutoDispose.autoDisposable(scopeProvider))
            .subscribe({ resultData ->
                endRefresh()
                if (resultData.list.isNullOrEmpty()) {
                    return@subscribe
                }
                // 店铺信息
                shopBean = resultData.list?.get(0)
                // Only the first shop's storeName is shown.
                requireView().findViewById<TextView>(R.id.tv_shop_name).text = shopBean?.storeName
            }) { error ->
                endRefresh()
                ToastUtils.showToast(error.message)
            }
    }

    /**
     * Truncates toward zero: 10 dp at density 2.75 gives 27.5, stored as 27.
     */
    private fun dpToPx(dp: Int): Int {
        return (dp * this.resources.displayMetrics.density).toInt()
    }
    /**
     * Binds each function's name and icon; a null icon path is passed as 0.
     */
    class SimpleSettingFunctionAdapter() : BaseQuickAdapter<SimpleSettingFunctionBean, BaseViewHolder>(R.layout.simple_item_setting_fuction) {
        override fun convert(helper: BaseViewHolder, data: SimpleSettingFunctionBean) {
            helper.setText(R.id.tv_data, data.name)
            val imageView = helper.getView<ImageView>(R.id.iv_pic)
            MKImage.loadImageView(mContext, data.path ?: 0, imageView)
        }
    }

    /**
     * The view is gone, so rotation stops, but the handler is kept for a possible new view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        // 停止广告轮播
        stopAdAutoScroll()
    }

    /**
     * Dropping the handler and runnable turns later start or stop calls into no-ops.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopAdAutoScroll()
        adHandler = null
        adRunnable = null
    }

    /**
     * Rotation pauses while the page is hidden; onResume restarts it.
     */
    override fun onPause() {
        super.onPause()
        stopAdAutoScroll()
    }

    /**
     * Every resume refetches profile, shop and unread state.
     */
    override fun onResume() {
        super.onResume()
        
        // 每次打开我的页面获取最新数据
        requestData()
        requestShopData()
        requestNewsData()
        
        // 恢复广告轮播
        if (adList.isNotEmpty()) {
            // When no ads have loaded yet, rotation is instead started by the ad response.
            startAdAutoScroll()
        }
    }

    /**
     * 未读消息
     */
    fun setUnRead(isShow: Boolean) {
        // Updates the unread dot from outside; with no view, the safe call leaves everything
        // unchanged.
        try {
            val unreadView = view?.findViewById<View>(R.id.v_unread)
            if (isShow) {
                unreadView?.visibility = View.VISIBLE
            } else {
                unreadView?.visibility = View.GONE
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The dot shows only when the news content has a non-whitespace character: "  " is non-empty
     * but blank, so it hides the dot.
     */
    private fun requestNewsData() {
        rxManager.subscribe(
            MyRetrofit.create.getMyNews()
                .compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe({ newsCenterBean ->
                    val isShow = newsCenterBean.content.isNotEmpty() && !newsCenterBean.content.isBlank()
                    requireView().findViewById<View>(R.id.v_unread).visibility = if (isShow) View.VISIBLE else View.GONE
                }) { error ->
                    ToastUtils.showToast(error.message)
                }
        )
    }
}
