/*
 * Shows one custom print template so the user can edit it, and saves the result through
 * MyRetrofit. initData loads the template detail by the "customId" extra into customPrintData, and
 * the rest of the screen reads and changes that one object. The success handler syncs the store
 * check flags, fills the views through afterCustomPrintDataGet, and then reduces the store list to
 * what will be saved. The copy-count dialogs and the CustomPrintSetEvent handler change entries in
 * customPrintData.links, matched by billType. The confirm button copies the name and interval into
 * the object and posts it. Leaving the screen asks the server to remove its content cache.
 */
package com.talderia.simple_order.print

import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.res.MenuEditTextView
import com.peltafen.res.MenuTextView
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.data.CustomPrintData
import com.talderia.core.data.CustomPrintSetEvent
import com.talderia.core.data.StoresList
import com.talderia.core.dialog.PSEditDialog
import com.talderia.core.utils.JumpUtil
import com.talderia.core.utils.MUserManager
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.uber.autodispose.AutoDispose
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One activity handles all the template clicks through its single onClick, and it also receives
 * CustomPrintSetEvent through the onEvent subscriber.
 */
class CustomTemplateCreateActivity<T> : BaseActivity(), View.OnClickListener {

    /**
     * Stays null until the detail request succeeds, so the safe calls make clicks before then do
     * nothing to the data.
     */
    var customPrintData: CustomPrintData? = null
    /**
     * Points to the same list object as customPrintData.stores, because the cast does not copy it,
     * so isCheck flags set here are seen through customPrintData as well.
     */
    var shopList: ArrayList<StoresList>? = null
    /**
     * Id of the store entry that the detail handler treats as "all stores" when it is first in the
     * list.
     */
    val allShopId = "0"

    override fun getLayoutId(): Int {
        return R.layout.activity_custom_template_create
    }

    override fun initData() {
        super.initData()
        // A missing or empty extra is passed on, and getCustomTemplatesDetail turns it into the
        // "-1" request.
        val customId = intent.getStringExtra("customId")
        getCustomTemplatesDetail(customId)
    }

    override fun initTitle() {
        super.initTitle()
        findViewById<TextView>(R.id.tv_title).text = "模板设置"
        findViewById<TextView>(R.id.tv_right).let {
            it.text = "设置模板"
            it.visibility = View.VISIBLE
        }
    }

    override fun initView() {
        super.initView()
        initListener()
    }

    /**
     * The name and interval are shown only for a template that already has an id, while the copy
     * counts are shown from links in every case.
     */
    fun afterCustomPrintDataGet() {
        if (!customPrintData?.id.isNullOrEmpty()) {
            val stores = customPrintData?.stores
            if (!stores.isNullOrEmpty()) {
                var designateStores = ""
                for (list in stores) {
                    if (list.checked == true) {
                        designateStores = if (TextUtils.isEmpty(designateStores)) {
                            list.name ?: ""
                        } else {
                            "${designateStores},${list.name}"
                        }
                    }
                }
            }
            findViewById<MenuEditTextView>(R.id.menu_name)?.text = customPrintData?.templateName
            findViewById<EditText>(R.id.et_interval)?.setText(MpsUtils.toString(customPrintData?.printInterval))
        }
        // Each link's copies go to the view that matches its billType, and billType values with no
        // matching view are skipped.
        customPrintData?.links?.forEach {
            setCopiesData(it.billType, MpsUtils.toString(it.copies))
        }
    }


