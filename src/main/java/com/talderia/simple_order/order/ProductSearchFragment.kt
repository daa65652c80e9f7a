/*
 * A product-picking screen for an order: it pages a product list from the server, using `form` as
 * the query, and keeps the products the user gives a quantity to in `choseMap`, keyed by goodsId.
 * Quantities come from two places: in-list edits, and `AddProductToSearchViewEvent` posted after
 * `SkuAddActivity`. Both go through `dealChoseMap`, which updates the map and the bottom total.
 * Sort, category and supplier filters change `form` and restart at page 1. Confirming expands the
 * selections into lines, may merge them by system config, and posts `AddProductsEvent`. `initView`
 * must fill the customer or supplier fields of `form` before it builds the sort list and the
 * supplier label, because both read those fields.
 */
package com.talderia.simple_order.order

import android.content.Intent
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.peltafen.common.GlobalApplication
import com.peltafen.common.base.BaseFragment
import com.peltafen.common.http.RxSchedulers
import com.peltafen.res.DrawableCenterTextView
import com.peltafen.utils.utils.SpUtils
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.peltafen.view.view.recycler.DefaultSpaceItemDecoration
import com.talderia.core.constants.Constants
import com.talderia.core.data.AddProductToSearchViewEvent
import com.talderia.core.data.AddProductsEvent
import com.talderia.core.data.ProductBean
import com.talderia.core.data.ResultData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.dialog.PicDialog
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.filter.BaseFilterDataBean
import com.talderia.core.filter.BaseFilterListDialog
import com.talderia.core.filter.BaseFilterMultipleItem
import com.talderia.core.sort.SortTagAdapter
import com.talderia.core.sort.SortTagBean
import com.talderia.core.sort.TYPE_SORT
import com.talderia.core.utils.ClassifyDataUtils
import com.talderia.core.utils.FloatingConversionUtils
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MaxHeightRecycler
import com.talderia.core.utils.MpsUtils
import com.talderia.core.utils.SearchUtil
import com.talderia.core.utils.ViewUtil
import com.talderia.core.utils.isEditHasValue
import com.talderia.core.utils.numAddStr
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.come_and_go.SimpleComeAndGoAddActivity
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.talderia.simple_order.form.CategoryFilterAOBean
import com.talderia.simple_order.form.SimpleGoodsList
import com.uber.autodispose.AutoDispose
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ProductSearchFragment : BaseFragment(), View.OnClickListener {

    /**
     * Built once in initRecycler and re-added on each switch to list mode, so toggling never
     * stacks fresh decoration instances.
     */
    private var defaultSpaceItemDecoration: DefaultSpaceItemDecoration? = null
    /**
     * Spacing for a 3-column grid, matching the span count that switchToGridView gives
     * GridLayoutManager.
     */
    private var gridItemDecoration: GridItemDecoration? = null
    /**
     * Read by convertToWrapperList, so every page loaded later gets the viewType of the layout
     * currently shown.
     */
    private var isGridViewMode: Boolean = false

    companion object {
        /**
         * SharedPreferences key for the grid/list choice: read in initRecycler, written in
         * toggleViewMode.
         */
        private const val KEY_PRODUCT_SEARCH_VIEW_MODE = "product_search_view_mode"
    }

    /**
     * The raw "id" argument, kept whatever the personType; it goes to SkuAddActivity and to the
     * per-target price handling of each bean.
     */
    private var targetId: String? = null
    /**
     * Created lazily on first open and then reused; it holds a reference to dataCustomize rather
     * than a copy of it.
     */
    private var dialogClassification: BaseFilterListDialog? = null
    /**
     * Created on the first supplier lookup; later lookups only refill its adapter.
     */
    var employeesDialog: BaseDrawerDialog? = null
    /**
     * Adapter index of the product last opened in SkuAddActivity; onSkuAddEvent writes the
     * returned product back at this index.
     */
    var chosePosition: Int? = null
    var sortAdapter: SortTagAdapter? = null
    var search: String? = null
    /**
     * 1 fills customer fields and labels totals as sales (销), 2 fills supplier fields and applies
     * purchase pricing; missing arguments default to 1.
     */
    private var personType = 1
    /**
     * Next page to request: set to 1 by a first load and incremented after each successful
     * response.
     */
    var pageNo = 1
    /**
     * One adapter serves both layouts; only the viewType stored in each wrapper decides which item
     * layout is used.
     */
    var mAdapter = ProductSearchUnifiedAdapter()

    override fun getLayoutId(): Int {
        return R.layout.fragment_product_search
    }

    override fun initTitle() {
        super.initTitle()
    }

    override fun initView(itemView: View) {
        super.initView(itemView)
        personType = arguments?.getInt("personType", 1) ?: 1
        targetId = arguments?.getString("id")
        // Any personType other than 1 or 2 leaves all id fields of form unset.
        when (personType) {
            1 -> form.customerId = arguments?.getString("id")
            2 -> {
                form.supplierId = arguments?.getString("id")
                form.orderSupplierId = arguments?.getString("id")
                form.supplierName = arguments?.getString("name")
            }
        }
        // setDataSort and initSort run after the when block because they read form.customerId,
        // form.supplierId and form.supplierName set above.
        initEventBus()
        initListener()
        initRecycler()
        setDataSort()
        initSort()
        initSortAdapter()
        getView()?.findViewById<EditText>(R.id.et_search)?.setHint("输入货号/名称查询")
        // Each text change reported by SearchUtil replaces the keyword and reloads from page 1.
        SearchUtil().addTextChange(requireActivity(), requireView().findViewById<EditText>(R.id.et_search), getView()?.findViewById(R.id.action_clean),
                object : SearchUtil.SearchBack {
                    override fun onSearchBack(editData: String) {
                        search = editData
                        searchData(true)
                    }
                })
        // Categories are fetched up front so that dataCustomize is already filled when the filter
        // dialog is first built.
        getClassifyDataList()
        // Shows zero totals before anything is picked.
        updateBottomTotal()
    }

    override fun initLazy() {
        super.initLazy()
        // The first product request is deferred to lazy init rather than made in initView.
        searchData(true)
    }

    /**
     * Every clickable control routes to onClick below through this fragment as the shared
     * listener.
     */
    private fun initListener() {
        getView()?.findViewById<DrawableCenterTextView>(R.id.tv_enable)?.setOnClickListener(this)
        getView()?.findViewById<DrawableCenterTextView>(R.id.tv_classify)?.setOnClickListener(this)
        getView()?.findViewById<TextView>(R.id.btn_ok)?.setOnClickListener(this)
        getView()?.findViewById<TextView>(R.id.tv_supplier)?.setOnClickListener(this)
        getView()?.findViewById<FrameLayout>(R.id.fl_list_view)?.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_enable -> {
                setSortRight(true)
                // Refills the sort options if the list was emptied, before handing the same list
                // instance to the adapter.
                if (dataSort.isEmpty())
                    setDataSort()
                sortAdapter?.setNewData(dataSort)
            }
            R.id.tv_classify -> {
                showDialogClassification()
            }
            R.id.btn_ok -> {
                finishChoseProduct()
            }
            R.id.tv_supplier -> {
                getSupplierDataList("")
            }
            R.id.fl_list_view -> {
                toggleViewMode()
            }
        }
    }

    /**
     * With nothing picked it just closes the activity and posts no event. Otherwise each chosen
     * product is expanded by MultiSpecSelection.billingLines into its lines, in map insertion
     * order.
     */
    private fun finishChoseProduct() {
        if (choseMap.isEmpty()) {
            activity?.finish()
            return
        }
        val result = ArrayList<ProductBean>()
        choseMap.values.forEach { bean ->
            result.addAll(MultiSpecSelection.billingLines(bean))
        }
        handleAddProducts(result)
    }

    private fun handleAddProducts(products: ArrayList<ProductBean>) {
        // On the supplier side the entered unit price is copied into costPriceLocal; a null price
        // leaves costPriceLocal untouched.
        if (personType == 2) {
            products.forEach { bean ->
                bean.unitPrice?.let { bean.costPriceLocal = it }
            }
        }
        // Config 0 never merges and 2 always merges. Config 1 asks only when shouldShowMergeDialog
        // finds something to merge. Any other value, or 1 with nothing to merge, posts the list
        // unmerged; for example, config 1 with two distinct goods falls through to else.
        val mergeConfig = MpsUtils.toInt(Constants.systemConfigMap["simple_bill_combine_same_sku"]).toInt()
        when {
            mergeConfig == 0 -> finishAddProducts(products, false)
            mergeConfig == 1 && OrderProductMergeUtil.shouldShowMergeDialog(products, personType, true) ->
                PSMsgDialog(mContext)
                        .setTitle_2("商品合并提醒")
                        .setMsg("存在相同商品是否需要合并数量？")
                        .setLeft("不合并")
                        .setRight("合并")
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            // Confirming merges the products; cancelling posts the original list
                            // with merge=false.
                            override fun onBtnOkClick() {
                                finishAddProducts(OrderProductMergeUtil.mergedProductsFromList(products, personType), true)
                            }

                            override fun onBtnCancelClick() {
                                finishAddProducts(products, false)
                            }
                        }).show()
            mergeConfig == 2 -> finishAddProducts(OrderProductMergeUtil.mergedProductsFromList(products, personType), true)
            else -> finishAddProducts(products, false)
        }
    }

    /**
     * Applies the last-price permission rule to each bean. When config
     * simple_sale_selection_with_price is "2", the price captured before that call is restored: a
     * bean priced "12.5" ends at "12.5" whatever the call set, and on the supplier side
     * costPriceLocal is restored too. An empty captured price keeps whatever the call produced.
     */
    private fun finishAddProducts(products: ArrayList<ProductBean>, shouldMerge: Boolean) {
        products.forEach { bean ->
            val lastPrice = bean.unitPrice
            bean.handleLastPricePermission(2, targetId)

            val dealingPriceClickConfig = Constants.systemConfigMap["simple_sale_selection_with_price"]
            if (dealingPriceClickConfig == "2") {
                if (!lastPrice.isNullOrEmpty()) {
                    bean.unitPrice = lastPrice
                    if (personType == 2) {
                        bean.costPriceLocal = lastPrice
                    }
                }
            }
        }
        // This fragment also receives the event in its own AddProductsEvent subscriber below,
        // which closes it when the finish flag is set and the personType matches.
        EventBus.getDefault().post(
            AddProductsEvent(
                products, true, personType,
                merge = shouldMerge
            )
        )
    }

    private fun initRecycler() {
        // Item spacing for list mode, taken from the dp_10 dimension resource.
        defaultSpaceItemDecoration = DefaultSpaceItemDecoration(UIUtils.getDimens(GlobalApplication.getContext(), R.dimen.dp_10))
        // Three columns, with two spacing values converted from 8dp and 12dp to pixels.
        gridItemDecoration = GridItemDecoration(
            3,
            UIUtils.dip2px(GlobalApplication.getContext(), 8f),
            UIUtils.dip2px(GlobalApplication.getContext(), 12f)
        )
        // Placeholder manager; the switch call below replaces it according to the saved mode.
        getView()?.findViewById<RecyclerView>(R.id.rv_list)?.layoutManager = LinearLayoutManager(mContext)
        setupAdapters()
        // Restores the saved mode, list by default. The icon always shows the mode a tap would
        // switch to.
        isGridViewMode = SpUtils.getBoolean(mContext, KEY_PRODUCT_SEARCH_VIEW_MODE, false)
        if (isGridViewMode) {
            switchToGridView()
            getView()?.findViewById<ImageView>(R.id.iv_list_view)?.setImageResource(R.mipmap.ic_list_black)
        } else {
            switchToListView()
            getView()?.findViewById<ImageView>(R.id.iv_list_view)?.setImageResource(R.mipmap.ic_grid_black)
        }
        (getView()?.findViewById<RecyclerView>(R.id.rv_list)?.itemAnimator as SimpleItemAnimator).changeDuration = 0
        // Pull-to-refresh disables load-more while page 1 is reloaded, so the two requests don't
        // overlap from the UI.
        getView()?.findViewById<SwipeRefreshLayout>(R.id.srl_list)?.setOnRefreshListener {
            getCurrentAdapter().setEnableLoadMore(false)
            searchData(true)
        }
    }

    private fun getCurrentAdapter(): ProductSearchUnifiedAdapter = mAdapter

    /**
     * 设置适配器监听器
     */
    private fun setupAdapters() {
        // 为适配器设置空视图
        mAdapter.setEmptyView(R.layout.mps_page_empty, getView()?.findViewById(R.id.rv_list))

        // 为适配器设置加载更多监听器
        mAdapter.setOnLoadMoreListener({
            // Load-more requests the page in pageNo without resetting it.
            searchData(false)
        }, getView()?.findViewById(R.id.rv_list))

        // The adapter gets the same personType so its items can be shown for the right side.
        mAdapter.personType = personType
        // A tap on the picture opens an image viewer starting at the first picture; null picUrls
        // becomes an empty list, and null name or code becomes empty text.
        mAdapter.setOnItemChildClickListener { adapter, view, position ->
            val bean = (adapter as ProductSearchUnifiedAdapter).data[position].product
            when (view.id) {
                R.id.iv_pic -> {
                    // 处理图片点击事件
                    PicDialog(mContext, null, ArrayList(bean.picUrls ?: emptyList()), 0)
                            .setName(bean.goodsName ?: "")
                            .setCode(bean.manufacturerCode ?: "")
                            .show()
                }
            }
        }

        // 设置适配器点击事件
        mAdapter.setOnItemClickListener { adapter, view, position ->
            chosePosition = position
            // The position is stored first so that the edited product that SkuAddActivity sends
            // back can replace this row.
            val bean = (adapter as ProductSearchUnifiedAdapter).data[position].product
            startActivity(
                Intent(mContext, SkuAddActivity::class.java)
                    .putExtra("productBean", bean as Parcelable)
                    .putExtra("personType", personType)
                    .putExtra("id", targetId)
            )
        }
        // An inline quantity edit updates the selection and the bottom total at once, without
        // opening SkuAddActivity.
        mAdapter.setEditNumDoneListener {
            dealChoseMap(it)
        }
        // This listener receives the product rather than a position, so the row is found by
        // identity (===); an equal but separate bean would not match.
        mAdapter.openSpecListener = { product ->
            chosePosition = mAdapter.data.indexOfFirst { it.product === product }
            startActivity(
                Intent(mContext, SkuAddActivity::class.java)
                    .putExtra("productBean", product as Parcelable)
                    .putExtra("personType", personType)
                    .putExtra("id", targetId)
            )
        }
    }

    /**
     * 将ProductBean列表转换为ProductSearchItemWrapper列表
     */
    private fun convertToWrapperList(products: List<ProductBean>?): List<ProductSearchItemWrapper> {
        // A null product list yields no rows, so setNewData shows the empty view and addData adds
        // nothing.
        if (products == null) {
            return emptyList()
        }
        // 2 为网格样式，1 为列表样式
        val viewType = if (isGridViewMode) 2 else 1
        // Every product of one response gets the same viewType, 2 for grid and 1 for list, taken
        // from the current mode.
        return products.map { ProductSearchItemWrapper(it, viewType) }
    }

    /**
     * Rebuilds the RecyclerView for list mode: listeners and decorations cleared, linear manager,
     * no padding, list spacing, and every wrapper re-tagged with viewType 1.
     */
    private fun switchToListView() {
        getView()?.findViewById<RecyclerView>(R.id.rv_list)?.let { rv ->
            // 移除之前的监听器
            rv.clearOnChildAttachStateChangeListeners()
            // 先移除所有decoration
            for (i in rv.itemDecorationCount - 1 downTo 0) {
                // Removing from the highest index down keeps the remaining indices valid while
                // decorations are dropped.
                rv.removeItemDecorationAt(i)
            }
            // 设置LayoutManager
            rv.layoutManager = LinearLayoutManager(mContext)
            // 清除padding
            rv.setPadding(0, 0, 0, 0)
            // 添加DefaultSpaceItemDecoration
            defaultSpaceItemDecoration?.let {
                rv.addItemDecoration(it)
            }
            // 更新所有现有数据的viewType
            var hasChanges = false
            // Wrappers are replaced rather than edited, and a full refresh is issued only when at
            // least one row actually changed type.
            mAdapter.data.forEachIndexed { index, wrapper ->
                if (wrapper.viewType != 1) {
                    mAdapter.data[index] = ProductSearchItemWrapper(wrapper.product, 1)
                    hasChanges = true
                }
            }
            if (hasChanges) {
                mAdapter.notifyDataSetChanged()
            }
            // 设置适配器
            rv.adapter = mAdapter
        }
    }

    /**
     * Mirror of switchToListView for grid mode: 3-span GridLayoutManager, 4dp side padding, grid
     * spacing, and viewType 2 on every row.
     */
    private fun switchToGridView() {
        getView()?.findViewById<RecyclerView>(R.id.rv_list)?.let { rv ->
            // 移除之前的监听器
            rv.clearOnChildAttachStateChangeListeners()

            // 先移除所有decoration
            for (i in rv.itemDecorationCount - 1 downTo 0) {
                rv.removeItemDecorationAt(i)
            }

            // 设置网格布局
            rv.layoutManager = GridLayoutManager(mContext, 3)

            // 设置左右内边距
            val padding = UIUtils.dip2px(GlobalApplication.getContext(), 4f)
            rv.setPadding(padding, 0, padding, 0)

            // 添加GridItemDecoration
            gridItemDecoration?.let { rv.addItemDecoration(it) }

            // 更新所有现有数据的viewType
            var hasChanges = false
            mAdapter.data.forEachIndexed { index, wrapper ->
                if (wrapper.viewType != 2) {
                    mAdapter.data[index] = ProductSearchItemWrapper(wrapper.product, 2)
                    hasChanges = true
                }
            }
            if (hasChanges) {
                mAdapter.notifyDataSetChanged()
            }

            // 设置适配器
            rv.adapter = mAdapter
        }
    }

    /**
     * 切换视图模式（列表/网格）
     */
    private fun toggleViewMode() {
        // Flips the mode, saves it, then rebuilds the list; the icon is set to the other mode so
        // it shows what the next tap does.
        isGridViewMode = !isGridViewMode

        // 保存到SharedPreferences
        SpUtils.saveBoolean(mContext, KEY_PRODUCT_SEARCH_VIEW_MODE, isGridViewMode)

        if (isGridViewMode) {
            switchToGridView()
            getView()?.findViewById<ImageView>(R.id.iv_list_view)?.setImageResource(R.mipmap.ic_list_black)
        } else {
            switchToListView()
            getView()?.findViewById<ImageView>(R.id.iv_list_view)?.setImageResource(R.mipmap.ic_grid_black)
        }
    }

    /**
     * Scan-originated events and events without a product are ignored. The returned product
     * replaces the row at chosePosition but keeps its viewType. dealChoseMap runs only when
     * chosePosition is set, even if that index is past the end of the list. An isDown flag submits
     * the whole selection straight away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSkuAddEvent(data: AddProductToSearchViewEvent) {
        val fromScan = data.fromScan
        if (fromScan == true) return
        if (data.product == null) return
        chosePosition?.let { pos ->
            if (pos < mAdapter.data.size) {
                val oldWrapper = mAdapter.data[pos]
                // 更新product但保持viewType
                mAdapter.data[pos] = ProductSearchItemWrapper(data.product!!, oldWrapper.viewType)
                mAdapter.notifyItemChanged(pos)
            }
            dealChoseMap(data.product!!)
        }
        if (data.isDown == true) {
            finishChoseProduct()
        }
    }

    /**
     * Closes this picker only for events flagged to finish and carrying the same personType, so a
     * picker for the other side stays open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSkuAddEvent(data: AddProductsEvent) {
        val finishSearchActivity = data.finishSearchActivity
        if (finishSearchActivity != true) return
        if (data.personType == personType) {
            finish()
        }
    }

    /**
     * Back handling: with nothing picked the activity closes, otherwise the selection is submitted
     * as with the OK button.
     */
    fun submitOnBack() {
        if (choseMap.isEmpty()) {
            activity?.finish()
            return
        }
        finishChoseProduct()
    }

    /**
     * A multi-spec product counts as picked when any of its specs has a selected count above zero,
     * and any other product when its num has a value. Keying by goodsId means re-editing a product
     * replaces its entry, and clearing it removes the entry.
     */
    fun dealChoseMap(prod: ProductBean) {
        val hasSelected = if (MultiSpecSelection.enabled(prod)) {
            MultiSpecSelection.selectedCount(prod) > 0
        } else {
            isEditHasValue(prod.num)
        }
        if (hasSelected) {
            choseMap[prod.goodsId] = prod
        } else {
            choseMap.remove(prod.goodsId)
        }
        updateBottomTotal()
    }

    /**
     * Sums three decimal strings with numAddStr over all picked products. For a plain product, a
     * positive num adds to the gross total and a negative one adds its absolute value to the
     * refund total; the signed value always goes to net. For example, nums "5" and "-2" give gross
     * 5, refund 2 and net 3. A num of zero only touches net.
     */
    private fun updateBottomTotal() {
        var grossQuantity = "0"
        var refundAbs = "0"
        var netQuantity = "0"
        choseMap.values.forEach { bean ->
            if (MultiSpecSelection.enabled(bean)) {
                grossQuantity = numAddStr(grossQuantity, MultiSpecSelection.saleQuantity(bean))
                refundAbs = numAddStr(refundAbs, MultiSpecSelection.refundQuantity(bean))
                netQuantity = numAddStr(netQuantity, MultiSpecSelection.netQuantity(bean))
            } else {
                val quantity = MpsUtils.toDouble(bean.num)
                if (quantity > 0) {
                    grossQuantity = numAddStr(grossQuantity, bean.num)
                } else if (quantity < 0) {
                    refundAbs = numAddStr(refundAbs, MpsUtils.abs(bean.num))
                }
                netQuantity = numAddStr(netQuantity, bean.num)
            }
        }
        val total = MpsUtils.changeValue(netQuantity)
        // The layout of the total is the same for both sides; only the gross label differs, 销 for
        // personType 1 and 采 otherwise.
        if (personType == 1) {
            getView()?.findViewById<TextView>(R.id.tv_total)?.text =
                "共：$total（ 销 ${MpsUtils.changeValue(grossQuantity)} 退 ${MpsUtils.changeValue(refundAbs)} ）"
        } else {
            getView()?.findViewById<TextView>(R.id.tv_total)?.text =
                "共：$total（ 采 ${MpsUtils.changeValue(grossQuantity)} 退 ${MpsUtils.changeValue(refundAbs)} ）"
        }
    }


    /**
     * Sort panel list; a tap always hides the panel first, and tapping the option already selected
     * changes nothing else.
     */
    private fun initSortAdapter() {
        sortAdapter = SortTagAdapter()
        getView()?.findViewById<MaxHeightRecycler>(R.id.rv_sort)?.layoutManager =
                LinearLayoutManager(mContext)
        getView()?.findViewById<MaxHeightRecycler>(R.id.rv_sort)?.adapter = sortAdapter
        getView()?.findViewById<MaxHeightRecycler>(R.id.rv_sort)?.itemAnimator = null
        sortAdapter?.setOnItemClickListener { adapter, _, position ->
            val bean = dataSort[position]
            // dataSort is read by position here; this works because onClick hands this same list
            // instance to the adapter.
            setSortRight(false)
            if (bean.isSelect) return@setOnItemClickListener
            dataSort.forEach { it.isSelect = false }
            bean.isSelect = true
            getView()?.findViewById<DrawableCenterTextView>(R.id.tv_enable)?.text = bean.name
                    ?: ""
            when (bean.id) {
                //排序
                "1", "2", "3", "4" -> {
                    // Options 1–4 set the sort order under tab "1". Option 5 switches to tab "3"
                    // and option 6 to tab "2", leaving the previous sort type in form.
                    form.chooseGoodsSortType = bean.id
                    form.chooseGoodsTabType = "1"
                }

                //最新销售
                "5" -> {
                    form.chooseGoodsTabType = "3"
                }
                // 购买记录
                "6" -> {
                    form.chooseGoodsTabType = "2"
                }
            }
            // Redraws every row so only the new option shows as selected, then reloads from page
            // 1.
            sortAdapter?.notifyDataSetChanged()
            searchData(true)
        }
    }

    /**
     * Opens the panel only when asked to show and the panel is currently hidden; every other call
     * closes it. A second tap on tv_enable therefore closes an open panel.
     */
    fun setSortRight(isShow: Boolean) {
        if (isShow && getView()?.findViewById<FrameLayout>(R.id.fl_sort)?.visibility == View.GONE) {
            ViewUtil.setRightDraw(
                getView()?.findViewById(R.id.tv_enable),
                R.mipmap.ic_up_gray
            )
            getView()?.findViewById<FrameLayout>(R.id.fl_sort)?.visibility = View.VISIBLE
        } else {
            ViewUtil.setRightDraw(
                getView()?.findViewById(R.id.tv_enable),
                R.mipmap.ic_down_gray
            )
            getView()?.findViewById<FrameLayout>(R.id.fl_sort)?.visibility = View.GONE
        }
    }

    /**
     * A query object shared by every filter and by searchData; its fields persist between
     * requests, so sort, category, supplier and keyword all add up.
     */
    val form = SimpleGoodsList(isEnable = 1, chooseGoodsSortType = "1", chooseGoodsTabType = "1")
    var dataSort = ArrayList<SortTagBean>()
    /**
     * Category entries shown by the filter dialog, refilled in place by getClassifyDataList.
     */
    var dataCustomize: MutableList<BaseFilterMultipleItem> = ArrayList()
    /**
     * LinkedHashMap keeps picks in the order they were first made, which decides the order of the
     * submitted lines.
     */
    val choseMap = LinkedHashMap<String?, ProductBean>()
    private var selectData = ArrayList<ProductBean>()

    /**
     * isFirst restarts at page 1; otherwise the current pageNo is requested. The keyword, the
     * enabled-only flag, the pick mode and a page size of 20 are rewritten on every call.
     */
    fun searchData(isFirst: Boolean) {
        if (isFirst) {
            pageNo = 1
        }
        form.searchParam = search
        form.isEnable = 1
        form.chooseGoodsWay = 1
        form.pageNo = pageNo
        form.pageSize = 20
        getView()?.findViewById<SwipeRefreshLayout>(R.id.srl_list)?.isRefreshing = true
        val flowable = MyRetrofit.create.getProductList(form).compose(RxSchedulers.compose())
        rxManager.subscribe(flowable.`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(
            Consumer { data: ResultData<ProductBean>? ->
                if (getView()?.findViewById<SwipeRefreshLayout>(R.id.srl_list) == null) return@Consumer
                // The response is dropped when the fragment's view no longer exists.
                getView()?.findViewById<SwipeRefreshLayout>(R.id.srl_list)?.isRefreshing = false
                if (data != null) {
                    //---------------------处理sku----------------------------------
                    data.list?.forEach {
                        // The server id is moved to goodsId and id is cleared, so choseMap keys
                        // and the SKU lookups below use goodsId. Supplier-side beans get purchase
                        // pricing before the common last-price, unit, stock and per-target price
                        // setup runs.
                        it.goodsId = it.id
                        it.id = null
                        if (personType == 2) {
                            it.setPurchaseUnitPrice()
                        }
                        it.handleLastPrice()
                        it.setDefUnit()
                        it.setDefStock()
                        it.handleManualChooseSkuPrice(targetId)

                        FloatingConversionUtils.configureFloatingConversionUnits(it, personType, true)
                    }
                    //---------------------处理已选----------------------------------
                    if (choseMap.isNotEmpty()) {
                        // Reapplies earlier picks to the freshly loaded beans, so a reload or a
                        // new search still shows the entered quantities.
                        data.list?.forEach {
                            val chosen = choseMap[it.goodsId]
                            if (chosen == null) {
                                return@forEach
                            }
                            if (MultiSpecSelection.enabled(it) && MultiSpecSelection.enabled(chosen)) {
                                // For multi-spec products, the inputs of each matching SKU (same
                                // SKU per sameSku) are copied over. num is then recomputed as the
                                // net quantity, and the fresh bean replaces the map entry, so
                                // later edits to the shown row are the ones submitted.
                                it.simpleGoodsSkuVOList?.forEach { sku ->
                                    chosen.simpleGoodsSkuVOList?.firstOrNull { MultiSpecSelection.sameSku(sku, it) }?.let { selected ->
                                        sku.selectInputNum = selected.selectInputNum
                                        sku.selectUnitName = selected.selectUnitName
                                        sku.selectPriceUnitName = selected.selectPriceUnitName
                                        sku.selectDealPrice = selected.selectDealPrice
                                    }
                                }
                                it.num = MultiSpecSelection.netQuantity(it)
                                choseMap[it.goodsId] = it
                            } else {
                                // Plain products copy num, and copy the price only when the
                                // earlier pick had one; the map entry stays the old bean.
                                it.num = chosen.num
                                if (!chosen.unitPrice.isNullOrEmpty()) {
                                    it.unitPrice = chosen.unitPrice
                                }
                            }
                        }
                    }
                    // 转换为ProductSearchItemWrapper列表
                    val wrapperList = convertToWrapperList(data.list)
                    if (isFirst) {
                        mAdapter.setNewData(wrapperList)
                        Log.d("ProductSearch", "searchData: 首次加载，数据=${data.list?.size}, adapter数据=${mAdapter.data.size}")
                    } else {
                        mAdapter.addData(wrapperList)
                        Log.d("ProductSearch", "searchData: 加载更多，数据=${data.list?.size}, adapter数据=${mAdapter.data.size}")
                    }
                    // Despite the name, this is the item count of this page: 13 items ends
                    // load-more, while exactly 20 lets one more page be requested.
                    val totalPages: Int = data.list?.size ?: 0
                    if (totalPages < 20) {
                        mAdapter.setEnableLoadMore(false)
                    } else {
                        mAdapter.loadMoreComplete()
                    }
                    // Runs after every successful response, so the first load leaves pageNo at 2
                    // for the next load-more.
                    pageNo++
                } else {
                    // A null body clears the list, showing the empty view, on a first load, and
                    // stops paging on load-more.
                    if (isFirst)
                        mAdapter.setNewData(null)
                    else
                        mAdapter.setEnableLoadMore(false)
                }
            },
            Consumer { e: Throwable ->
                hideLoadingDialog()
                // Only a failed load-more changes the adapter, marking it failed; a failed first
                // load keeps the rows already shown.
                getView()?.findViewById<SwipeRefreshLayout>(R.id.srl_list)?.isRefreshing = false
                if (!isFirst) {
                    mAdapter.loadMoreFail()
                }
                ToastUtils.showToast(e.message)
            })
        )
    }

    /**
     * Fetches up to 9999 categories for the current tenant in one page. The list is cleared before
     * it is refilled, so repeated calls don't duplicate entries. An "未分类" entry with id "-1" and a
     * type-2 "全部" entry are appended after the processed data.
     */
    private fun getClassifyDataList() {
        val map: HashMap<String?, Any?> = HashMap<String?, Any?>()
        map["pageNo"] = 1
        map["pageSize"] = 9999
        map["tenantId"] = MUserManager.getTenantId()

        val flowable = MyRetrofit.create.getClassifyDataList(map as Map<String, Any>).compose(RxSchedulers.compose())
        rxManager.subscribe(flowable.`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(
            Consumer {
                dataCustomize.clear()
                ClassifyDataUtils.processClassifyData(it ?: ArrayList(), dataCustomize)
                dataCustomize.add(
                    BaseFilterMultipleItem(
                        1,
                        1,
                        BaseFilterDataBean("未分类", "-1")
                    )
                )
                dataCustomize.add(
                    BaseFilterMultipleItem(
                        2,
                        BaseFilterDataBean(0, "全部", "-1", "", false, false)
                    )
                )
            },
            Consumer { e: Throwable? ->
                ToastUtils.showToast(e!!.message)
            }
        ))
    }

    /**
     * Turns the arrow up, builds the dialog on first use, then shows it.
     */
    private fun showDialogClassification() {
        setClassifySortRight(true)
        setFilterDataClassification()
        dialogClassification?.showDialog()
    }

    private fun setClassifySortRight(isShow: Boolean) {
        if (isShow) {
            ViewUtil.setRightDraw(
                getView()?.findViewById(R.id.tv_classify),
                R.mipmap.ic_up_gray
            )
        } else {
            ViewUtil.setRightDraw(
                getView()?.findViewById(R.id.tv_classify),
                R.mipmap.ic_down_gray
            )
        }
    }

    private fun setFilterDataClassification() {
        if (dialogClassification == null) {
            dialogClassification = BaseFilterListDialog(requireActivity()).initDialog()
                .setAngleMark(requireView().findViewById<TextView>(R.id.tv_filter_num2))
                .setCustomizeList(dataCustomize)
                .setItemClick(object : BaseFilterListDialog.FilterDialogCallback {
                    //列表选择的监听。
                    override fun getFilter(
                        startTimeS: String,
                        endTimeS: String,
                        backList: MutableList<BaseFilterDataBean>
                    ) {
                        // The category filter is rebuilt from scratch on each confirm. An entry
                        // with a childId adds that child with flag false, an entry labelled "全部"
                        // without one adds its parent with flag true, and any other entry is left
                        // out. The start and end times are ignored here.
                        setClassifySortRight(false)
                        form.categoryFilterAOList = ArrayList()
                        backList.forEach {
                            if (!it.childId.isNullOrEmpty()) {
                                form.categoryFilterAOList?.add(
                                    CategoryFilterAOBean(it.childId, false)
                                )
                            } else if (it.contentText == "全部") {
                                form.categoryFilterAOList?.add(
                                    CategoryFilterAOBean(it.parentId, true)
                                )
                            }
                        }
                        searchData(true)
                    }
                })
        }
    }

    /**
     * The customer side always hides the supplier filter. The supplier side shows it only when the
     * sensitive_supplier config is enabled, labelled with the preset supplier name or "全部供应商" when
     * no supplier id was passed.
     */
    private fun initSort() {
        when (personType) {
            1 -> {
                getView()?.findViewById<FrameLayout>(R.id.fl_supplier)?.visibility = View.GONE
            }

            2 -> {
                val sensitive = MpsUtils.configSensitiveIsEnable("sensitive_supplier")
                if(sensitive){
                    getView()?.findViewById<FrameLayout>(R.id.fl_supplier)?.visibility = View.VISIBLE
                }else{
                    getView()?.findViewById<FrameLayout>(R.id.fl_supplier)?.visibility = View.GONE
                }
                if (form.supplierId.isNullOrEmpty()) {
                    getView()?.findViewById<TextView>(R.id.tv_supplier)?.text = "全部供应商"
                } else {
                    getView()?.findViewById<TextView>(R.id.tv_supplier)?.text = form.supplierName
                }
            }
        }
    }


    /**
     * The four time and stock sorts are always offered. Option 5 is added only for personType 1,
     * and option 6 only when a customer id is set as well. Option 1 starts selected, matching the
     * initial chooseGoodsSortType of form.
     */
    fun setDataSort() {
        dataSort.clear()
        dataSort.add(
            SortTagBean(
                name = "创建时间降序",
                id = "1",
                isSelect = true,
                itemType = TYPE_SORT
            )
        )
        dataSort.add(
            SortTagBean(
                name = "创建时间升序",
                id = "2",
                isSelect = false,
                itemType = TYPE_SORT
            )
        )
        dataSort.add(
            SortTagBean(
                name = "库存降序",
                id = "3",
                isSelect = false,
                itemType = TYPE_SORT
            )
        )
        dataSort.add(
            SortTagBean(
                name = "库存升序",
                id = "4",
                isSelect = false,
                itemType = TYPE_SORT
            )
        )


        if (personType == 1) {
            dataSort.add(
                SortTagBean(
                    name = "最新销售",
                    id = "5",
                    isSelect = false,
                    itemType = TYPE_SORT
                )
            )
            if (!form.customerId.isNullOrEmpty()) {
                dataSort.add(
                    SortTagBean(
                        name = "购买记录",
                        id = "6",
                        isSelect = false,
                        itemType = TYPE_SORT
                    )
                )
            }
        }


    }

    /**
     * The drawer is configured once; its search box calls getSupplierDataList, which comes back
     * here and refills the same dialog.
     */
    private fun showHigherLevelDialog(list: ArrayList<SimpleSupplierDataBean>?, searchWord: String?) {
        if (employeesDialog == null) {
            employeesDialog = BaseDrawerDialog(mContext)
            employeesDialog?.initDialog()

            employeesDialog?.setTitle("筛选查询")
            employeesDialog?.setAllText("全部")
            employeesDialog?.setGoneAdd(true)
            //未选择
            employeesDialog?.setNotChooseVisible(true)
            employeesDialog?.initSearch(employeesDialog?.ownerActivity, "请输入供应商名称") {
                getSupplierDataList(it)
            }
        }
        // The current supplier is marked by comparing ids with form.supplierId. Choosing one
        // stores its id and name; the empty choice sets supplierId to "" and shows "全部供应商". Either
        // way the list reloads from page 1.
        employeesDialog?.initBisectAdapter(list, { it.name ?: "" }, { it.phone ?: "" }, { form.supplierId == it.id }, { _, i ->
            if (i != null) {
                form.supplierId = i.id
                form.supplierName = i.name
                getView()?.findViewById<TextView>(R.id.tv_supplier)?.text = i.name ?: ""
            } else {
                form.supplierId = ""
                getView()?.findViewById<TextView>(R.id.tv_supplier)?.text = "全部供应商"
            }

            searchData(true)
        })
        employeesDialog?.setSearchWord(searchWord)
        // Action code 2 opens the add screen with type 0 and personType 2; other codes are
        // ignored.
        employeesDialog?.setClickListener {
            when (it) {
                2 -> {
                    val intent = Intent(mContext, SimpleComeAndGoAddActivity::class.java)
                    intent.putExtra("type", 0)
                    intent.putExtra("personType", 2)
                    startActivity(intent)
                }
            }

        }
        employeesDialog?.showDialog()
    }


    /**
     * Loads enabled suppliers, up to 9999, matching searchWord; the supplier label passes "". The
     * loading dialog is hidden on both success and failure, and failures show nothing else.
     */
    private fun getSupplierDataList(searchWord: String? = null) {
        showLoadingDialog()
        val create = MyRetrofit.create
        val map: MutableMap<String?, Any?> = HashMap<String?, Any?>()
        map["pageNo"] = 1
        map["pageSize"] = 9999
        map["isEnable"] = true
        map["searchParam"] = searchWord
        val flowable = create.getSupplierDataList(map as Map<String, Any>).compose(RxSchedulers.compose())
        rxManager.subscribe(flowable.`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe(
            Consumer { data: ResultData<SimpleSupplierDataBean> -> hideLoadingDialog()

                showHigherLevelDialog(data.list, searchWord)
            },
            Consumer { e: Throwable? ->
                hideLoadingDialog()
            }
        ))
    }
}
