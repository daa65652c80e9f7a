/*
 * Collects a mall store name and a linked sales store in a full-screen dialog, then saves them
 * through the server. Tapping the store field fetches the permitted stores and lists them in a
 * reusable drawer with local search. Picking a store loads its warehouse name. Confirming
 * validates the input, checks whether the name is already taken (asking before saving a
 * duplicate), saves, passes the server's string to the caller and closes. initDialog must run
 * before the buttons respond, and every request is tracked by the one rxManager.
 */
package com.talderia.core.view

import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.peltafen.common.GlobalApplication
import com.peltafen.common.http.RxManager
import com.peltafen.common.http.RxSchedulers
import com.peltafen.utils.utils.ToastUtils
import com.peltafen.utils.utils.UIUtils
import com.talderia.core.R
import com.talderia.core.data.EmployeeStoreIsData
import com.talderia.core.data.ShopBean
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.core.service.CommonRetrofit
import com.talderia.core.utils.MUserManager

class AddStoreDialog(context: Context, activity: Activity) : AlertDialog(context){

    lateinit var tv_select_store: TextView
    lateinit var tv_warehouse: TextView
    lateinit var et_store_name: EditText
    lateinit var ll_tips_store: LinearLayout
    lateinit var ll_tips_storage: LinearLayout
    lateinit var tv_cancel: TextView
    lateinit var tv_sure: TextView
    lateinit var cl_all: ConstraintLayout
    private val mContext = context
    private val mActivity = activity
    /**
     * Set together with selectStoreName by setSelectData; the confirm button will not save while
     * this is null.
     */
    var selectStoreId: String? = null
    var selectStoreName: String? = null
    /**
     * Last store list fetched from the server, kept so searches filter it locally without another
     * request.
     */
    var storeList: ArrayList<ShopBean>? = null
    var rxManager = RxManager()
    /**
     * Created on first use and reused after that, so its search callback is wired only once.
     */
    var storeDialog: BaseDrawerDialog? = null

    init {
        val view = View.inflate(context, R.layout.dialog_add_store, null)
        this.tv_select_store = view.findViewById<TextView>(R.id.tv_select_store)
        this.tv_warehouse = view.findViewById<TextView>(R.id.tv_warehouse)
        this.et_store_name = view.findViewById<EditText>(R.id.et_store_name)
        this.ll_tips_store = view.findViewById<LinearLayout>(R.id.ll_tips_store)
        this.ll_tips_storage = view.findViewById<LinearLayout>(R.id.ll_tips_storage)
        this.tv_cancel = view.findViewById<TextView>(R.id.tv_add_store_cancel)
        this.tv_sure = view.findViewById<TextView>(R.id.tv_add_store_sure)
        this.cl_all = view.findViewById<ConstraintLayout>(R.id.cl_all)
        setView(view)
        setCancelable(true)
        val window = getWindow()
        window?.setBackgroundDrawable(
            ColorDrawable(
                UIUtils.getColor(
                    GlobalApplication.getContext(),
                    R.color.color_00000000
                )
            )
        )
        // -1 is MATCH_PARENT for both width and height, so the inflated layout fills the window
        // over the transparent background set above.
        window?.setLayout(-1, -1)
    }

    /**
     * Returns this so it can be chained with show(); until it runs, none of the click listeners
     * exist.
     */
    fun initDialog(listener: (String) -> Unit) : AddStoreDialog{
        initListener(listener)
        return this
    }

    private fun initListener(listener: (String) -> Unit){
        // Prefilled with the tenant name, so the empty-name check below only fires if the user
        // clears the field.
        et_store_name.setText(MUserManager.getTenantName())
        ll_tips_store.setOnClickListener { ToastUtils.showToast("关联小白开单中的店铺，作为销售店铺") }
        ll_tips_storage.setOnClickListener { ToastUtils.showToast("此仓库的库存作为微商城店铺的库存") }
        tv_select_store.setOnClickListener { getPermissionStoreData() }
        tv_cancel.setOnClickListener { this@AddStoreDialog.dismiss() }
        tv_sure.setOnClickListener {
            val addStoreName = et_store_name.text.toString()
            if (addStoreName.isEmpty()){
                ToastUtils.showToast("请输入商户店铺名称")
                return@setOnClickListener
            }
            if (selectStoreId == null || selectStoreName == null){
                ToastUtils.showToast("请选择关联店铺")
                return@setOnClickListener
            }
            checkOnlyStoreName(addStoreName,selectStoreId!!, selectStoreName!!, listener)
        }
    }

    /**
     * Public so a caller can preselect a store; storageName is only displayed and is not kept.
     */
    fun setSelectData(storeId: String?,storeName: String?,storageName : String?){
        this.selectStoreId = storeId
        this.selectStoreName = storeName
        tv_select_store.text = storeName
        tv_warehouse.text = storageName
    }

