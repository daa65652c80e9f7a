/*
 * Lets the user pick a new supplier (modifyType 1) or a new set of categories (modifyType 2) for
 * goods selected on an earlier screen, then sends one batch update for all of them. initData
 * restores the selection, filters and current values from Intent extras, and initView wires the
 * supplier row, the category row and the save button. The supplier path loads the supplier list
 * into a reusable drawer dialog, and a confirm dialog writes targetSupplierId and supplierName.
 * The category path loads the category tree into allClassifyDataList, edits only its
 * isSelectedLocal and isExpandLocal flags while the picker is open, and copies the result into
 * checkedClassifyDataMap only after the user confirms. batchModify builds the request from these
 * fields, and an EventBus supplier event can also set the target supplier.
 */
package com.talderia.simple_order.my

import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.ClassifyData
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.BtnMsgSingleListener
import com.talderia.core.dialog.CommonDialog
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.utils.JsonUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.RecyclerViewUtil
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.classify.AddClassifyDialog
import com.talderia.simple_order.classify.FirstLevelClassifyAdapter2
import com.talderia.simple_order.come_and_go.SimpleComeAndGoAddActivity
import com.talderia.simple_order.data.RefreshSupplierDataEvent
import com.talderia.simple_order.data.SimpleSupplierDataBean
import com.uber.autodispose.AutoDispose

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/*
* 批量修改商品：供应商、分类等
* */
class BatchModifyGoodsNextActivity : BaseActivity() {
    //类型：1供应商；2分类
    @JvmField
    internal var modifyType: Int = 0
    //选中的商品数量
    private var goodsQuantity = 0
    //当前搜索的关键字
    private var searchParam: String? = null
    //启用状态
    private var isEnable: Int = 0
    //当前选中的供应商ID
    private var supplierId: String? = null
    //当前选中的供应商名称
    @JvmField
    internal var supplierName: String? = null
    //选中的供应商ID
    @JvmField
    internal var targetSupplierId: String? = null

    //当前商品选中的分类数据（适用于分类修改），key是分类ID,value是分类数据
    private val checkedClassifyDataMap: MutableMap<String, ClassifyData> = LinkedHashMap()
    //分类数据源
    internal val allClassifyDataList = mutableListOf<ClassifyData>()

    //是否已经全选商品
    private var isAllChecked = false
    //选中的商品ID列表
    private val checkedGoodsIdList = arrayListOf<String>()
    //未选中的商品ID列表
    private val uncheckedGoodsIdList = arrayListOf<String>()

