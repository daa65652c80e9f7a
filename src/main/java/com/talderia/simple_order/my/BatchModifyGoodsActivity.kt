/*
 * Shows the batch-modify screen for goods chosen on the previous page and works entirely from that
 * page's Intent extras. initData reads the selected count and hides the auxiliary-stock row unless
 * floating conversion is enabled in the system config. The supplier and category rows pass the
 * incoming extras plus a modify type on to BatchModifyGoodsNextActivity. The auxiliary-stock row
 * asks for confirmation and then builds an operateType 5 request from the same extras. It sends
 * the request through batchUpdate2 behind a loading dialog, and on success posts a delayed-refresh
 * event and opens SimpleGoodsManageActivity.
 */
package com.talderia.simple_order.my

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.peltafen.common.base.BaseActivity
import com.peltafen.common.http.RxSchedulers
import com.peltafen.common.utils.JSONUtil
import com.peltafen.utils.utils.ToastUtils
import com.talderia.core.constants.Constants
import com.talderia.core.data.ClassifyData
import com.talderia.core.data.DelayRefreshEvent
import com.talderia.core.dialog.BtnMsgOkListener
import com.talderia.core.dialog.BtnMsgSingleListener
import com.talderia.core.dialog.PSMsgDialog
import com.talderia.core.utils.JsonUtil
import com.talderia.core.utils.MpsUtils
import com.talderia.simple_order.MyRetrofit
import com.talderia.simple_order.R
import com.talderia.simple_order.form.CategoryFilterAOBean
import com.uber.autodispose.AutoDispose
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

/**
 * 批量修改商品页面
 * 点击"供货商"/"分类" → 跳转下一级选择页
 * 点击"刷新辅助库存"→ 二次确认弹窗 → 调用批量修改接口（operateType=5）
 */
class BatchModifyGoodsActivity : BaseActivity() {

    /**
     * These values travel to the next page as the "modifyType" extra; this screen only ever sends
     * SUPPLIER or CLASSIFY.
     */
    companion object {
        /** 批量修改类型：供应商 */
        const val MODIFY_TYPE_SUPPLIER = 1
        /** 批量修改类型：分类 */
        const val MODIFY_TYPE_CLASSIFY = 2
        /** 批量修改类型：无 */
        const val MODIFY_TYPE_NONE = 0
    }

    /** 选中商品件数 */
    private var goodsQuantity = 0

    override fun getLayoutId(): Int = R.layout.activity_batch_modify_goods

    override fun initData() {
        super.initData()
        // 接收上级页面传递过来的商品数量
        goodsQuantity = intent?.getIntExtra("goodsQuantity", 0) ?: 0
        // 设置标题
        findViewById<TextView>(R.id.tv_title).text = "批量修改商品"
        // 设置选中件数文案
        findViewById<TextView>(R.id.tv_goods_quantity).text = "选中 $goodsQuantity 件商品"
        // 根据浮动换算配置，控制"刷新辅助库存"入口的显示隐藏
        findViewById<LinearLayout>(R.id.ll_refresh_auxiliary_stock).visibility =
            if (isFloatingConversionEnabled()) View.VISIBLE else View.GONE
    }

    override fun initView() {
        super.initView()
        // 点击"供货商"整行 → 跳转下一级选择页
        findViewById<LinearLayout>(R.id.ll_supplier).setOnClickListener {
            jumpToBatchModifyGoodsNextActivity(MODIFY_TYPE_SUPPLIER)
        }
        // 点击"分类"整行 → 跳转下一级选择页
        findViewById<LinearLayout>(R.id.ll_classify).setOnClickListener {
            jumpToBatchModifyGoodsNextActivity(MODIFY_TYPE_CLASSIFY)
        }
        // 点击"刷新辅助库存"整行 → 二次确认弹窗 → 调用批量修改接口
        findViewById<LinearLayout>(R.id.ll_refresh_auxiliary_stock_item).setOnClickListener {
            showRefreshAuxiliaryStockConfirm()
        }
    }

    /**
     * 跳转下一级选择页，将商品信息 + 修改类型透传
     */
    private fun jumpToBatchModifyGoodsNextActivity(modifyType: Int) {
        // The incoming extras Bundle is reused, so every selection extra passes on unchanged. If
        // the launching intent had no extras, the let block is skipped and modifyType is not sent
        // at all.
        val intent = Intent(this, BatchModifyGoodsNextActivity::class.java)
        (getIntent().extras)?.let {
            it.putInt("modifyType", modifyType)
            intent.putExtras(it)
        }
        startActivity(intent)
    }

    /**
     * 二次确认弹窗
     * 取消 → 弹窗消失；确定 → 调用批量修改接口
     */
    private fun showRefreshAuxiliaryStockConfirm() {
        PSMsgDialog(this)
            .setTitle_2("温馨提示")
            .setMsg("是否更新已选商品的辅助库存数？辅助库存（仅展示，不参与出库、成本、库存核算等业务运算）")
            .setLeft("取消").setRight("确定")
            .setBtnOkListener_2(object : BtnMsgOkListener {
                override fun onBtnOkClick() {
                    refreshAuxiliaryStock()
                }
            })
            .show()
    }

