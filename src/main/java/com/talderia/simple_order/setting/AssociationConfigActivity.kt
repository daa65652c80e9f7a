/*
 * Lets the user choose whether order-entry suggestions show remaining stock and cost price, and
 * what label the cost price carries, then saves those choices to the server. Working copies of the
 * three settings start from the shared values in Constants. The option dialogs change them, and
 * the two update methods render them into the text views. Only after the server accepts the save
 * are the copies written back to Constants and the key-value store, so leaving without confirming
 * keeps the shared values unchanged.
 */
package com.talderia.simple_order.setting

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.KVUtils
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.drawer.BaseDrawerDialog
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.view.PurchasePriceConfigDialog
import com.talderia.simple_order.view.TipExampleDialog
import com.uber.autodispose.AutoDispose
import org.json.JSONObject

/**
 * 开单联想配置页面
 */
class AssociationConfigActivity : BaseActivity() {

    /**
     * Working copy of the stock setting, where 0 means shown and 1 means hidden. It differs from
     * Constants only until a save succeeds.
     */
    private var stockConfig: Int = Constants.associationStockShow
    private var costPriceConfig: Int = Constants.associationCostPriceShow
    private var costPriceNameConfig: String = Constants.associationCostPriceName

    private val kSurplusStockPicUrl = "https://assets.example/app/ic_order_associate_surplus_stock.webp"
    private val kCostPricePicUrl = "https://assets.example/app/ic_order_associate_cost_price.webp"

    /**
     * One row of the drawer list; value is the code that gets stored in stockConfig.
     */
    data class OptionItem(val name: String, val value: Int)

    override fun getLayoutId(): Int {
        return R.layout.activity_association_config
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "开单联想配置"
        initListener()
        loadConfig()
    }

    /**
     * Re-reads the shared values so the screen starts from the last saved state, then renders both
     * labels.
     */
    private fun loadConfig() {
        stockConfig = Constants.associationStockShow
        costPriceConfig = Constants.associationCostPriceShow
        costPriceNameConfig = Constants.associationCostPriceName
        updateStockText()
        updateCostPriceText()
    }

    private fun initListener() {
        findViewById<LinearLayout>(R.id.ll_stock).setOnClickListener { showStockOptionDialog() }
        findViewById<ImageView>(R.id.iv_stock_tip).setOnClickListener { showStockExampleDialog() }
        findViewById<LinearLayout>(R.id.ll_cost_price).setOnClickListener { showCostPriceOptionDialog() }
        findViewById<ImageView>(R.id.iv_cost_price_tip).setOnClickListener { showCostPriceExampleDialog() }
        findViewById<Button>(R.id.btn_confirm).setOnClickListener { saveConfig() }
    }

    private fun showStockOptionDialog() {
        val list = arrayListOf(OptionItem("显示", 0), OptionItem("隐藏", 1))
        val dialog = BaseDrawerDialog(this)
        dialog.apply {
            initDialog()
            setTitle("剩余库存")
            setGoneAdd()
            setVisibleClose()
            // The selector lambda marks the entry whose value equals the current setting. Picking
            // an entry only changes the working copy and its label; nothing is saved yet.
            initAdapter(list, { it.name }, { it.value == stockConfig }, { pos, item ->
                item?.let {
                    stockConfig = it.value
                    updateStockText()
                }
            })
            showDialog()
        }
    }

    private fun showCostPriceOptionDialog() {
        // The dialog gets true when the code is 0 and returns a Boolean plus the label text. The
        // Boolean is mapped back to 0 for shown and 1 for hidden.
        PurchasePriceConfigDialog(this, costPriceConfig == 0, costPriceNameConfig) { showCostPrice, customName ->
            costPriceConfig = if (showCostPrice) 0 else 1
            costPriceNameConfig = customName
            updateCostPriceText()
        }.show()
    }

    private fun showStockExampleDialog() {
        TipExampleDialog(this, "剩余库存-示例", kSurplusStockPicUrl).show()
    }

    private fun showCostPriceExampleDialog() {
        TipExampleDialog(this, "进货价-示例", kCostPricePicUrl).show()
    }

    private fun updateStockText() {
        // Any code other than 0 or 1 is displayed the same as 0.
        findViewById<TextView>(R.id.text_stock).text = when (stockConfig) {
            0 -> "显示"
            1 -> "隐藏"
            else -> "显示"
        }
    }

    private fun updateCostPriceText() {
        findViewById<TextView>(R.id.text_cost_price).text = when (costPriceConfig) {
            0 -> "显示"
            1 -> "隐藏"
            else -> "显示"
        }
    }

    private fun saveConfig() {
        // The three settings go as one JSON string under attribute, tagged with code
        // order_associate. The current setting id goes with them so the server edits that record.
        val attributeJson = JSONObject().apply {
            put("stock", stockConfig)
            put("costPrice", costPriceConfig)
            put("costPriceName", costPriceNameConfig)
        }

        val params = hashMapOf<String, Any?>(
            "id" to Constants.baseSettingId,
            "attribute" to attributeJson.toString(),
            "code" to "order_associate"
        )

        showLoadingDialog()
        // AutoDispose ties the request to the activity's scope, so a result that arrives after the
        // scope ends is not delivered to these callbacks.
        rxManager.subscribe(
            MyRetrofit.create.editBasisSetting(params as Map<String, Any>)
                .compose(RxSchedulers.compose<Long>())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(
                    {
                        hideLoadingDialog()
                        // Shared values and local storage change only on success, so other screens
                        // see the new settings only once the server has them. The returned id
                        // replaces the stored one.
                        Constants.associationStockShow = stockConfig
                        Constants.associationCostPriceShow = costPriceConfig
                        Constants.associationCostPriceName = costPriceNameConfig
                        Constants.baseSettingId = it
                        // A failure while writing local storage is swallowed, so the toast and
                        // finish still happen. The id is stored only when the response carries
                        // one.
                        try {
                            KVUtils.get().putInt(Constants.KEY_ASSOCIATION_STOCK_SHOW, stockConfig)
                            KVUtils.get().putInt(Constants.KEY_ASSOCIATION_COST_PRICE_SHOW, costPriceConfig)
                            KVUtils.get().putString(Constants.KEY_ASSOCIATION_COST_PRICE_NAME, costPriceNameConfig)
                            it?.let { id -> KVUtils.get().putLong(Constants.KEY_ASSOCIATION_BASE_SETTING_ID, id) }
                        } catch (_: Exception) {}
                        ToastUtils.showToast("保存成功")
                        finish()
                    },
                    {
                        hideLoadingDialog()
                        // On error the working copies stay as chosen and the screen stays open, so
                        // the user can confirm again.
                        ToastUtils.showToast(it.message ?: "保存失败")
                    }
                )
        )
    }

}