    /**
     * Created on the first supplier load and reused for later searches, so title, search box and
     * add button are set up once; getRefreshSupplierDataEvent dismisses it.
     */
    private var employeesDialog: BaseDrawerDialog? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_batch_modify_goods_next
    }

    /**
     * If the Intent is missing, every field keeps its default, modifyType stays 0 and no title
     * branch below runs.
     */
    override fun initData() {
        super.initData()
        val intent = intent
        if (null != intent) {
            modifyType = intent.getIntExtra("modifyType", 0)
            goodsQuantity = intent.getIntExtra("goodsQuantity", 0)
            searchParam = intent.getStringExtra("searchParam")
            isEnable = intent.getIntExtra("isEnable", 0)
            supplierId = intent.getStringExtra("supplierId")
            supplierName = intent.getStringExtra("supplierName")

            //当前选中的所有分类信息
            val classifyDataMapJsonString = intent.getStringExtra("checkedClassifyDataMap")
            // Cleared before parsing, so a malformed or missing extra leaves the map empty rather
            // than holding stale entries.
            checkedClassifyDataMap.clear()
            try {
                if (!classifyDataMapJsonString.isNullOrEmpty()) {
                    // The TypeToken keeps the generic type so deserialize returns a map keyed by
                    // category id; copying into the LinkedHashMap keeps the order putAll iterates
                    // in, which is the order of the joined names below.
                    val type = object : TypeToken<Map<String, ClassifyData>>() {}.type
                    val classifyDataMap = JsonUtil.deserialize<Map<String, ClassifyData>>(classifyDataMapJsonString, type)
                    if (!classifyDataMap.isNullOrEmpty()) {
                        checkedClassifyDataMap.putAll(classifyDataMap)
                    }
                }
            } catch (e: Exception) {
                // Each JSON extra has its own try, so one bad value empties only its own
                // collection while the other extras still load.
                e.printStackTrace()
            }

            // Decides which of the two id lists batchModify sends: the unchecked list when true,
            // the checked list otherwise.
            isAllChecked = intent.getBooleanExtra("isAllChecked", false)
            //已选中的商品ID
            val checkedGoodsIdListJsonString = intent.getStringExtra("checkedGoodsIdList")
            checkedGoodsIdList.clear()
            try {
                if (!checkedGoodsIdListJsonString.isNullOrEmpty()) {
                    // parseModelList is given the TypeToken object itself, while
                    // JsonUtil.deserialize above is given its Type.
                    val type = object : TypeToken<List<String>>() {}
                    val goodsIdList = JSONUtil.parseModelList(checkedGoodsIdListJsonString, type)
                    if (!goodsIdList.isNullOrEmpty()) {
                        checkedGoodsIdList.addAll(goodsIdList)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            //未选择的商品ID
            val uncheckedGoodsIdListJsonString = intent.getStringExtra("uncheckedGoodsIdList")
            uncheckedGoodsIdList.clear()
            try {
                if (!uncheckedGoodsIdListJsonString.isNullOrEmpty()) {
                    val type = object : TypeToken<List<String>>() {}
                    val goodsIdList = JSONUtil.parseModelList(uncheckedGoodsIdListJsonString, type)
                    if (!goodsIdList.isNullOrEmpty()) {
                        uncheckedGoodsIdList.addAll(goodsIdList)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The target starts as the supplier currently filtered on, so the drawer shows it as
        // checked and saving without a new pick sends the same id as both supplierId and
        // targetSupplierId.
        targetSupplierId = supplierId

        // Only 1 and 2 are handled; any other value leaves title and both rows as the layout
        // defines them.
        when (modifyType) {
            1 -> {
                findViewById<TextView>(R.id.tv_title).text = "批量修改供应商"

                findViewById<TextView>(R.id.tv_supplier).text = supplierName ?: ""
                findViewById<LinearLayout>(R.id.ll_supplier).visibility = View.VISIBLE

                findViewById<LinearLayout>(R.id.ll_classify).visibility = View.GONE
            }
            2 -> {
                findViewById<TextView>(R.id.tv_title).text = "批量修改分类"

                findViewById<LinearLayout>(R.id.ll_supplier).visibility = View.GONE

                // Example: a map holding categories named A and B gives "A、B"; an empty map gives
                // an empty label.
                val classify = checkedClassifyDataMap.map {
                    it.value.name
                }.joinToString("、")
                findViewById<TextView>(R.id.tv_classify).text = classify
                findViewById<LinearLayout>(R.id.ll_classify).visibility = View.VISIBLE
            }
        }
        // goodsQuantity is display only; the request identifies goods by the id lists and
        // isAllChecked.
        findViewById<TextView>(R.id.tv_goods_quantity).text = "选中 ${goodsQuantity} 件商品"
    }

    override fun initView() {
        super.initView()
        //选择供应商
        findViewById<LinearLayout>(R.id.ll_supplier).setOnClickListener {
            getSupplierDataList()
        }
        //选择分类
        findViewById<LinearLayout>(R.id.ll_classify).setOnClickListener {
            // The category tree is fetched again on every click; on failure getClassifyDataList
            // has already shown a toast and the picker is not opened.
            getClassifyDataList { isSuccess, newClassifyDataList ->
                if (isSuccess) {
                    updateClassifyData1(newClassifyDataList)
                    showChooseClassifyDialog()
                }
            }
        }
        //保存执行
        findViewById<TextView>(R.id.tv_save).setOnClickListener {
            batchModify()
        }
    }

    /*
    * 获取供应商数据
    * */
    private fun getSupplierDataList(searchWord: String? = null) {
        // Called without a word on the first click and with the typed text from the drawer's
        // search box, so every search is a new server request.
        showLoadingDialog()

        // Asks for enabled suppliers only, page 1 with up to 9999 rows, so all matches arrive in a
        // single response.
        rxManager.subscribe(MyRetrofit.create.getSupplierDataList(HashMap<String, Any?>().apply {
            put("pageNo", 1)
            put("pageSize", 9999)
            put("isEnable", true)
            put("searchParam", searchWord)
        } as Map<String, Any>).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            hideLoadingDialog()

            // searchWord is passed on so the reused drawer shows the term that produced this list.
            showHigherLevelDialog(it.list, searchWord)
        }, {
            hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }))
    }

    /**
     * Builds the drawer on first use, then rebinds its adapter with the latest list on every call.
     */
    private fun showHigherLevelDialog(
        list: ArrayList<SimpleSupplierDataBean>?, searchWord: String?
    ) {
        if (employeesDialog == null) {
            val dialog = BaseDrawerDialog(this)
            dialog.initDialog()
            dialog.setTitle("选择供应商")
            dialog.setGoneAdd(false)
            dialog.setNotChooseVisible(true)
            dialog.initSearch(this, "请输入供应商名称") {
                getSupplierDataList(it)
            }
            employeesDialog = dialog
        }

        // Rows show name and phone; a row is checked when its id equals targetSupplierId, so the
        // check follows the last confirmed pick.
        employeesDialog?.initBisectAdapter(list, {
            it.name ?: ""
        }, {
            it.phone ?: ""
        }, {
            it.id == targetSupplierId
        }) { _, item ->
            if (item != null) {
                //上次选择的不是选中数据才设置
                if (targetSupplierId != item.id) {
                    // Nothing changes until the user confirms; cancelling keeps the previous
                    // target, and tapping the already chosen supplier does nothing.
                    PSMsgDialog(mContext).setTitle_2("温馨提示").setMsg("是否将所选的供应商设为${item.name}？")
                        .setLeft("取消")
                        .setRight("确认").setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOkClick() {
                                targetSupplierId = item.id
                                supplierName = item.name

                                findViewById<TextView>(R.id.tv_supplier).text = item.name ?: ""
                            }
                        }).show()
                }
            } else {
                //这次是不选择
                if (!targetSupplierId.isNullOrEmpty()) {
                    // A null item is handled as clearing the supplier; the prompt appears only if
                    // a target is currently set.
                    PSMsgDialog(mContext).setTitle_2("温馨提示")
                        .setMsg("是否将所选的供应商设为空？")
                        .setLeft("取消")
                        .setRight("确认").setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOkClick() {
                                // Cleared to an empty string, not null, so batchModify sends "" as
                                // targetSupplierId and the check above skips a second prompt.
                                targetSupplierId = ""
                                supplierName = ""

                                findViewById<TextView>(R.id.tv_supplier).text = ""
                            }
                        }).show()
                }
            }
        }
        employeesDialog?.setSearchWord(searchWord)
        //添加按钮点击事件
        employeesDialog?.setClickListener {
            // Only code 2 is handled, opening the add-contact screen with type 0 and personType 2;
            // its result is not read here, and RefreshSupplierDataEvent is handled by
            // getRefreshSupplierDataEvent.
            when (it) {
                2 -> {
                    //添加供应商信息
                    startActivity(Intent(
                        mContext, SimpleComeAndGoAddActivity::class.java
                    ).apply {
                        putExtra("type", 0)
                        putExtra("personType", 2)
                    })
                }
            }
        }
        //显示供应商弹窗
        employeesDialog?.showDialog()
    }

    /*
    * 获取分类数据
    * */
    internal fun getClassifyDataList(resultCallback: ((Boolean, List<ClassifyData>?) -> Unit)? = null) {
        // The callback, when given, runs exactly once: true with the list on success, or false
        // with null after the error toast.
        showLoadingDialog()

        rxManager.subscribe(MyRetrofit.create.getClassifyDataList(HashMap<String, Any?>().apply {
            put("pageNo", 1)
            put("pageSize", 9999)
            // Requests the current tenant's categories, page 1 with up to 9999 rows.
            put("tenantId", MUserManager.getTenantId())
        } as Map<String, Any>).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            hideLoadingDialog()
            resultCallback?.invoke(true, it)
        }, {
            hideLoadingDialog()
            ToastUtils.showToast(it.message)

            resultCallback?.invoke(false, null)
        }))
    }

    /*
    * 更新本地分类数据:刷新数据时
    * */
    internal fun updateClassifyData1(newClassifyDataList: List<ClassifyData>?) {
        // Replaces the contents of the shared list and marks each top-level entry expanded and
        // unselected; child flags are left as loaded, and showChooseClassifyDialog reseeds
        // selection anyway.
        allClassifyDataList.clear()

        newClassifyDataList?.forEach {
            it.isExpandLocal = true
            it.isSelectedLocal = false

            allClassifyDataList.add(it)
        }
    }

    /*
    * 更新本地分类数据:刷新数据时
    * */
    internal fun updateClassifyData2(
        expandedClassifyIdMap: Map<String, Boolean>?,
        selectedClassifyIdMap: Map<String, Boolean>?,
        newClassifyDataList: List<ClassifyData>?
    ) {
        // Rebuilds the list after a reload and restores the previous flags by id, since the
        // reloaded objects carry none of the picker state.
        allClassifyDataList.clear()

        newClassifyDataList?.forEach {
            //更新前一次选中的
            it.isExpandLocal = (!expandedClassifyIdMap.isNullOrEmpty() && !it.id.isNullOrEmpty() && expandedClassifyIdMap[it.id] == true)

            it.isSelectedLocal = false

            // With an empty or null selected map the children are left as loaded and every
            // top-level entry stays unselected.
            if (!selectedClassifyIdMap.isNullOrEmpty()) {
                //一级分类是否选中
                if (!it.id.isNullOrEmpty() && selectedClassifyIdMap[it.id] == true) {
                    it.isSelectedLocal = true
                }
                //二级分类是否选中
                it.children?.filterNotNull()?.forEach { classChild ->
                    if (!classChild.id.isNullOrEmpty() && selectedClassifyIdMap[classChild.id] == true) {
                        classChild.isSelectedLocal = true
                    }
                }
            }

            allClassifyDataList.add(it)
        }
    }

    /*
    * 展示选择分类弹窗
    * */
    internal fun showChooseClassifyDialog() {
        // Full-screen picker; it edits only the flags on allClassifyDataList, and
        // checkedClassifyDataMap changes only through the ensure button and its confirm dialog.
        val contentView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_choose_classify, null)

        val tvAddClassify = contentView?.findViewById<TextView>(R.id.tv_add_classify)
        val ivClose = contentView?.findViewById<ImageView>(R.id.iv_close)
        val llClassifyNoChoose = contentView?.findViewById<LinearLayout>(R.id.ll_classify_no_choose)
        val tvClassifyNoChoose = contentView?.findViewById<TextView>(R.id.tv_classify_no_choose)
        val ivClassifyNoChooseSelected =
            contentView?.findViewById<ImageView>(R.id.iv_classify_no_choose_selected)

        val rvList = contentView?.findViewById<RecyclerView>(R.id.rv_list)
        val tvEnsure = contentView?.findViewById<TextView>(R.id.tv_ensure)

        val dialog = CommonDialog.Builder(this).setContentView(contentView)
            .setWindowWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setWindowHeight(ViewGroup.LayoutParams.MATCH_PARENT).setFocusable(true).show()

        //处理初始化数据
        allClassifyDataList.forEach {
            it.isSelectedLocal = (!it.id.isNullOrEmpty() && checkedClassifyDataMap[it.id] != null)
            it.isExpandLocal = true
            it.children?.filterNotNull()?.forEach { item ->
                item.isSelectedLocal =
                    (!item.id.isNullOrEmpty() && checkedClassifyDataMap[item.id] != null)
            }
        }
        // The no-choice row is shown as selected only when no category is currently checked.
        if (checkedClassifyDataMap.isNotEmpty()) {
            tvClassifyNoChoose?.setTextColor(Color.parseColor("#FF333333"))
            ivClassifyNoChooseSelected?.visibility = View.GONE
        } else {
            tvClassifyNoChoose?.setTextColor(Color.parseColor("#FF7468F2"))
            ivClassifyNoChooseSelected?.visibility = View.VISIBLE
        }

        val adapter = FirstLevelClassifyAdapter2()
        // Both levels report the toggled item, and updateClassifyNoChoose then decides whether the
        // no-choice row stays selected.
        adapter.setOnFirstLevelItemCheckedListener { _, item, _ ->
            updateClassifyNoChoose(item, tvClassifyNoChoose, ivClassifyNoChooseSelected)
        }
        adapter.setOnSecondLevelItemCheckedListener { _, item, _ ->
            updateClassifyNoChoose(item, tvClassifyNoChoose, ivClassifyNoChooseSelected)
        }
        adapter.setNewData(allClassifyDataList)
        RecyclerViewUtil.initRecyclerView(rvList!!, adapter)

        tvAddClassify?.setOnClickListener {
            val notCurrentClassifyDataList = mutableListOf<ClassifyData>()

            //默认一个为空的分类数据
            notCurrentClassifyDataList.add(ClassifyData("-100", "/",
                isSelectedLocal = true
            ))

            if (allClassifyDataList.isNotEmpty()) {
                val notCurrentClassifyDataList2 = allClassifyDataList.map {
                    ClassifyData(it.id, it.name,
                        isSelectedLocal = false
                    )
                }
                notCurrentClassifyDataList.addAll(notCurrentClassifyDataList2)
            }
            // The callback gets the ids of the created category; the tree is then reloaded so the
            // new entry appears.
            AddClassifyDialog(this, notCurrentClassifyDataList) { classifyIdList ->
                getClassifyDataList { isSuccess, newClassifyDataList ->
                    if (isSuccess) {
                        //保存上次选中的一级分类
                        val expandedClassifyIdMap = mutableMapOf<String, Boolean>()
                        //保存上次选中的一级分类和二级分类
                        val selectedClassifyIdMap = mutableMapOf<String, Boolean>()

                        //上次选择的数据
                        allClassifyDataList.forEach { classData ->
                            if (!classData.id.isNullOrEmpty()) {

                                //保存上次选中的一级分类
                                if (classData.isExpandLocal) {
                                    expandedClassifyIdMap[classData.id!!] = true
                                }


                                //一级分类是否选中
                                if (classData.isSelectedLocal) {
                                    selectedClassifyIdMap[classData.id!!] = true
                                }
                            }

                            //二级分类是否选中
                            classData.children?.filterNotNull()?.forEach { classChild ->
                                if (!classChild.id.isNullOrEmpty() && classChild.isSelectedLocal) {
                                    selectedClassifyIdMap[classChild.id!!] = true
                                }
                            }

                        }

                        updateClassifyData2(expandedClassifyIdMap, selectedClassifyIdMap,
                            newClassifyDataList
                        )

                        // The no-choice row is switched off because the new category is selected
                        // below.
                        tvClassifyNoChoose?.setTextColor(Color.parseColor("#FF333333"))
                        ivClassifyNoChooseSelected?.visibility = View.GONE

                        // One id means a new top-level category, which is expanded and selected;
                        // two ids are [parentId, childId], so the parent is expanded and only the
                        // child selected. Example: ["7", "15"] expands 7 and selects its child 15.
                        // Other sizes only restore the previous state.
                        when (classifyIdList.size) {
                            1 -> {
                                //说明新建的是一级分类
                                val newClassifyId = classifyIdList[0]
                                allClassifyDataList.find { parent ->
                                    return@find parent.id == newClassifyId
                                }?.apply {
                                    isExpandLocal = true
                                    isSelectedLocal = true
                                }
                            }

                            2 -> {
                                //说明新建的是二级分类
                                val newClassifyParentId = classifyIdList[0]
                                val newClassifyChildId = classifyIdList[1]

                                allClassifyDataList.find {
                                    return@find it.id == newClassifyParentId
                                }?.apply {
                                    isExpandLocal = true

                                    children?.filterNotNull()?.find { child ->
                                        return@find child.id == newClassifyChildId
                                    }?.apply {
                                        isSelectedLocal = true
                                    }
                                }
                            }
                        }

                        // A full refresh is used because flags on many rows may have changed after
                        // the reload.
                        adapter.notifyDataSetChanged()
                    }
                }
            }.show()
        }
        ivClose?.setOnClickListener {
            dialog.dismiss()
        }
        llClassifyNoChoose?.setOnClickListener {
            // Clears every flag in the adapter's data; checkedClassifyDataMap stays untouched
            // until ensure is confirmed.
            adapter.data.forEach {
                //一级
                it.isSelectedLocal = false
                //二级
                it.children?.filterNotNull()?.forEach { child ->
                    child.isSelectedLocal = false
                }
            }
            adapter.notifyDataSetChanged()

            tvClassifyNoChoose?.setTextColor(Color.parseColor("#FF7468F2"))
            ivClassifyNoChooseSelected?.visibility = View.VISIBLE
        }
        tvEnsure?.setOnClickListener {
            //最新选择的分类数据，key是分类ID,value是分类数据
            val newCheckedClassifyDataMap = LinkedHashMap<String, ClassifyData>()
            allClassifyDataList.forEach { classData ->
                //一级
                if (classData.isSelectedLocal && !classData.id.isNullOrEmpty()) {
                    newCheckedClassifyDataMap[classData.id ?: ""] = classData
                }
                //二级
                classData.children?.filterNotNull()?.forEach { classChild ->
                    if (classChild.isSelectedLocal && !classChild.id.isNullOrEmpty()) {
                        newCheckedClassifyDataMap[classChild.id ?: ""] = classChild
                    }
                }
            }

            // The picker closes before the confirm dialog; cancelling there discards the edits,
            // and the next open reseeds from checkedClassifyDataMap.
            dialog.dismiss()
            if (newCheckedClassifyDataMap.isNotEmpty()) {
                PSMsgDialog(mContext).setTitle_2("温馨提示")
                    .setMsg("是否将所选的分类设为${newCheckedClassifyDataMap.map {
                        it.value.name
                    }.joinToString("、")}？").setLeft("取消").setRight("确认")
                    .setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            updateClassify(newCheckedClassifyDataMap)
                        }
                    }).show()
            } else {
                PSMsgDialog(mContext).setTitle_2("温馨提示")
                    .setMsg("是否将所选的分类设为空？")
                    .setLeft("取消").setRight("确认")
                    .setBtnOkListener_2(object : BtnMsgOkListener {
                        override fun onBtnOkClick() {
                            // An empty map clears the selection, so batchModify then sends an
                            // empty targetCategoryIds list.
                            updateClassify(newCheckedClassifyDataMap)
                        }
                    }).show()
            }
        }
    }

    /**
     * Shows the no-choice row as selected only when the toggled item was deselected and no other
     * category at either level is still selected; otherwise it switches the row off or leaves it
     * as it is.
     */
    private fun updateClassifyNoChoose(
        item: ClassifyData,
        tvClassifyNoChoose: TextView?,
        ivClassifyNoChooseSelected: ImageView?
    ) {
        if (item.isSelectedLocal) {
            tvClassifyNoChoose?.setTextColor(Color.parseColor("#FF333333"))
            ivClassifyNoChooseSelected?.visibility = View.GONE
        } else {
            var isSelected = false
            allClassifyDataList.forEach {
                if (it.isSelectedLocal) {
                    isSelected = true
                    // return@forEach ends only the current lambda call, so the scan still visits
                    // every entry; the flag it leaves is the same.
                    return@forEach
                } else {
                    if (!it.children.isNullOrEmpty()) {
                        it.children!!.filterNotNull().forEach { child ->
                            if (child.isSelectedLocal) {
                                isSelected = true
                                return@forEach
                            }
                        }
                    }
                }
            }

            if (!isSelected) {
                tvClassifyNoChoose?.setTextColor(Color.parseColor("#FF7468F2"))
                ivClassifyNoChooseSelected?.visibility = View.VISIBLE
            }
        }
    }

    /*
    * 更新分类
    * */
    internal fun updateClassify(newSelectedClassifyDataMap: Map<String, ClassifyData>) {
        //更新选择的分类
        checkedClassifyDataMap.clear()
        // Replaces the whole selection rather than merging, and the label shows the names in the
        // map's order.
        checkedClassifyDataMap.putAll(newSelectedClassifyDataMap)
        val classify = newSelectedClassifyDataMap.map {
            it.value.name
        }.joinToString("、")
        findViewById<TextView>(R.id.tv_classify).text = classify
    }

    /*
    * 批量修改商品
    * */
    private fun batchModify() {
        // The loading dialog is hidden in both the success and the error branch.
        showLoadingDialog()

        rxManager.subscribe(MyRetrofit.create.batchUpdate2(HashMap<String, Any?>().apply {
            set("checkAll", isAllChecked)
            // Example: all goods checked with g3 unticked sends checkAll true and
            // excludeGoodsIdList ["g3"]; otherwise only the ticked ids go in goodsIdList.
            if (isAllChecked) {
                set("excludeGoodsIdList", uncheckedGoodsIdList)
            } else {
                set("goodsIdList", checkedGoodsIdList)
            }

            set("searchParam", searchParam)
            set("isEnable", isEnable)

            // searchParam and isEnable are sent in both cases; a modifyType other than 1 or 2
            // sends no operateType and no target.
            when (modifyType) {
                1 -> {
                    set("operateType", 4)
                    set("supplierId", supplierId)
                    set("targetSupplierId", targetSupplierId)
                }
                2 -> {
                    set("operateType", 3)
                    set("targetCategoryIds", checkedClassifyDataMap.entries.map {
                        it.key
                    })
                }
            }
        } as Map<String, Any>).compose(RxSchedulers.compose()).`as`(AutoDispose.autoDisposable(scopeProvider)).subscribe({
            hideLoadingDialog()

            // Single-button notice that ignores touches outside it; the list screen opens only
            // after the user taps it.
            PSMsgDialog(mContext).setTitle_2("温馨提示").setSingle("确认")
                .setMsg("后台正在处理中，请稍后刷新页面获取最新数据").setBtnSingleListener_2(object :
                    BtnMsgSingleListener {
                    override fun onBtnOkClick() {
                        //跳转到列表页面刷新数据
                        val intent =
                            Intent(this@BatchModifyGoodsNextActivity, SimpleGoodsManageActivity::class.java)
                        // The type extra tells SimpleGoodsManageActivity which kind of batch
                        // change was made; this activity is not finished here.
                        when (modifyType) {
                            1 -> {
                                intent.putExtra("type", "batch_modify_supplier")
                            }
                            2 -> {
                                intent.putExtra("type", "batch_modify_classify")
                            }
                        }
                        startActivity(intent)
                    }
                }).show().setCanceledOnTouchOutside(false)
        }, {
            hideLoadingDialog()
            ToastUtils.showToast(it.message)
        }))
    }

    /*=======================================刷新供应商：订阅收到供应商信息，使用对应的界面=======================================*/

    /**
     * 供应商信息修改
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getRefreshSupplierDataEvent(event: RefreshSupplierDataEvent) {
        // Unlike the drawer path, a non-null supplier from the event is applied at once with no
        // confirm dialog, and the open drawer is dismissed.
        if (event.data != null) {
            employeesDialog?.dismiss()

            targetSupplierId = event.data?.id
            supplierName = event.data?.name
            findViewById<TextView>(R.id.tv_supplier).text = event.data?.name ?: ""
        }
    }
}