    /**
     * 获取店铺数据
     */
    private fun getPermissionStoreData() {
        // Asks for page 1 with a page size of 9999, which in practice returns the whole list; only
        // enabled, unexpired stores are requested.
        val eidMap = HashMap<String, Any>()
        eidMap["pageNo"] = "1"
        eidMap["pageSize"] = 9999
        eidMap["isEnable"] = true
        eidMap["isExpire"] = false
        // Fetches again on every tap; on failure the error message is toasted and no list is
        // shown.
        rxManager.subscribe(CommonRetrofit.create.getPermissionStoreData(eidMap).compose(RxSchedulers.compose()).subscribe({ result ->
            storeList = result.list
            showStoreDialog(result.list)
        }, { e -> ToastUtils.showToast(e.message) }))
    }

    private fun showStoreDialog(list: ArrayList<ShopBean>?, searchWord: String? = null) {
        if (storeDialog == null){
            storeDialog = BaseDrawerDialog(mContext)
            storeDialog!!.initDialog()
            storeDialog!!.setTitle("请选择店铺")
            storeDialog!!.setVisibleClose()
            storeDialog!!.initSearch(mActivity,"请输入店铺名称") {
                //搜索
                searchStores(it)
            }
        }
        // The adapter is rebound on every call, keyed by store id, with the current selectStoreId
        // marked as selected.
        storeDialog!!.initAdapter(list,
            { store -> store.id.orEmpty() },
            { store -> store.id == selectStoreId },
            { view, storeInfo ->
                if (storeInfo != null) {
                    onStoreSelectClick(storeInfo)
                }
            })
        // Keeps the typed search text visible after the list is rebuilt from a search.
        storeDialog!!.setSearchWord(searchWord)
        storeDialog!!.showDialog()
    }

    /**
     * 点击店铺
     */
    fun onStoreSelectClick(shopBean: ShopBean) {
        // The id is stored at once, but the name and field text change only when the lookup
        // returns a non-null result.
        selectStoreId = shopBean.id
        rxManager.subscribe(CommonRetrofit.create.getModifyShopdata(shopBean.id ?: return)
            .compose(RxSchedulers.compose()).subscribe({ s ->
                if (s != null) {
                    setSelectData(shopBean.id,shopBean.storeName,s.storageName)
                }
            }, { throwable -> ToastUtils.showToast(throwable.message) }))
    }


    private fun searchStores(searchData: String) {
        // An empty search keeps every store that has a name. A non-empty search also needs a
        // non-empty id: searching "A" keeps {name "A1", id "7"} but drops {name "A1", id ""}. If
        // storeList is null, the list passed on is null.
        val list = storeList?.filter {
            it.storeName != null && it.storeName!!.contains(searchData) && (searchData.isEmpty() || !it.id.isNullOrEmpty())
        }
        showStoreDialog(list as java.util.ArrayList<ShopBean>?,searchData)
    }

    /**
     * 校验商户店铺名称是否重复
     */
    private fun checkOnlyStoreName(addStoreName: String,selectStoreId: String, storeName: String,listener: (String) -> Unit) {
        rxManager.subscribe(CommonRetrofit.create.checkOnlyStoreName(addStoreName)
            .compose(RxSchedulers.compose())
            .subscribe({ s ->
                if (s.data == true) {
                    saveStoreInfo(addStoreName,selectStoreId,storeName,listener)
                } else {
                    PSMsgDialog(mContext)
                        .setMsg("该名称的微商城店铺已存在，是否确定继续保存？")
                        .setBtnOkListener_2(object : BtnMsgOkListener {
                            override fun onBtnOkClick() {
                                saveStoreInfo(addStoreName,selectStoreId, storeName,listener)
                            }
                        })
                        .show()
                }
            }, { throwable -> ToastUtils.showToast(throwable.message) }))

    }


    /**
     * 保存商城店铺信息
     */
    internal fun saveStoreInfo(addStoreName: String,selectStoreId: String, storeName: String,listener: (String) -> Unit) {
        val nowStoreBean = EmployeeStoreIsData(
            addStoreName = addStoreName,
            bindStoreId = selectStoreId,
            bindStoreName = storeName)
        // On success the listener gets the server's string and the dialog closes. On failure only
        // a toast appears and the dialog stays open for another try.
        rxManager.subscribe(CommonRetrofit.create.mallInfoSave(nowStoreBean)
            .compose(RxSchedulers.compose())
            .subscribe({ s ->
                listener(s)
                this@AddStoreDialog.dismiss() }, { throwable -> ToastUtils.showToast(throwable.message) }))
    }
}