    private fun getCustomTemplatesDetail(customId: String?) {
        // The "-1" id requests a blank template, and the success handler checks it again to treat
        // the result as new.
        val id = if (customId.isNullOrEmpty())"-1" else customId
        showLoadingDialog()
        rxManager.subscribe(
            MyRetrofit.create.customTemplatesDetail(id).compose(RxSchedulers.compose()).`as`(
                AutoDispose.autoDisposable(scopeProvider)
            )
                .subscribe({
                    hideLoadingDialog()
                    customPrintData = it
                    if (id == "-1") {// 新建模板：归属当前租户且非默认
                        customPrintData?.tenantId = MUserManager.getTenantId()
                        customPrintData?.isDefault = false
                    }
                    // isCheck starts as a copy of the server's checked flag, and the later steps
                    // change only isCheck until the list is rebuilt.
                    shopList = customPrintData?.stores as ArrayList<StoresList>?
                    shopList?.forEach { store ->
                        store.isCheck = store.checked
                    }
                    // Example: stores [{id "0", checked true}, {id "7", checked false}] leaves
                    // both with isCheck true.
                    if (shopList.isNullOrEmpty().not()) {
                        //选中“全部门店”时勾选所有门店
                        val firstId = shopList?.get(0)?.id
                        if (firstId  == allShopId && shopList?.get(0)?.isCheck == true) {
                            shopList?.forEach{
                                it.isCheck = true
                            }
                        }
                    }
                    // The views are filled before the store list is trimmed below, so
                    // afterCustomPrintDataGet still sees the full list.
                    afterCustomPrintDataGet()
                    // A default template is saved with no store list, and any other template keeps
                    // only the selected stores.
                    if (customPrintData?.isDefault == true) {
                        customPrintData?.stores = null
                    } else {
                        val storesList = ArrayList<StoresList>()

                        // Example: [{"0", checked}, {"7"}, {"9"}] becomes just [{"0"}], while
                        // [{"0"}, {"7", checked}, {"9"}] becomes [{"7"}]; each kept entry gets
                        // checked set from isCheck.
                        customPrintData?.stores?.let { stores ->

                            if (stores.isNotEmpty() && stores[0].isCheck == true && stores[0].id == allShopId) {
                                val store = stores[0]
                                store.checked = store.isCheck
                                storesList.add(store)
                            } else {
                                for (store in stores) {
                                    store.checked = store.isCheck
                                    if (store.isCheck == true) {
                                        storesList.add(store)
                                    }
                                }
                            }

                            customPrintData?.stores = storesList
                        }

                    }
                }, {
                    ToastUtils.showToast(it.message)
                    hideLoadingDialog()
                })
        )
    }