    /**
     * 调用批量修改接口（operateType=5：刷新辅助库存）
     * 参数复用上一页传过来的 Intent 字段
     */
    private fun refreshAuxiliaryStock() {
        // Missing or unparsable extras fall back to false or to an empty collection, so the
        // request is still built in every case.
        val isAllChecked = intent?.getBooleanExtra("isAllChecked", false) ?: false
        val checkedGoodsIdList = parseStringList(intent?.getStringExtra("checkedGoodsIdList"))
        val uncheckedGoodsIdList = parseStringList(intent?.getStringExtra("uncheckedGoodsIdList"))
        val checkedClassifyDataMap = parseClassifyDataMap(intent?.getStringExtra("checkedClassifyDataMap"))

        val reqBody = HashMap<String, Any?>()
        reqBody["operateType"] = "5"
        reqBody["checkAll"] = isAllChecked
        // With select-all the server gets only the exclusions, otherwise only the explicit ids.
        // For example, isAllChecked=true with uncheckedGoodsIdList ["a"] sends checkAll=true and
        // excludeGoodsIdList=["a"], and no goodsIdList key.
        if (isAllChecked) {
            reqBody["excludeGoodsIdList"] = uncheckedGoodsIdList
        } else {
            reqBody["goodsIdList"] = checkedGoodsIdList
        }
        reqBody["searchParam"] = intent?.getStringExtra("searchParam")
        reqBody["isEnable"] = intent?.getIntExtra("isEnable", 0)
        reqBody["supplierId"] = intent?.getStringExtra("supplierId")
        // Each selected category key becomes one filter, flagged true when its ClassifyData
        // parentId is null or empty. The list follows the map's insertion order.
        reqBody["categoryFilterAOList"] = checkedClassifyDataMap.map { (key, value) ->
            CategoryFilterAOBean(key, value.parentId.isNullOrEmpty())
        }

        showLoadingDialog()
        // rxManager holds the subscription, and AutoDispose ties it to scopeProvider. Both
        // callbacks close the loading dialog before doing anything else.
        rxManager.subscribe(
            MyRetrofit.create.batchUpdate2(reqBody as Map<String, Any>).compose(RxSchedulers.compose())
                .`as`(AutoDispose.autoDisposable(scopeProvider))
                .subscribe(Consumer { response ->
                    hideLoadingDialog()
                    // Outside taps are disabled on this dialog, so the follow-up steps run only
                    // through its single button.
                    PSMsgDialog(this).setTitle_2("温馨提示")
                        .setSingle("好的")
                        .setMsg("后台正在处理中，请稍后刷新页面获取最新数据")
                        .setBtnSingleListener_2(object : BtnMsgSingleListener {
                            // The event is posted before this screen finishes so subscribers know
                            // a delayed refresh is due. The manage screen is then opened with type
                            // "batch_modify_assist_stock".
                            override fun onBtnOkClick() {
                                // 通知列表稍后刷新
                                EventBus.getDefault().post(DelayRefreshEvent(true))
                                // 关闭当前页并跳转商品管理页
                                finish()
                                startActivity(Intent(this@BatchModifyGoodsActivity, SimpleGoodsManageActivity::class.java).apply {
                                    putExtra("type", "batch_modify_assist_stock")
                                })
                            }
                        })
                        .setCanceledOnTouchOutside_2(false).show()
                }, Consumer { error ->
                    hideLoadingDialog()
                    ToastUtils.showToast(error.message)
                })
        )
    }

    /**
     * 将JSON字符串解析为字符串列表
     */
    private fun parseStringList(json: String?): ArrayList<String> {
        // Null or empty input returns early. runCatching turns a parse exception or a null result
        // into an empty list as well.
        if (json.isNullOrEmpty()) return arrayListOf()
        return runCatching {
            ArrayList(JSONUtil.parseModelList(json, object : TypeToken<List<String>>() {}))
        }.getOrNull() ?: arrayListOf()
    }

    /**
     * 将JSON字符串解析为 LinkedHashMap<String, ClassifyData>
     */
    private fun parseClassifyDataMap(json: String?): LinkedHashMap<String, ClassifyData> {
        // The LinkedHashMap type keeps entries in insertion order, which later sets the order of
        // categoryFilterAOList. Parse failures give an empty map.
        if (json.isNullOrEmpty()) return linkedMapOf()
        return runCatching {
            val type = object : TypeToken<LinkedHashMap<String, ClassifyData>>() {}.type
            JsonUtil.deserialize<LinkedHashMap<String, ClassifyData>>(json, type)
        }.getOrNull() ?: linkedMapOf()
    }

    /** 是否开启了浮动换算，未开则不展示辅助库存相关入口 */
    private fun isFloatingConversionEnabled(): Boolean {
        // The shared config is loaded lazily: MpsUtils.dealSystemConfigData is called first
        // whenever the map is null or empty.
        if (Constants.systemConfigMap.isNullOrEmpty()) {
            MpsUtils.dealSystemConfigData()
        }
        // Only a value that MpsUtils.toInt turns into 1 counts as enabled.
        return MpsUtils.toInt(Constants.systemConfigMap["floating_conversion_enabled"]) == 1
    }
}