    private fun initListener() {
        findViewById<TextView>(R.id.tv_right).setOnClickListener(this)
        findViewById<MenuTextView>(R.id.et_copies_sale).setOnClickListener(this)
        findViewById<MenuTextView>(R.id.et_copies_warehouse).setOnClickListener(this)
        findViewById<MenuTextView>(R.id.et_copies_send).setOnClickListener(this)
        findViewById<MenuTextView>(R.id.et_copies_reserve_sale).setOnClickListener(this)
        findViewById<MenuTextView>(R.id.et_copies_allot).setOnClickListener(this)

        // The last copies row is shown and clickable only for a channel tenant, and for others it
        // is hidden.
        if (MUserManager.isChannelTenant()) {
            findViewById<MenuTextView>(R.id.et_copies_reserve_chain).visibility = View.VISIBLE
            findViewById<MenuTextView>(R.id.et_copies_reserve_chain).setOnClickListener(this)
        } else {
            findViewById<MenuTextView>(R.id.et_copies_reserve_chain).visibility = View.GONE

        }

        findViewById<Button>(R.id.btn_confirm).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_confirm -> {
                // The values from the views are written into customPrintData right before the
                // save, so edits made in the fields are kept only if the user confirms.
                customPrintData?.type = 1
                customPrintData?.templateName = findViewById<MenuEditTextView>(R.id.menu_name).text
                customPrintData?.printInterval =
                    MpsUtils.toInt(findViewById<EditText>(R.id.et_interval).text.toString())
                savePrintData()
            }
            R.id.tv_right -> {
                val id = customPrintData?.id
                val tenantId = customPrintData?.tenantId
                val links = customPrintData?.links
                // The web page gets only id, links and tenantId as JSON, and it reports content
                // choices back through CustomPrintSetEvent.
                JumpUtil.jumpH5WithTitleActivity(
                    "/app/print-custom.html#/print-custom",
                    "",
                    JSONUtil.objectToJson(CustomPrintData(id = id, links = links, tenantId = tenantId))
                )
            }

            // Each copies row passes a fixed billType to setCopies, and setCopiesData uses the
            // same values to map that type back to its view.
            R.id.et_copies_sale -> {
                setCopies(1, findViewById<MenuTextView>(R.id.et_copies_sale).text)
            }

            R.id.et_copies_warehouse -> {
                setCopies(3, findViewById<MenuTextView>(R.id.et_copies_warehouse).text)
            }

            R.id.et_copies_send -> {
                setCopies(21, findViewById<MenuTextView>(R.id.et_copies_send).text)
            }

            R.id.et_copies_reserve_sale -> {
                setCopies(22, findViewById<MenuTextView>(R.id.et_copies_reserve_sale).text)
            }

            R.id.et_copies_allot -> {
                setCopies(5, findViewById<MenuTextView>(R.id.et_copies_allot).text)
            }

            R.id.et_copies_reserve_chain -> {
                setCopies(30, findViewById<MenuTextView>(R.id.et_copies_reserve_chain).text)
            }

        }
    }

    /**
     * Posts the whole customPrintData, and on success it closes the screen, while on failure the
     * screen stays open with the error shown.
     */
    private fun savePrintData() {
        rxManager.subscribe(
            MyRetrofit.create.customPrintTemplatesAdd(customPrintData).compose(RxSchedulers.compose()).`as`(
                AutoDispose.autoDisposable(scopeProvider)
            )
                .subscribe({
                    hideLoadingDialog()
                    ToastUtils.showToast("保存成功")
                    finish()
                }, {
                    hideLoadingDialog()
                    ToastUtils.showToast(it.message)
                })
        )
    }

    /**
     * Opens a numeric dialog limited to two digits, prefilled with the current text or "1" when
     * that text is null.
     */
    fun setCopies(type: Int, copies: String?) {
        PSEditDialog(mContext).setTitle("设置打印份数")
            .setEditTextType(InputType.TYPE_CLASS_NUMBER)
            .setEditMaxLength(2).setEditTextValue(copies ?: "1")
            .setBtnOkListener(object : PSEditDialog.BtnListener {
                override fun onBtnOkClick(data: String, useInt: Boolean) {
                    // An empty or zero entry is ignored. A valid entry updates the view and the
                    // first link with the same billType, and if no link matches, only the view
                    // changes.
                    if (data.isNotEmpty() && data.toInt() != 0) {
                        setCopiesData(type, data)
                        customPrintData?.links?.find {
                            it.billType == type
                        }?.copies = MpsUtils.toInt(data)
                    }
                }
            }).show()
    }

    /**
     * A null type or a type outside the six handled values changes nothing.
     */
    fun setCopiesData(type: Int?, copies: String?) {
        if (type == 1) {
            findViewById<MenuTextView>(R.id.et_copies_sale).text = copies
        } else if (type == 3) {
            findViewById<MenuTextView>(R.id.et_copies_warehouse).text = copies
        } else if (type == 21) {
            findViewById<MenuTextView>(R.id.et_copies_send).text = copies
        } else if (type == 22) {
            findViewById<MenuTextView>(R.id.et_copies_reserve_sale).text = copies
        } else if (type == 5) {
            findViewById<MenuTextView>(R.id.et_copies_allot).text = copies
        }else if (type == 30) {
            findViewById<MenuTextView>(R.id.et_copies_reserve_chain).text = copies
        }
    }

    /**
     * Runs on the main thread and sets contentId on the first link whose billType matches the
     * event, doing nothing if none matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CustomPrintSetEvent) {
        customPrintData?.links?.find { it.billType == event.billType }?.contentId = event.contentId
    }

    /**
     * The cache removal is started before super.onDestroy and is tied to scopeProvider like the
     * other requests.
     */
    override fun onDestroy() {
        removeContentCache()
        super.onDestroy()
    }

    /**
     * Both the success and error results are ignored, so a failed removal is never shown to the
     * user.
     */
    private fun removeContentCache(){
        MyRetrofit.create.removeContentCache().compose(RxSchedulers.compose()).`as`(
            AutoDispose.autoDisposable(scopeProvider)
        )
            .subscribe({

            }, {

            })
    }
}
